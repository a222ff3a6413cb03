package ai.lordatec.app.recorder

/** Sample magnitude at or above which a sample counts as clipped. */
internal const val CLIP_SAMPLE = 32000

/** Full-scale factor applied to a true-fraction RMS before meter scaling. */
private const val RMS_FULL_SCALE = 128.0

/** Divisor that maps the scaled RMS onto the meter's 0..1 range. */
private const val RMS_METER_DIVISOR = 40.0

/** Scales a true-fraction RMS to the level meter's range, capped at 1.0. */
internal fun meterRms(trueFraction: Double): Double =
    Math.min(1.0, trueFraction * RMS_FULL_SCALE / RMS_METER_DIVISOR)

/** Converts a meter RMS back to dBFS; non-positive input gives negative infinity. */
internal fun rmsToDbfs(rms: Double): Double =
    if (rms <= 0.0) Double.NEGATIVE_INFINITY else 20.0 * Math.log10(rms * RMS_METER_DIVISOR / RMS_FULL_SCALE)

/**
 * One metered sample of the capture signal.
 *
 * @property tMs timestamp in ms.
 * @property rms RMS level of the sample.
 * @property clippedFrac fraction of samples at the digital ceiling.
 * @property speechBandRatio share of energy in the speech band.
 */
data class MicFrame(
    val tMs: Long,
    val rms: Double,
    val clippedFrac: Double,
    val speechBandRatio: Double,
)
