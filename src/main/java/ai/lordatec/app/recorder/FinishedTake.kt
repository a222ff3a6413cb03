package ai.lordatec.app.recorder

/** Result of a finished recording take. */
data class FinishedTake(
    val handle: String,
    val filePath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val durationSeconds: Int,
    /** Total capture gap time in ms. */
    val captureGapMs: Long,
    /** Recorded capture gaps. */
    val captureGaps: List<CaptureGapRecord>,
    /** Number of read failures during this take. */
    val readFailures: Int,
    /** Mic warning counts per kind, or null. */
    val micWarnings: Map<MicWarningKind, Int>? = null,
    /** Trim applied to this take, or null. */
    val trim: TakeTrimRecord? = null,
)
