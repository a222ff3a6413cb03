package ai.lordatec.app.recorder

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Full-scale for signed 16-bit PCM. */
internal const val PCM_FULL_SCALE = 32768.0

/**
 * The live-spectrum analysis the phone UI animates from, mirrored from the web
 * view so the two render the same shape.
 *
 * The web reads `AnalyserNode.getByteFrequencyData`, which is a
 * smoothing-time-constant low-pass over successive ~[WEB_FRAME_INTERVAL_MS]
 * frames followed by a dB mapping:
 *   byte = clamp(floor(255 / (maxDecibels - minDecibels) * (20 * log10(mag) - minDecibels)), 0, 255)
 * The magnitude is `|FFT| / fftSize` over a Blackman-windowed frame.
 */

/** Web default `smoothingTimeConstant` (lib.dom.d.ts `AnalyserOptions`). */
const val WEB_SMOOTHING_TIME_CONSTANT: Double = 0.8

/** Web default `minDecibels` (lib.dom.d.ts `AnalyserOptions`). */
const val SPECTRUM_MIN_DB: Double = -100.0

/** Web default `maxDecibels` (lib.dom.d.ts `AnalyserOptions`). */
const val SPECTRUM_MAX_DB: Double = -30.0

/** Web `fftSize`. */
const val SPECTRUM_FFT_SIZE: Int = 128

/** Web bar count. */
const val SPECTRUM_BAND_COUNT: Int = 28

/** rAF callback interval at a 60 Hz refresh. */
const val WEB_FRAME_INTERVAL_MS: Double = 1000.0 / 60.0

/** Smoothing time constant of [SpectrumMeter]; [webEquivalentSmoothingMs], rounded. */
const val SPECTRUM_SMOOTHING_MS: Double = 74.69

// Frequency range the spectrum bars span.
private const val BAND_LOW_HZ = 80.0
private const val BAND_HIGH_HZ = 8000.0

/**
 * Band-limited speech level over one analyser frame: speech-band magnitude
 * over total magnitude of the smoothed `|FFT|` values [magnitudes]. 0 for
 * silence.
 */
internal fun speechBandRatio(
    magnitudes: DoubleArray,
    bins: Int,
    sampleRate: Int,
    fftSize: Int,
): Double {
    val speech = speechBandBins(sampleRate, fftSize, bins)
    var total = 0.0
    var speechSum = 0.0
    for (i in 0 until bins) {
        val m = magnitudes[i]
        total += m
        if (i in speech) speechSum += m
    }
    // A silent frame has total 0, so return 0 here instead of dividing 0 by 0.
    if (total <= 0.0) return 0.0
    return speechSum / total
}

/** FFT bins covering the 85..3400 Hz speech band, clamped to [1, bins - 1]. */
fun speechBandBins(sampleRate: Int, fftSize: Int, bins: Int): IntRange {
    // Example at 16 kHz with a 128-point FFT: 125 Hz per bin, so low = max(1, round(0.68)) = 1 and
    // high = min(63, ceil(27.2)) = 28.
    val binHz = sampleRate.toDouble() / fftSize
    val low = max(1, Math.round(85.0 / binHz).toInt())
    val high = min(bins - 1, ceil(3400.0 / binHz).toInt())
    return low..high
}

/** Aggregates a full byte-scale frequency array into [bandCount] bands. */
fun spectrumBandsFromBytes(
    freq: IntArray,
    sampleRate: Int,
    fftSize: Int,
    bandCount: Int,
): DoubleArray = spectrumBandsInto(freq, freq.size, sampleRate, fftSize, bandCount, DoubleArray(bandCount))

/**
 * Aggregate the web frequency bins into the log-spaced 0..1 [bands] the phone's
 * spectrum bars draw from, over [freq]'s first [binCount] entries.
 */
internal fun spectrumBandsInto(
    freq: IntArray,
    binCount: Int,
    sampleRate: Int,
    fftSize: Int,
    bandCount: Int,
    out: DoubleArray,
): DoubleArray {
    out.fill(0.0)
    val fftBinHz = sampleRate.toDouble() / fftSize
    // Frequency of the last bin, not half the sample rate. At 125 Hz per bin with 64 bins this is
    // 7875 Hz, so top falls below BAND_HIGH_HZ.
    val nyquist = (binCount - 1) * fftBinHz
    val top = min(BAND_HIGH_HZ, nyquist)
    // Also covers binCount == 0, where nyquist is negative.
    if (binCount == 0 || top <= BAND_LOW_HZ) return out

    // Bin 0 (DC) is never used. At 125 Hz per bin, floor(0.64) = 0 is raised to 1.
    var first = max(1, floor(BAND_LOW_HZ / fftBinHz).toInt())
    for (i in 0 until bandCount) {
        // Once the bins run out, later bands reuse the last bin instead of reading past the end.
        first = min(first, binCount - 1)
        val nextFrequency =
            BAND_LOW_HZ * (top / BAND_LOW_HZ).pow((i + 1).toDouble() / bandCount)
        val lastExclusive =
            min(binCount, max(first + 1, ceilToInt(nextFrequency / fftBinHz)))
        var sum = 0.0
        for (b in first until lastExclusive) sum += freq[b].toDouble()
        // Mean byte value of the band, scaled to 0..1.
        out[i] = sum / (lastExclusive - first) / 255.0
        first = lastExclusive
    }
    return out
}

/** `ceil`, saturated to the Int range. */
private fun ceilToInt(value: Double): Int {
    val ceiled = ceil(value)
    return when {
        ceiled >= Int.MAX_VALUE.toDouble() -> Int.MAX_VALUE
        ceiled <= Int.MIN_VALUE.toDouble() -> Int.MIN_VALUE
        else -> ceiled.toInt()
    }
}

/**
 * Convenience wrapper matching the web shape for a one-shot PCM window: windows
 * [samples], analyzes them, and aggregates into [bandCount] bands.
 *
 * Allocates a fresh [SpectrumMeter] per call, so there is no cross-call
 * smoothing.
 */
fun spectrumBands(
    samples: ShortArray,
    sampleRate: Int,
    bandCount: Int,
): DoubleArray = SpectrumMeter(sampleRate, SPECTRUM_FFT_SIZE, bandCount)
    .measure(samples)
    .copyOf()

/** Time constant of the web's per-frame smoothing at a 60 Hz frame rate. */
fun webEquivalentSmoothingMs(): Double =
    -WEB_FRAME_INTERVAL_MS / ln(WEB_SMOOTHING_TIME_CONSTANT)
