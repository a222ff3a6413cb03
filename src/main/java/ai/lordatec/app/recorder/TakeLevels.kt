package ai.lordatec.app.recorder

import kotlin.math.max

/**
 * Per-second peak mic levels of a take, packed as one byte (0..255) per
 * second.
 */
class TakeLevels {
    private var peaks = ByteArray(0)
    private var seconds = 0

    fun push(elapsedMs: Long, peak: Double) {
        // Negative times are ignored.
        if (elapsedMs < 0) return
        val second = (elapsedMs / 1000).toInt()
        if (second >= peaks.size) {
            // Grow by doubling so the hot path stays amortized O(1).
            peaks = peaks.copyOf(max(second + 1, max(peaks.size * 2, 64)))
        }
        // `seconds` counts up to the highest second pushed, so capacity beyond it is trimmed by
        // toBytes. Seconds with no push stay 0.
        if (second >= seconds) seconds = second + 1
        // Rounds to nearest: 0.5 gives 128 and 1.0 gives 255. Out-of-range peaks are clamped
        // first.
        val scaled = (peak.coerceIn(0.0, 1.0) * 255 + 0.5).toInt()
        // The stored byte is compared unsigned, so each second keeps its maximum.
        if (scaled > peaks[second].toInt() and 0xff) peaks[second] = scaled.toByte()
    }

    /**
     * Returns a copy, so callers cannot change the stored peaks.
     */
    fun toBytes(): ByteArray = peaks.copyOf(seconds)

    companion object {
        /** Unpacks [toBytes] output into one int (0..255) per second. */
        fun fromBytes(bytes: ByteArray): IntArray =
            IntArray(bytes.size) { bytes[it].toInt() and 0xff }
    }
}
