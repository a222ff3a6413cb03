package ai.lordatec.app.recorder

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max

/**
 * Streams analyser frames through the live spectrum.
 *
 * A block longer than one analyser window is analyzed as several consecutive
 * windows inside one [measure] call. Between calls, the caller passes the
 * elapsed time so the smoothing time constant behaves the same whether calls
 * arrive on time or in a burst. Buffers are allocated once.
 */
class SpectrumMeter(
    private val sampleRate: Int = SAMPLE_RATE_HZ,
    private val fftSize: Int = SPECTRUM_FFT_SIZE,
    private val bandCount: Int = SPECTRUM_BAND_COUNT,
) {
    private val fft = Fft(fftSize)
    /**
     * Only the lower half of the FFT is kept: 64 bins for a 128-point FFT.
     */
    private val bins = fftSize / 2

    // Blackman window, matching AnalyserNode.
    private val window: DoubleArray = DoubleArray(fftSize) { i ->
        val x = 2.0 * PI * i / fftSize
        // Blackman coefficients 0.42/0.5/0.08, in periodic form because it divides by fftSize.
        0.42 - 0.5 * cos(x) + 0.08 * cos(2.0 * x)
    }

    private val re = DoubleArray(fftSize)
    private val im = DoubleArray(fftSize)

    // Time-smoothed FFT magnitude per bin (the web's "previousFFTData" blend).
    private val smoothed = DoubleArray(bins)
    private val magnitude = DoubleArray(bins)
    private val bytes = IntArray(bins)

    /** Band-limited speech ratio of the most recent [measure]. */
    var lastSpeechBandRatio: Double = 0.0
        private set

    /**
     * The first measurement has no history, so it replaces `smoothed` instead of blending into it.
     */
    private var primed = false

    /**
     * @param pcm signed 16-bit little-endian frame. A shorter tail is
     * zero-padded to one analyser window. Longer blocks are analyzed as
     * consecutive windows.
     * @param sinceMs capture time since the previous measurement, the input to
     * the exponential blend. The first call has no history and initializes
     * directly.
     */
    fun measure(pcm: ByteArray, lengthBytes: Int, sinceMs: Long): DoubleArray {
        val frameBytes = alignToFrame(minOf(lengthBytes, pcm.size))
        val sampleCount = frameBytes / 2
        magnitude.fill(0.0)
        // Windows are aligned to the end of the block so the newest samples are always analyzed.
        // Leftover head samples are skipped. Example: 300 samples gives 2 windows starting at 44.
        // 100 samples gives 1 window with samples 100..127 zero-filled.
        val windows = maxOf(1, sampleCount / fftSize)
        val firstStart = maxOf(0, sampleCount - fftSize * windows)
        for (windowIndex in 0 until windows) {
            val start = firstStart + windowIndex * fftSize
            for (i in 0 until fftSize) {
                val idx = start + i
                val sample = if (idx < sampleCount) {
                    val lo = pcm[idx * 2].toInt() and 0xFF
                    // The low byte is masked to unsigned, while the high byte keeps its sign so
                    // the result spans -32768..32767.
                    val hi = pcm[idx * 2 + 1].toInt()
                    ((hi shl 8) or lo).toDouble() / PCM_FULL_SCALE
                } else {
                    0.0
                }
                re[i] = sample * window[i]
                im[i] = 0.0
            }
            fft.transform(re, im)
            // Windows progress forward through the block; sum their magnitudes.
            for (k in 0 until bins) magnitude[k] += hypot(re[k], im[k])
        }
        // Averages over windows and divides by fftSize, matching the web's `|FFT| / fftSize`.
        val normalizedScale = 1.0 / (windows.toDouble() * fftSize)
        val keep = if (primed && sinceMs > 0L) {
            // Example: 16.67 ms since the last call gives exp(-16.67 / 74.69) ≈ 0.8, the web's
            // per-frame constant. A zero or negative sinceMs drops the history.
            exp(-sinceMs / SPECTRUM_SMOOTHING_MS)
        } else {
            0.0
        }
        val update = 1.0 - keep
        for (k in 0 until bins) {
            smoothed[k] = keep * smoothed[k] + update * (magnitude[k] * normalizedScale)
            // Smoothing runs on linear magnitudes before the dB mapping, in the same order as the
            // web.
            bytes[k] = magnitudeToByte(smoothed[k])
        }
        primed = true
        // Uses the smoothed linear magnitudes, not the byte values.
        lastSpeechBandRatio = speechBandRatio(smoothed, bins, sampleRate, fftSize)
        // Returns the shared `bands` buffer, which the next call overwrites. spectrumBands copies
        // it for that reason.
        return spectrumBandsInto(bytes, bins, sampleRate, fftSize, bandCount, bands)
    }

    /**
     * With the default sinceMs of 0, every call replaces the history and nothing is blended.
     */
    fun measure(pcm: ShortArray, sinceMs: Long = 0L): DoubleArray {
        val sampleCount = pcm.size
        magnitude.fill(0.0)
        val windows = maxOf(1, sampleCount / fftSize)
        val firstStart = maxOf(0, sampleCount - fftSize * windows)
        for (windowIndex in 0 until windows) {
            val start = firstStart + windowIndex * fftSize
            for (i in 0 until fftSize) {
                val idx = start + i
                val sample = if (idx < sampleCount) pcm[idx].toDouble() / PCM_FULL_SCALE else 0.0
                re[i] = sample * window[i]
                im[i] = 0.0
            }
            fft.transform(re, im)
            for (k in 0 until bins) magnitude[k] += hypot(re[k], im[k])
        }
        val normalizedScale = 1.0 / (windows.toDouble() * fftSize)
        val keep = if (primed && sinceMs > 0L) {
            exp(-sinceMs / SPECTRUM_SMOOTHING_MS)
        } else {
            0.0
        }
        val update = 1.0 - keep
        for (k in 0 until bins) {
            smoothed[k] = keep * smoothed[k] + update * (magnitude[k] * normalizedScale)
            bytes[k] = magnitudeToByte(smoothed[k])
        }
        primed = true
        lastSpeechBandRatio = speechBandRatio(smoothed, bins, sampleRate, fftSize)
        return spectrumBandsInto(bytes, bins, sampleRate, fftSize, bandCount, bands)
    }

    /** One windowed analysis from a sample accessor. */
    private inline fun analyze(
        frameCount: Int,
        sinceMs: Long,
        crossinline sampleAt: (Int) -> Double,
    ): DoubleArray {
        magnitude.fill(0.0)
        val windows = max(1, frameCount / fftSize)
        val firstStart = max(0, frameCount - fftSize * windows)
        for (windowIndex in 0 until windows) {
            val start = firstStart + windowIndex * fftSize
            for (i in 0 until fftSize) {
                val idx = start + i
                val sample = if (idx < frameCount) {
                    sampleAt(idx) * window[i]
                } else {
                    0.0
                }
                re[i] = sample
                im[i] = 0.0
            }
            fft.transform(re, im)
            for (k in 0 until bins) magnitude[k] += hypot(re[k], im[k])
        }
        val normalizedScale = 1.0 / (windows.toDouble() * fftSize)
        val keep = if (primed && sinceMs > 0L) {
            exp(-sinceMs / SPECTRUM_SMOOTHING_MS)
        } else {
            0.0
        }
        val update = 1.0 - keep
        for (k in 0 until bins) {
            smoothed[k] = keep * smoothed[k] + update * (magnitude[k] * normalizedScale)
            bytes[k] = magnitudeToByte(smoothed[k])
        }
        primed = true
        lastSpeechBandRatio = speechBandRatio(smoothed, bins, sampleRate, fftSize)
        return spectrumBandsInto(bytes, bins, sampleRate, fftSize, bandCount, bands)
    }

    private fun magnitudeToByte(magnitude: Double): Int {
        // Zero or negative magnitude maps to 0 instead of taking log10(0).
        if (magnitude <= 0.0) return 0
        val db = 20.0 * log10(magnitude)
        // Example: magnitude 1e-3 is -60 dB, and 255 / 70 * 40 = 145.7 floors to 145.
        return floor(
            255.0 / (SPECTRUM_MAX_DB - SPECTRUM_MIN_DB) * (db - SPECTRUM_MIN_DB),
        ).toInt().coerceIn(0, 255)
    }

    /**
     * One buffer reused for every measure result.
     */
    private val bands = DoubleArray(bandCount)
}
