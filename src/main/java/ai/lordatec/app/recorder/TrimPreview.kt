/*
 * Plays one time range of an audio file, one preview at a time. play tears down any earlier
 * preview, requests transient audio focus and prepares the player asynchronously. Preparing
 * triggers a seek to the range start. When the seek completes, playback starts and an end is
 * scheduled on the main handler after the range length, so 1000 to 4000 ms ends 3000 ms later.
 * Every way a preview ends goes through finish: an error, natural completion, the timer, stop, or
 * a setup exception. Listeners ignore events from any player that is no longer current.
 */
package ai.lordatec.app.recorder

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Preview playback of one range of a file: one preview at a time, bounded to its range through a
 * seek + main-Handler end. Audio focus is requested for the preview's lifetime and abandoned on
 * stop/end.
 */
class TrimPreview(private val context: Context) {
  private val main = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var focus: AudioFocusRequest? = null
  private var onEnd: ((Boolean) -> Unit)? = null

  fun play(file: File, fromMs: Long, toMs: Long, onEnd: (Boolean) -> Unit) {
    // This stop runs the previous preview's onEnd with false before the new callback replaces it.
    stop()
    this.onEnd = onEnd
    try {
      requestFocus()
      val p = MediaPlayer()
      player = p
      p.setAudioAttributes(ATTRIBUTES)
      p.setDataSource(file.absolutePath)
      p.setOnErrorListener { mp, _, _ ->
        if (player === mp) finish(failed = true)
        true
      }
      p.setOnCompletionListener { mp ->
        if (player === mp) finish(failed = false)
      }
      p.setOnSeekCompleteListener { mp ->
        if (player !== mp) return@setOnSeekCompleteListener
        mp.start()
        // Bounded range: the playback ends here at the range end unless it completes or fails first.
        main.postDelayed({ if (player === mp) finish(failed = false) }, (toMs - fromMs).coerceAtLeast(0))
      }
      p.setOnPreparedListener { mp ->
        if (player === mp) mp.seekTo(fromMs.coerceAtLeast(0), MediaPlayer.SEEK_CLOSEST)
      }
      p.prepareAsync()
    } catch (e: Exception) {
      finish(failed = true)
    }
  }

  fun stop() = finish(failed = false)

  private fun finish(failed: Boolean) {
    // Drops any pending range-end timer so it cannot cut a later preview short.
    main.removeCallbacksAndMessages(null)
    player?.let {
      runCatching { it.stop() }
      runCatching { it.release() }
    }
    player = null
    abandonFocus()
    // Clearing onEnd before invoking it makes the callback fire at most once per play, even if it
    // starts another preview.
    val callback = onEnd
    onEnd = null
    callback?.invoke(failed)
  }

  private fun requestFocus() {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
      .setAudioAttributes(ATTRIBUTES)
      .build()
    audioManager.requestAudioFocus(request)
    focus = request
  }

  private fun abandonFocus() {
    val request = focus ?: return
    focus = null
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    runCatching { audioManager.abandonAudioFocusRequest(request) }
  }

  private companion object {
    val ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
  }
}
