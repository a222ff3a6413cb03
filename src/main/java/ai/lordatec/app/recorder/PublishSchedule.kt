package ai.lordatec.app.recorder

/**
 * 125 ms gives eight analysis runs per second.
 */
internal const val MIC_ANALYSIS_INTERVAL_MS: Long = 125L

/**
 * Pure cadence decider for the mic-to-bus handoff.
 *
 * Two independent rates:
 *  - **Analysis cadence** — [planAnalysis] throttles the payload analysis to
 *    one run per [analysisIntervalMs] (~8 Hz by default).
 *  - **Publish cadence** — [plan] gates the snapshot handoff to the bus:
 *    at [watchingIntervalMs] while the recorder is watched, at
 *    [idleIntervalMs] otherwise.
 *
 * It is independent of any platform type, and the clock is explicit
 * throughout so the time-based decisions stay deterministic under test.
 *
 * Not thread-safe.
 */
internal class PublishSchedule(
    private val idleIntervalMs: Long,
    private val watchingIntervalMs: Long,
    private val analysisIntervalMs: Long = MIC_ANALYSIS_INTERVAL_MS,
) {
    private var published = false
    private var lastPublishMs = 0L
    private var measured = false
    private var lastBandsMs = 0L
    private var analysed = false
    private var lastAnalysisMs = 0L

    /**
     * Whether an analysis is currently due — at most one per cadence window,
     * and always on the very first call. Returns the time since the previous
     * analysis (0 on the first one: there is nothing to measure against), or
     * `null` while still inside the cadence window.
     */
    fun planAnalysis(nowMs: Long): Long? {
        // The first call after construction or restart always passes, because analysed is still
        // false.
        if (analysed && nowMs - lastAnalysisMs < analysisIntervalMs) return null
        val elapsed = if (analysed) (nowMs - lastAnalysisMs).coerceAtLeast(0L) else 0L
        lastAnalysisMs = nowMs
        analysed = true
        return elapsed
    }

    /**
     * Whether the chunk analysed at [nowMs] is due for a snapshot publish at
     * the rate of the consumers' [watching] state, or `null` while republish
     * is not yet due. The very first chunk is due unconditionally since there
     * is no baseline to throttle against.
     */
    fun plan(nowMs: Long, watching: Boolean): PublishPlan? {
        val interval = if (watching) watchingIntervalMs else idleIntervalMs
        // For example, with a watching interval of 100 ms and a publish at 0, a call at 50 returns
        // null and a call at 100 is due.
        if (published && nowMs - lastPublishMs < interval) return null
        lastPublishMs = nowMs
        published = true
        if (!watching) {
            // Dropping the bands baseline here makes the next watched publish report 0 instead of
            // a gap spanning the idle stretch.
            measured = false
            return PublishPlan.StateOnly
        }
        val elapsed = if (measured) (nowMs - lastBandsMs).coerceAtLeast(0L) else 0L
        lastBandsMs = nowMs
        measured = true
        return PublishPlan.WithBands(elapsed)
    }

    /** Forgets all baselines, so the next publish and analysis are due immediately. */
    fun restart() {
        // Timestamps are left stale on purpose, since the cleared flags alone make the next call
        // due.
        published = false
        measured = false
        analysed = false
    }
}
