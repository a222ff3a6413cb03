package ai.lordatec.app.recorder

/** A run of flat buffers opens a gap once it spans this many ms. */
const val GAP_OPEN_AFTER_MS = 500L

/** Maximum number of recorded gaps; further gaps are only counted in [CaptureGapTracker.droppedGaps]. */
const val MAX_CAPTURE_GAPS = 200

/**
 * Bookkeeping for capture gaps. A run of flat (zero PCM) buffers only counts as a gap once it has
 * lasted [openAfterMs]; the gap then starts at the beginning of that run and is extended by every
 * further flat buffer until a non-flat buffer or [finish] closes it. At most [maxGaps] closed gaps
 * are recorded; further ones are only counted in [droppedGaps].
 *
 * Pure arithmetic over the buffer timestamps, no Android types, so it is unit-testable without a
 * device.
 */
class CaptureGapTracker(
    private val openAfterMs: Long = GAP_OPEN_AFTER_MS,
    private val maxGaps: Int = MAX_CAPTURE_GAPS,
) {
    /**
     * Only the first maxGaps closed gaps are kept here; their total time is tracked separately in
     * closedGapMs.
     */
    private val closed = ArrayList<CaptureGapRecord>()
    private var closedGapMs = 0L
    private var lostMs = 0L
    private var openStartMs: Long? = null
    private var openEndMs = 0L
    private var runStartMs: Long? = null

    /** Gaps closed after the record cap was reached: counted, but not recorded. */
    var droppedGaps = 0
        private set

    val gapOpen: Boolean get() = openStartMs != null

    /** Closed gaps plus lost time plus the extent of the gap that is still open, if any. */
    val totalGapMs: Long
        get() = closedGapMs + lostMs + (openStartMs?.let { openEndMs - it } ?: 0L)

    /** Feeds one buffer spanning [startMs]..[endMs]; [flat] marks a buffer of zero PCM. */
    fun onBuffer(startMs: Long, endMs: Long, flat: Boolean) {
        if (!flat) {
            // The recorded end is the end of the last flat buffer, not the start of the non-flat
            // one that closes the gap.
            closeOpenGap(endMs = openEndMs)
            runStartMs = null
            return
        }
        // The run start is set by the first flat buffer of a run and kept by every later flat
        // buffer.
        val runStart = runStartMs ?: startMs.also { runStartMs = it }
        // The gap is backdated to the run start. With 500 ms and 100 ms buffers from 0, the buffer
        // 400..500 opens a gap starting at 0.
        if (openStartMs == null && endMs - runStart >= openAfterMs) openStartMs = runStart
        if (openStartMs != null) openEndMs = endMs
    }

    /** Adds [ms] of lost capture time to the total; non-positive values are ignored. */
    fun noteLostMs(ms: Long) {
        if (ms > 0) lostMs += ms
    }

    /** Take end: closes a still-open gap without an end time and resets the current run. */
    fun finish() {
        // The open gap's time up to the last flat buffer still goes into closedGapMs.
        closeOpenGap(endMs = null)
        runStartMs = null
    }

    /** Copy of the recorded closed gaps. */
    fun snapshot(): List<CaptureGapRecord> = ArrayList(closed)

    private fun closeOpenGap(endMs: Long?) {
        val start = openStartMs ?: return
        if (closed.size < maxGaps) closed.add(CaptureGapRecord(start, endMs)) else droppedGaps++
        closedGapMs += openEndMs - start
        openStartMs = null
    }
}
