package ai.lordatec.app.recorder

/**
 * Snapshot of one audio input device: its id and type.
 */
data class MicDevice(val id: Int, val type: Int)
