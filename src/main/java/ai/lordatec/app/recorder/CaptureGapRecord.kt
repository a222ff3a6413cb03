package ai.lordatec.app.recorder

/**
 * A record of one capture gap. [endMs] is null when the gap was still open at the end of the take
 * and was closed by [CaptureGapTracker.finish].
 */
data class CaptureGapRecord(val startMs: Long, val endMs: Long?)
