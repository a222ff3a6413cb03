package ai.lordatec.app.recorder

/** Snapshot of the input level. */
data class LevelReading(
    val ready: Boolean,
    val level: Double?,
)
