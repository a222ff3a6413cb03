package ai.lordatec.app.recorder

/**
 * The single point at which capture turns a span of PCM into audio on the
 * timeline AND bookkeeping about that timeline.
 *
 * The elapsed time is read BEFORE the encode, so the gap tracker sees the
 * span's start and end.
 */
class CaptureAccounting(
    val clock: PcmClock,
    val gaps: CaptureGapTracker,
) {
    /**
     * Records [usableBytes] of audio against the shared timeline and returns
     * whether [encode] accepted it. [encode] receives the presentation time of
     * this span and returns false when the codec refused; a refused span is
     * noted as lost and the clock does not advance.
     */
    fun accept(
        usableBytes: Int,
        silent: Boolean,
        encode: (presentationTimeUs: Long) -> Boolean,
    ): Boolean {
        if (usableBytes <= 0) return false
        // Read before encode and advance, so this is the span's start on the timeline.
        val startedAtMs = clock.elapsedMs()
        if (!encode(clock.presentationTimeUs())) {
            // Lost time is derived from the byte count, not the wall clock.
            gaps.noteLostMs(clock.durationMsOf(usableBytes))
            return false
        }
        // Advanced only on acceptance, so the next span's presentation time follows this one
        // directly.
        clock.advance(usableBytes)
        gaps.onBuffer(
            startedAtMs,
            clock.elapsedMs(),
            silent,
        )
        return true
    }
}
