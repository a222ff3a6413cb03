package ai.lordatec.app.recorder

/**
 * The one part of audio focus that is platform code rather than policy: the two
 * calls that actually talk to Android.
 */
interface AudioFocusGate {
    /** `AudioManager.requestAudioFocus`; returns an AUDIOFOCUS_REQUEST_* code. */
    fun request(): Int

    /** `AudioManager.abandonAudioFocusRequest`; returns an AUDIOFOCUS_REQUEST_* code. */
    fun abandon(): Int
}
