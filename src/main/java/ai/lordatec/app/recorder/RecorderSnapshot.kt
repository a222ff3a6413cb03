package ai.lordatec.app.recorder

/** Immutable recorder state broadcast through [RecorderBus]. */
data class RecorderSnapshot(
    val state: RecorderState = RecorderState.IDLE,
    val elapsedMs: Long = 0L,
    val level: Double = 0.0,
    val bands: List<Double> = emptyList(),
    val captureGapMs: Long = 0L,
    val captureGapOpen: Boolean = false,
    val inputDeviceLabel: String? = null,
    val inputDeviceLostAtMs: Long? = null,
    val activeWarning: MicWarningKind? = null,
    /** Set when the mic stream was interrupted; may carry the interrupted take. */
    val interruption: RecorderInterruption? = null,
    val finished: FinishedTake? = null,
    /** Stable (non-localized) code for error states. */
    val errorCode: String? = null,
    /** Identifies the live take, or null when there is none. */
    val liveTakeId: String? = null,
)
