package ai.lordatec.app.recorder

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.util.Log

/**
 * Audio focus held while recording. Best-effort: a request that fails or is
 * denied is warned about, and recording goes on without it.
 */
interface AudioFocusHold {
    /** Whether the focus was actually acquired. A `false` is a warning, not a stop. */
    val held: Boolean

    /** Idempotent: releasing more than once is allowed. */
    fun release()

    data object Inert : AudioFocusHold {
        override val held = false

        override fun release() = Unit
    }

    private class Granted(
        private val gate: AudioFocusGate,
        private val warn: (message: String, cause: Throwable?) -> Unit,
    ) : AudioFocusHold {
        override val held = true
        private var abandoned = false

        override fun release() {
            if (abandoned) return
            // Marked before calling, so an abandon that throws is not attempted again.
            abandoned = true
            // A failing abandon is warned about, never thrown.
            runCatching {
                gate.abandon()
            }.onFailure { cause -> warn("abandoning audio focus failed", cause) }
        }
    }

    companion object {
        /** A `null` manager has nothing to hold and yields [Inert]. */
        fun acquire(audioManager: AudioManager?): AudioFocusHold {
            audioManager ?: return Inert
            // Building the request can throw; that yields Inert with a warning instead of failing
            // the recording.
            val gate = runCatching { PlatformGate(audioManager) }
                .onFailure { cause -> androidWarn("could not build an audio focus request", cause) }
                .getOrNull() ?: return Inert
            return acquire(gate) { message, cause -> androidWarn(message, cause) }
        }

        /**
         * Asks for the hold. A request that throws or is not granted is warned
         * about and yields [Inert]; recording goes on either way.
         */
        fun acquire(
            gate: AudioFocusGate,
            warn: (message: String, cause: Throwable?) -> Unit = { message, cause -> androidWarn(message, cause) },
        ): AudioFocusHold {
            val requested = runCatching { gate.request() }
                .onFailure { cause -> warn("audio focus request failed; recording without it", cause) }
                .getOrNull()
            // A request that threw leaves null here, so it is warned about twice: once with its
            // cause, once as not granted.
            if (requested != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                warn(
                    "audio focus not granted ($requested); recording anyway",
                    null,
                )
                return Inert
            }
            // Only a granted hold ever calls abandon; Inert releases nothing.
            return Granted(gate, warn)
        }

        private fun androidWarn(
            message: String,
            cause: Throwable?,
        ) {
            if (cause == null) {
                // Without a cause the message is logged at info, not warning.
                Log.i(TAG, message)
            } else {
                Log.w(TAG, message, cause)
            }
        }

        private const val TAG = "AudioFocusHold"

        private class PlatformGate(private val audioManager: AudioManager) : AudioFocusGate {
            private val request: AudioFocusRequest =
                AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    ).setOnAudioFocusChangeListener { change ->
                        // Focus changes are only logged; recording continues.
                        Log.i(TAG, "audio focus changed: $change (recording continues by design)")
                    }.build()

            /**
             * The same request object serves request and abandon, which abandonAudioFocusRequest
             * needs to match the hold.
             */
            override fun request(): Int = audioManager.requestAudioFocus(request)

            override fun abandon(): Int = audioManager.abandonAudioFocusRequest(request)
        }
    }
}
