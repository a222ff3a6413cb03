package ai.lordatec.app.media

import ai.lordatec.app.recorder.RecorderBus
import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors

/** Version of the plugin's JS contract, reported by [NativeMediaPlugin.contractVersion]. */
const val NATIVE_MEDIA_CONTRACT_VERSION: Int = 2

private const val TAG = "LordatecMedia"

/**
 * Capacitor bridge for [MediaPlaybackService].
 *
 * It talks to the service only through a [MediaController].
 */
@CapacitorPlugin(name = "NativeMedia")
class NativeMediaPlugin : Plugin() {
  companion object {
    const val EVENT_NAME: String = "mediaEvent"

    /** Rejection codes. */
    const val ERROR_RECORDING_IN_PROGRESS: String = "recording_in_progress"
    const val ERROR_LOAD_FAILED: String = "load_failed"
    const val ERROR_INVALID_ARGS: String = "invalid_args"

    /** Rejects the stale `load()` when a newer one supersedes it. See [pendingLoad]. */
    const val ERROR_SUPERSEDED: String = "superseded"

    // Delay before removing the cached bytes a second time, letting a stopped writer settle.
    private const val CACHE_SETTLE_MS: Long = 750

    private const val POSITION_TICK_MS = 250L
  }

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Single thread, so cache removals run one at a time and in the order they were queued.
   */
  private val cacheExecutor = Executors.newSingleThreadExecutor()

  private var controllerFuture: ListenableFuture<MediaController>? = null
  private var controller: MediaController? = null

  /** Which recording is currently loaded, if any. */
  private var recordingId: String? = null

  /** True once the current item has been reported as playing. */
  private var hasPlayed: Boolean = false

  /** True once ExoPlayer has prepared the current item; false while one is merely being buffered. */
  private var hasLoaded: Boolean = false

  /** Latches [mediaStatusFor]'s error state until the next `load` or `stop`, which clears it. */
  private var failed: Boolean = false

  /**
   * The `load()` still waiting on the first `STATE_READY`. Resolved there, rejected instead when
   * the player errors or a newer `load()` supersedes it.
   */
  private var pendingLoad: PluginCall? = null

  private var ticking: Boolean = false

