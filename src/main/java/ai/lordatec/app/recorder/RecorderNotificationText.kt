package ai.lordatec.app.recorder

/** The notification texts of the recorder. */
internal enum class RecorderNotificationText { RECORDING, PAUSED, INTERRUPTED, UPLOADING, STARTING }

/**
 * Which notification text a take's lifecycle asks for — PAUSED, INTERRUPTED
 * or RECORDING while recording, UPLOADING once uploading, STARTING otherwise.
 * PAUSED wins over INTERRUPTED.
 */
internal fun notificationTextFor(
    recording: Boolean,
    isPaused: Boolean,
    uploading: Boolean,
    gapOpen: Boolean,
): RecorderNotificationText = when {
    // Paused is checked first, so it wins even when recording, uploading or a gap is open.
    isPaused -> RecorderNotificationText.PAUSED
    // An open gap counts only while recording; otherwise it falls through to UPLOADING or
    // STARTING.
    recording && gapOpen -> RecorderNotificationText.INTERRUPTED
    recording -> RecorderNotificationText.RECORDING
    uploading -> RecorderNotificationText.UPLOADING
    else -> RecorderNotificationText.STARTING
}
