package ai.lordatec.app.recorder

internal val NOT_READY = LevelReading(false, null)

/** Reads the percentile level of the non-silent RMS samples. Not ready until
 *  the samples span levelMinSpanMs; ready without a level until enough
 *  non-silent samples cover levelMinSpeechMs. */
internal fun readLevel(times: LongArray, rms: DoubleArray, count: Int, t: MicThresholds): LevelReading {
    // A span needs at least two timestamps.
    if (count < 2) return NOT_READY
    val span = times[count - 1] - times[0]
    if (span < t.levelMinSpanMs) return NOT_READY
    val meanMsPerSample = span.toDouble() / (count - 1)
    // Number of non-silent samples needed to cover levelMinSpeechMs at the mean spacing, never
    // below 2; e.g. 2000 ms over 21 samples is 100 ms each, so 500 ms needs 5.
    val minSpeechSamples = Math.max(2, Math.ceil(t.levelMinSpeechMs.toDouble() / meanMsPerSample).toInt())
    val speechLevels = ArrayList<Double>(count)
    for (i in 0 until count) if (rms[i] >= t.silenceRms) speechLevels.add(rms[i])
    if (speechLevels.size < minSpeechSamples) return LevelReading(ready = true, level = null)
    speechLevels.sort()
    // Nearest-rank index into the sorted levels; e.g. 11 levels at percentile 0.2 gives index
    // round(2.0) = 2. The min keeps a percentile above 1 inside the list.
    val idx = Math.min(speechLevels.size - 1, Math.round(t.levelPercentile * (speechLevels.size - 1)).toInt())
    return LevelReading(ready = true, level = speechLevels[idx])
}

/**
 * Stateful mic-health detector over a stream of MicFrames.
 *
 * A warning kind is raised once its condition has held for the kind's warn
 * time, and cleared after clearMs of consecutive contrary frames. A dismissed
 * kind is held back for cooldownMs; frames are ignored while suspended.
 */
class MicMonitor(private val thresholds: MicThresholds = MicThresholds()) {
    private val window = SpeechLevelWindow(thresholds)
    private val state: Map<MicWarningKind, ConditionState> =
        MicWarningKind.entries.associateWith { ConditionState() }
    private val cooldownUntil = HashMap<MicWarningKind, Long>()
    private var suspended = false
    private var lastT = 0L
    private val counts: MutableMap<MicWarningKind, Int> =
        MicWarningKind.entries.associateWith { 0 }.toMutableMap()
    // Hysteresis latch for LOW: once latched, the level must reach lowClearRms
    // before the condition clears. Reset on resume and when no level is ready.
    private var lowLatched = false

    fun push(frame: MicFrame) {
        if (suspended) return                // ignored until resume
        lastT = frame.tMs
        window.push(frame)
        val reading = window.reading         // computed once per sample
        val level = reading.level

        // One detector per warning kind; cooldown is applied when picking the active kind.
        for (kind in MicWarningKind.entries) {
            val exhibits = when (kind) {
                // Ready with no level means too few non-silent samples, which is what SILENCE
                // means here.
                MicWarningKind.SILENCE -> reading.ready && level == null
                MicWarningKind.LOW -> lowExhibits(reading)
                MicWarningKind.CLIPPING -> frame.clippedFrac > thresholds.clippedFracWarn
                MicWarningKind.NOISE ->
                    frame.rms >= thresholds.noiseFloorRms &&
                    frame.speechBandRatio < thresholds.noiseSpeechRatio
            }
            updateCondition(kind, exhibits, frame.tMs)
        }
        recomputeActive()
    }

    private fun lowExhibits(reading: LevelReading): Boolean {
        val level = reading.level
        if (!reading.ready || level == null) {
            lowLatched = false
            return false
        }
        val below = if (lowLatched) {
            level < thresholds.lowClearRms         // latched: stays low until lowClearRms is reached
        } else {
            level < thresholds.lowRms               // not latched: low below lowRms
        }
        lowLatched = below
        return below
    }

    private fun updateCondition(kind: MicWarningKind, exhibits: Boolean, t: Long) {
        val s = state.getValue(kind)
        if (exhibits) {
            if (s.sinceMs == null) s.sinceMs = t
            // A sample that exhibits the condition cancels any pending clear debounce.
            s.contraryStartT = null
            // The raise happens once per exhibiting run, so counts only grow when a kind goes from
            // not raised to raised.
            if (!s.raised && (t - s.sinceMs!!) >= thresholds.warnMsFor(kind)) {
                s.raised = true
                counts[kind] = counts.getValue(kind) + 1
            }
        } else if (s.sinceMs != null) {
            // Contrary sample: clear only after clearMs of consecutive contrary evidence.
            if (s.contraryStartT == null) {
                s.contraryStartT = t
            } else if ((t - s.contraryStartT!!) >= thresholds.clearMs) {
                s.clear()
            }
        }
    }

    private fun isInCooldown(kind: MicWarningKind): Boolean {
        val expiry = cooldownUntil[kind]
        return expiry != null && lastT < expiry
    }

    private fun recomputeActive() {
        // First raised kind not in cooldown, in entry order
        for (k in MicWarningKind.entries) {
            if (state.getValue(k).raised && !isInCooldown(k)) {
                // Entry order decides priority when several kinds are raised together.
                active = k
                return
            }
        }
        active = null
    }

    var active: MicWarningKind? = null
        private set

    /** Number of times each kind has been raised. */
    fun counts(): Map<MicWarningKind, Int> = HashMap(counts)

    fun dismiss() {
        val k = active ?: return
        state.getValue(k).clear()
        // Cooldown runs on frame time from the last pushed frame; the kind must exhibit for its
        // full warn time again and stays hidden until the expiry.
        cooldownUntil[k] = lastT + thresholds.cooldownMs
        recomputeActive()
    }

    fun suspend() { suspended = true }

    fun resume(t: Long) {
        suspended = false
        // cooldownUntil is kept across resume, so expiries are compared against the resumed
        // timeline.
        lastT = t
        window.reset()
        lowLatched = false
        for (k in MicWarningKind.entries) state.getValue(k).clear()
        active = null
    }
}
