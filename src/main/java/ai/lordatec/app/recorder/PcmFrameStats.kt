package ai.lordatec.app.recorder

import kotlin.math.sqrt

/**
 * Per-buffer statistics over little-endian int16 PCM. [level] is the RMS
 * `sqrt(mean(s*s))` normalized to the 32768 int16 full scale and clamped to
 * [0,1]; [peak] is the largest absolute sample on the same scale.
 * [clippedFrac] is the fraction of samples with |s| ≥ 32000.
 * [flat] is a zero-variance (single-value) buffer. The length is aligned to
 * whole frames before reading.
 */
data class PcmFrameStats(val level: Double, val peak: Double, val flat: Boolean, val clippedFrac: Double) {
    companion object {
        fun of(buffer: ByteArray, length: Int): PcmFrameStats {
            // The loop reads two bytes per step, so the count must be whole frames inside the
            // buffer or buffer[i + 1] would overrun.
            val bytes = alignToFrame(minOf(length, buffer.size))
            // An empty buffer reports flat with zero level and clipping, and this also avoids
            // dividing by zero samples below.
            if (bytes == 0) return PcmFrameStats(0.0, 0.0, true, 0.0)
            var sumSq = 0.0
            var loSample = Int.MAX_VALUE
            var hiSample = Int.MIN_VALUE
            var peakAbs = 0
            var clipped = 0
            var i = 0
            while (i < bytes) {
                // little-endian int16, sign taken from the high byte
                val s = (buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)
                if (s < loSample) loSample = s
                if (s > hiSample) hiSample = s
                // Computed in Int, so -32768 gives 32768 and a peak of exactly 1.0 without Short
                // overflow.
                val a = if (s < 0) -s else s
                if (a > peakAbs) peakAbs = a
                // 32000 is about 97.7% of the 32768 full scale.
                if (a >= CLIP_SAMPLE) clipped++
                val fs = s.toDouble()
                sumSq += fs * fs
                i += 2
            }
            val samples = (bytes / 2).toDouble()
            return PcmFrameStats(
                level = (sqrt(sumSq / samples) / FULL_SCALE).coerceIn(0.0, 1.0),
                peak = (peakAbs / FULL_SCALE).coerceIn(0.0, 1.0),
                flat = loSample == hiSample,
                clippedFrac = clipped / samples,
            )
        }

        private const val FULL_SCALE = 32768.0
    }
}