  /** Listens on the controller's own thread, which is the main looper. */
  private val playerListener =
    object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
          hasLoaded = true
          // Resolves on the first STATE_READY only; clearing pendingLoad keeps later READY
          // transitions, such as after a seek, from resolving again.
          pendingLoad?.resolve()
          pendingLoad = null
        }
        publish()
      }

      override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
      ) = publish()

      override fun onPlayerError(error: PlaybackException) {
        failed = true
        Log.w(TAG, "playback failed: ${error.errorCodeName}")
        // The load still waiting is rejected here; a load() that already resolved is left as it
        // was, and the failure reaches JS through publish().
        pendingLoad?.reject("failed to load", ERROR_LOAD_FAILED)
        pendingLoad = null
        publish()
      }
    }

  /** While playing, push a position update this often. */
  private val tickRunnable =
    object : Runnable {
      override fun run() {
        notifyListeners(EVENT_NAME, eventPayload(MediaStatus.PLAYING, controller))
        // The runnable re-posts itself every 250 ms until stopTicker removes it.
        mainHandler.postDelayed(this, POSITION_TICK_MS)
      }
    }

  /** Releases the controller when the plugin is destroyed. */
  override fun handleOnDestroy() {
    // The ticker is stopped before the controller is released, so no tick reads a released
    // controller.
    stopTicker()
    controller?.removeListener(playerListener)
    controller?.release()
    // A connection still in flight is released too, once it lands.
    controllerFuture?.let(MediaController::releaseFuture)
    controller = null
    controllerFuture = null
    pendingLoad = null
    // After any second cache removal already posted has been queued, the cache thread ends.
    mainHandler.postDelayed({ cacheExecutor.shutdown() }, CACHE_SETTLE_MS)
  }

  @PluginMethod
  fun load(call: PluginCall) {
    val recordingId = call.getString("recordingId")
    val url = call.getString("url")
    val title = call.getString("title")
    if (recordingId == null || url == null || title == null) {
      call.reject("missing required load option", ERROR_INVALID_ARGS)
      return
    }
    // Checked before any controller is touched, so a refused load leaves the current item and
    // pendingLoad unchanged.
    if (recorderHoldsMicrophone(RecorderBus.snapshot.state)) {
      Log.w(TAG, "load refused: the recorder currently holds the microphone")
      call.reject("cannot play while a take is recording", ERROR_RECORDING_IN_PROGRESS)
      return
    }

    // A missing or unreadable startPositionMs starts the item at 0 ms.
    val resumeAt = seekPositionMs(call.data.opt("startPositionMs")) ?: 0L
    withController(call) { c ->
      pendingLoad?.reject("superseded by a newer load()", ERROR_SUPERSEDED)
      pendingLoad = call
      this.recordingId = recordingId
      hasPlayed = false
      hasLoaded = false
      failed = false
      stopTicker()

      c.setMediaItem(buildMediaItem(recordingId, url, title), resumeAt)
      c.prepare()
      // No play() here; playback starts only on an explicit play().
      publish()
    }
  }

  @PluginMethod
  fun play(call: PluginCall) {
    if (recorderHoldsMicrophone(RecorderBus.snapshot.state)) {
      Log.w(TAG, "play refused: the recorder currently holds the microphone")
      call.reject("cannot play while a take is recording", ERROR_RECORDING_IN_PROGRESS)
      return
    }
    withController(call) { c ->
      c.play()
      call.resolve()
    }
  }

  @PluginMethod
  fun pause(call: PluginCall) =
    withController(call) { c ->
      c.pause()
      call.resolve()
    }

  @PluginMethod
  fun seek(call: PluginCall) {
    val toMs = seekPositionMs(call.data.opt("positionMs"))
    if (toMs == null) {
      call.reject("positionMs is required", ERROR_INVALID_ARGS)
      return
    }
    withController(call) { c ->
      c.seekTo(toMs)
      call.resolve()
    }
  }

  @PluginMethod
  fun setRate(call: PluginCall) {
    val rate = call.getDouble("rate")
    if (rate == null) {
      call.reject("rate is required", ERROR_INVALID_ARGS)
      return
    }
    withController(call) { c ->
      c.setPlaybackParameters(PlaybackParameters(rate.toFloat()))
      call.resolve()
    }
  }

  @PluginMethod
  fun stop(call: PluginCall) =
    withController(call) { c ->
      c.stop()
      // With the items cleared, a later adoptSession finds no current item and adopts nothing.
      c.clearMediaItems()
      // A load still waiting for ready never gets there now.
      pendingLoad?.reject("superseded by stop()", ERROR_SUPERSEDED)
      pendingLoad = null
      recordingId = null
      hasPlayed = false
      hasLoaded = false
      failed = false
      stopTicker()
      publish()
      call.resolve()
    }

  @PluginMethod
  fun cacheInfo(call: PluginCall) {
    // Initialise the cache first so its size can be read.
    LordatecMediaCache.get(context)
    call.resolve(
      JSObject()
        .put("bytes", LordatecMediaCache.sizeBytes())
        .put("capacityBytes", LordatecMediaCache.capacityBytes()),
    )
  }

  @PluginMethod
  fun clearCache(call: PluginCall) = stopWriterThenRemove(call, recordingId = null) { LordatecMediaCache.clear(context) }

  @PluginMethod
  fun evictRecording(call: PluginCall) {
    val id = call.getString("recordingId")
    if (id == null) {
      call.reject("recordingId is required", ERROR_INVALID_ARGS)
      return
    }
    stopWriterThenRemove(call, id) { LordatecMediaCache.evict(context, id) }
  }

  /**
   * Stops playback of the affected recording before removing cached bytes.
   *
   * `recordingId == null` matches any loaded recording. If playback was stopped, the removal runs
   * a second time after [CACHE_SETTLE_MS], once the stopped writer has settled. If nothing
   * matching is loaded, the removal runs once, at once.
   */
  private fun stopWriterThenRemove(
    call: PluginCall,
    recordingId: String?,
    remove: () -> Unit,
  ) {
    ContextCompat.getMainExecutor(context).execute {
      // Read on the main thread, where load and stop also change these fields.
      val loaded = controller
      val current = this.recordingId
      // A null recordingId matches whatever is loaded; a given id stops playback only when it
      // equals the loaded one, so evicting another recording leaves playback alone.
      val releaseFirst = loaded != null && current != null && (recordingId == null || current == recordingId)
      if (releaseFirst) {
        loaded.stop()
        loaded.clearMediaItems()
        pendingLoad?.reject("superseded by the cache removal", ERROR_SUPERSEDED)
        pendingLoad = null
        this.recordingId = null
        hasPlayed = false
        hasLoaded = false
        failed = false
        stopTicker()
        publish()
      }
      cacheExecutor.execute {
        remove()
        // Resolve before the delayed second removal.
        call.resolve()
        // The second removal is posted only after a stop, and it goes back through the
        // single-thread cacheExecutor, so it always runs after the first removal.
        if (releaseFirst) mainHandler.postDelayed({ cacheExecutor.execute(remove) }, CACHE_SETTLE_MS)
      }
    }
  }

  @PluginMethod
  fun snapshot(call: PluginCall) {
    if (!MediaPlaybackService.isRunning) {
      // Does not connect a controller when the service is not running.
      call.resolve(eventPayload(MediaStatus.IDLE, null))
      return
    }
    withController(call) { c ->
      adoptSession(c)
      val status =
        mediaStatusFor(
          playbackState = c.playbackState,
          playWhenReady = c.playWhenReady,
          hasSource = recordingId != null,
          hasPlayed = hasPlayed,
          hasLoaded = hasLoaded,
          failed = failed,
        )
      if (status == MediaStatus.PLAYING) startTicker()
      call.resolve(eventPayload(status, c))
    }
  }

  /**
   * Reconnect to a session that outlived the WebView, taking the player's current item as the
   * loaded recording when none is known.
   */
  private fun adoptSession(c: MediaController) {
    // A recording this plugin already knows always wins over the player's item.
    if (recordingId != null) return
    val item = c.currentMediaItem ?: return
    val id = item.mediaId
    if (id.isEmpty()) return
    recordingId = id
    // READY or ENDED counts as having played; BUFFERING or IDLE leaves both flags false.
    hasPlayed = c.playbackState == Player.STATE_READY || c.playbackState == Player.STATE_ENDED
    hasLoaded = hasPlayed
    Log.i(TAG, "adopted a session that outlived the WebView")
  }

  /**
   * Deliberately independent of the service: a mismatched bridge must be detectable before it asks
   * for anything else.
   */
  @PluginMethod
  fun contractVersion(call: PluginCall) {
    call.resolve(JSObject().put("version", NATIVE_MEDIA_CONTRACT_VERSION))
  }

  /**
   * Runs [body] once a controller is connected, always on the main thread. When the connection
   * fails, [call] is rejected instead and the next call connects afresh.
   */
  private fun withController(
    call: PluginCall,
    body: (MediaController) -> Unit,
  ) {
    // Every read and write of the controller and state fields happens on the main thread, so they
    // need no locking.
    val main = ContextCompat.getMainExecutor(context)
    main.execute {
      val existing = controller
      if (existing != null) {
        body(existing)
        return@execute
      }
      // Reuses a future still in flight, so calls made while connecting share one controller
      // rather than building several.
      val future = controllerFuture ?: buildControllerFuture()
      future.addListener(
        {
          // If the connection fails, body does not run: the call is rejected, and the failed
          // future is dropped so it is not reused.
          val connected = runCatching { future.get() }.getOrNull()
          if (connected == null) {
            Log.w(TAG, "could not connect to the playback service")
            if (controllerFuture === future) controllerFuture = null
            call.reject("could not connect to the playback service")
            return@addListener
          }
          // Only the first connection to land is adopted and given the listener, so playerListener
          // is never registered twice.
          if (controller == null) {
            controller = connected
            connected.addListener(playerListener)
          }
          body(connected)
        },
        main,
      )
    }
  }

  private fun buildControllerFuture(): ListenableFuture<MediaController> {
    val token = SessionToken(context, ComponentName(context, MediaPlaybackService::class.java))
    val future =
      MediaController.Builder(context, token)
        .setApplicationLooper(Looper.getMainLooper())
        .buildAsync()
    controllerFuture = future
    return future
  }

  /** Deliver the current state to JS, and keep the position ticker in step with it. */
  private fun publish() {
    val c = controller
    val status =
      mediaStatusFor(
        playbackState = c?.playbackState ?: Player.STATE_IDLE,
        playWhenReady = c?.playWhenReady ?: false,
        hasSource = recordingId != null,
        hasPlayed = hasPlayed,
        hasLoaded = hasLoaded,
        failed = failed,
      )
    if (status == MediaStatus.PLAYING) {
      // Stays true until the next load, stop or release, even after playback pauses.
      hasPlayed = true
      startTicker()
    } else {
      stopTicker()
    }
    notifyListeners(EVENT_NAME, eventPayload(status, c))
  }

  private fun eventPayload(
    status: MediaStatus,
    c: MediaController?,
  ): JSObject {
    // An unknown duration is reported as 0.
    val durationMs = c?.duration ?: C.TIME_UNSET
    return JSObject()
      .put("status", status.wireName)
      .put("recordingId", recordingId)
      .put("positionMs", c?.currentPosition ?: 0L)
      .put("durationMs", if (durationMs == C.TIME_UNSET) 0L else durationMs)
      .put("rate", c?.playbackParameters?.speed ?: 1f)
  }

  private fun startTicker() {
    // The guard keeps a single tick chain alive; a second post would double the update rate.
    if (ticking) return
    ticking = true
    mainHandler.postDelayed(tickRunnable, POSITION_TICK_MS)
  }

  private fun stopTicker() {
    if (!ticking) return
    ticking = false
    mainHandler.removeCallbacks(tickRunnable)
  }
}
