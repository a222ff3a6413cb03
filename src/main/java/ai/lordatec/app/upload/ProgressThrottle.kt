package ai.lordatec.app.upload

/**
 * Thread-safe rate limiter for upload-progress emission.
 *
 * Emits at most one mid-transfer event per [intervalMs], and always emits the
 * terminal event (sent >= total) exactly once. All mutable state is guarded by
 * synchronized.
 */
class ProgressThrottle(private val intervalMs: Long) {

    /**
     * Null means nothing has been emitted yet, so the first mid-transfer tick always emits.
     */
    private var lastEmitAt: Long? = null
    private var finalSent: Boolean = false

    /**
     * Returns true if an event should be emitted for this progress tick.
     *
     * - Always emits the terminal event (sent >= total) once.
     * - Emits any mid-transfer event only when at least [intervalMs] has
     *   elapsed since the last emission.
     *
     * @param sent    bytes written so far
     * @param total   total bytes to write
     * @param nowMs   current timestamp in milliseconds
     */
    @Synchronized
    fun shouldEmit(sent: Long, total: Long, nowMs: Long): Boolean {
        // The terminal check comes before the interval check, so the final event is never
        // throttled away.
        if (sent >= total) {
            // Terminal event — emit once.
            if (finalSent) return false
            finalSent = true
            lastEmitAt = nowMs
            return true
        }

        // Mid-transfer: enforce interval.
        val last = lastEmitAt
        // With intervalMs 500 and the last emission at 1000, a tick at 1400 is dropped and one at
        // 1500 emits.
        if (last == null || nowMs - last >= intervalMs) {
            lastEmitAt = nowMs
            return true
        }
        return false
    }
}
