package ai.lordatec.app.media

import ai.lordatec.app.recorder.RecorderBus
import android.content.Intent
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionResult

/**
 * The background playback service.
 *
 * It owns a single [ExoPlayer] that loads through [LordatecMediaCache], wrapped in a Media3 [MediaSession].
 * The player pauses when audio becomes noisy (e.g. headphones unplugged), and the session callback
 * refuses to start playback while the recorder holds the microphone.
 */
@OptIn(UnstableApi::class)
class MediaPlaybackService : MediaSessionService() {
    /**
     * Both are built in onCreate; onGetSession, the callback and onDestroy assume it has run.
     */
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaSession

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // handleAudioFocus true lets the player give way when another app takes audio focus.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    LordatecMediaCache.dataSourceFactory(this),
                    playbackExtractors(),
                ),
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .build()
        // Pause on the AUDIO_BECOMING_NOISY broadcast (e.g. headphones unplugged).
        player.setHandleAudioBecomingNoisy(true)

        // Built only after the player is fully configured, since the session wraps that player.
        mediaSession = MediaSession.Builder(this, player)
            .setCallback(PlaybackSessionCallback())
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = mediaSession

    // The task (Activity) was swiped away: stop playback and the service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Stops playback first, then the service; onDestroy then releases the session and player.
        player.stop()
        stopSelf()
    }

    override fun onDestroy() {
        Log.i(TAG, "playback service destroyed")
        isRunning = false
        // The session goes before the player it wraps.
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    /** Refuses playback while the recorder owns the microphone (recording wins). */
    private inner class PlaybackSessionCallback : MediaSession.Callback {
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            // Only a start is refused: while playing, isPlaying is true, so a pause toggle always
            // goes through.
            if (playerCommand == Player.COMMAND_PLAY_PAUSE && !player.isPlaying && recorderHoldsMicrophone(RecorderBus.snapshot.state)) {
                Log.w(TAG, "play command refused: the recorder currently holds the microphone")
                return SessionResult.RESULT_ERROR_NOT_SUPPORTED
            }
            return SessionResult.RESULT_SUCCESS
        }
    }

    companion object {
        // Whether the playback service is alive in this process.
        @Volatile
        var isRunning: Boolean = false
            /**
             * Only the service's own lifecycle changes this flag.
             */
            private set
    }
}

private const val TAG = "LordatecMediaPlayback"
