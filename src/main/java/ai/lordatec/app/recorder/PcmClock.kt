package ai.lordatec.app.recorder

/**
 * Pure PCM bookkeeping: how many frames have been written, and the time
 * position that implies. Integer-exact — at 16 kHz 1000 frames is exactly
 * 62500 µs, so no rounding drift accumulates.
 */
class PcmClock(
    private val sampleRateHz: Int = SAMPLE_RATE_HZ,
    private val bytesPerFrame: Int = BYTES_PER_FRAME,
) {
    /**
     * Counted in frames rather than bytes or time. For example, 48000 bytes at 2 bytes per frame
     * is 24000 frames, which is 1500 ms at 16 kHz.
     */
    var frames = 0L
        private set

    /**
     * Both values are divisors below, so zero would otherwise throw ArithmeticException later.
     */
    init {
        require(sampleRateHz > 0) { "sampleRateHz must be positive" }
        require(bytesPerFrame > 0) { "bytesPerFrame must be positive" }
    }

    /** Presentation timestamp for the next buffer to be queued, in microseconds. */
    fun presentationTimeUs(): Long = frames * 1_000_000L / sampleRateHz

    /** Milliseconds of audio accounted for so far. */
    fun elapsedMs(): Long = frames * 1_000L / sampleRateHz

    /** Whole seconds, rounded. */
    fun durationSeconds(): Int = ((elapsedMs() + 500L) / 1_000L).toInt()

    /** Account for [byteCount] bytes that were submitted to the encoder. */
    fun advance(byteCount: Int) {
        require(byteCount >= 0) { "byteCount must not be negative" }
        // A partial frame is rejected rather than truncated, so frames never drift from the bytes
        // actually submitted.
        require(byteCount % bytesPerFrame == 0) {
            "byteCount $byteCount is not a whole number of $bytesPerFrame-byte frames"
        }
        frames += byteCount / bytesPerFrame
    }

    /** Duration of [byteCount] bytes, in milliseconds, without changing the clock. */
    fun durationMsOf(byteCount: Int): Long =
        (byteCount / bytesPerFrame) * 1_000L / sampleRateHz
}
