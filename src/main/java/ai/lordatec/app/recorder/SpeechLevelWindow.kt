/*
 * Keeps the timestamps and RMS values of recent frames in two parallel arrays, drops entries older
 * than levelWindowMs on each push, and recomputes the reading with readLevel at most once per
 * levelRecomputeMs.
 */
package ai.lordatec.app.recorder

/**
 * Rolling window of [MicFrame]s -> a coalesced [LevelReading], pushed from the
 * capture callback.
 */
internal class SpeechLevelWindow(private val thresholds: MicThresholds) {
    private var times = LongArray(64)
    private var rms = DoubleArray(64)
    private var count = 0
    /**
     * Time of the last recompute; null makes the next push recompute.
     */
    private var cachedAt: Long? = null

    var reading: LevelReading = NOT_READY
        private set

    /** Drop history. The next push recomputes immediately. */
    fun reset() {
        count = 0
        cachedAt = null
        reading = NOT_READY
    }

    fun push(frame: MicFrame) {
        if (count == times.size) grow()
        times[count] = frame.tMs
        rms[count] = frame.rms
        count++

        // Evict frames older than the window.
        val cutoff = frame.tMs - thresholds.levelWindowMs
        var first = 0
        // The scan stops at the first frame inside the window, so it relies on frames arriving in
        // nondecreasing tMs order.
        while (first < count && times[first] < cutoff) first++
        if (first > 0) {
            System.arraycopy(times, first, times, 0, count - first)
            System.arraycopy(rms, first, rms, 0, count - first)
            count -= first
        }

        val last = cachedAt
        // For example, with levelRecomputeMs of 100 and a last recompute at 1000, a frame at 1050
        // keeps the old reading.
        if (last != null && frame.tMs - last < thresholds.levelRecomputeMs) return
        reading = readLevel(times, rms, count, thresholds)
        cachedAt = frame.tMs
    }

    private fun grow() {
        // Both arrays grow together so that the same index still pairs a time with its RMS value.
        times = times.copyOf(times.size * 2)
        rms = rms.copyOf(rms.size * 2)
    }
}
