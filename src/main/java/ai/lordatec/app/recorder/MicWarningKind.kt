package ai.lordatec.app.recorder

/**
 * In-take microphone warnings, each carrying the [wireName] it is reported under:
 *  - [SILENCE]: the input is effectively silent.
 *  - [LOW]: the take is audibly alive but very quiet.
 *  - [CLIPPING]: a sustained share of clipped samples, not one spike.
 *  - [NOISE]: the input looks like ambient room tone rather than voice.
 */
enum class MicWarningKind(val wireName: String) {
    /**
     * wireName is the reported string, so a constant can be renamed without changing what is
     * reported.
     */
    SILENCE("silence"),
    LOW("low"),
    CLIPPING("clipping"),
    NOISE("noise"),
}
