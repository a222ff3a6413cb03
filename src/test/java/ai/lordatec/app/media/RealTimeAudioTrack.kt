package ai.lordatec.app.media

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack plays whatever it is handed at once; a device's plays it in real time.
 * This one does that one thing: its playback head advances with the clock while it is playing,
 * never past what was written.
 */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var lastMs = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (lastMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
        lastMs = now
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1_000).toInt()
    }
}
