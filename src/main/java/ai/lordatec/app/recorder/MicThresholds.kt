package ai.lordatec.app.recorder

/**
 * The detector's tunables, lifted out so the warning state machine can be exercised
 * against capture levels directly. [silenceRms] is the silence gate, and the rest put
 * a quiet but usable take in the band *between* "dead" and "usable" instead of
 * raising a warning on every healthy quiet take.
 */
data class MicThresholds(
    /** Effective RMS below this → [MicWarningKind.SILENCE]. */
    val silenceRms: Double = 0.01,
    /** Below this (but audibly present) → [MicWarningKind.LOW]; clears back above [lowClearRms]. */
    val lowRms: Double = 0.05,
    val lowClearRms: Double = 0.08,
    /** Per-frame noise-floor RMS below which a frame counts as an ambient sample. */
    val noiseFloorRms: Double = 0.04,
    /** Clipped-sample fraction above which [MicWarningKind.CLIPPING] is considered. */
    val clippedFracWarn: Double = 0.08,
    /** A take counts as noise when its representative level is below this ratio of the ambient level. */
    val noiseSpeechRatio: Double = 0.40,
    /** RMS sample ring tuning: the window feeding the representative-level percentile, and the
     * span/speech minimums the window must hold before that level is used. */
    val levelWindowMs: Long = 8_000,
    val levelMinSpanMs: Long = 1_000,
    val levelMinSpeechMs: Long = 1_000,
    val levelPercentile: Double = 0.75,
    /** Recompute cadence for the representative level. */
    val levelRecomputeMs: Long = 250,
    /** Continuous condition required before each warning fires. */
    val silenceWarnMs: Long = 60_000,
    val lowWarnMs: Long = 30_000,
    val clipWarnMs: Long = 5_000,
    val noiseWarnMs: Long = 20_000,
    /** Sound-restored for this long clears a held warning. */
    val clearMs: Long = 3_000,
    /** How often one warning kind may re-fire within a single take. */
    val cooldownMs: Long = 5 * 60_000,
) {
    /**
     * Exhaustive over MicWarningKind with no else branch, so a new kind fails to compile until it
     * gets a duration here. With the defaults, CLIPPING needs 5 s of sustained condition and
     * SILENCE needs 60 s, both well under the 5-minute cooldown.
     */
    fun warnMsFor(kind: MicWarningKind): Long = when (kind) {
        MicWarningKind.SILENCE -> silenceWarnMs
        MicWarningKind.LOW -> lowWarnMs
        MicWarningKind.CLIPPING -> clipWarnMs
        MicWarningKind.NOISE -> noiseWarnMs
    }
}
