package ai.lordatec.app.recorder

import ai.lordatec.app.upload.UploadFallbackCoordinator
import ai.lordatec.app.upload.UploadSingleFlight
import ai.lordatec.app.upload.WorkManagerFallbackScheduler
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

const val NATIVE_RECORDER_CONTRACT_VERSION = 8
const val MIC_ALIAS = "microphone"
const val NOTIFY_ALIAS = "notifications"
private const val PLUGIN_TAG = "LordatecRecorderPlugin"

/**
 * True when the store holds no outcome that recovery could overwrite: no start
 * in flight, idle state, no finished take and no interruption.
 */
internal fun nothingToRecoverOver(): Boolean {
    // Checked apart from the snapshot, because a pending start must block recovery even while the
    // state still reads IDLE.
    if (StartInFlight.pending) return false
    val snap = RecorderBus.snapshot
    return snap.state == RecorderState.IDLE && snap.finished == null && snap.interruption == null
}

/**
 * Orphan recovery: adopt the first of [candidates] as the finished outcome.
 * No-op when the store already has an outcome or there is no candidate.
 * Returns whether an outcome was adopted.
 */
internal fun recoverOrphanTake(
    candidates: List<RecoveredTake>,
): Boolean {
    if (!nothingToRecoverOver()) return false
    // Only the first candidate is adopted and the rest are ignored, so candidate order decides
    // which take wins.
    val orphan = candidates.firstOrNull() ?: return false
    val take = orphan.take
    // A candidate with an error code is surfaced as an interruption; any code other
    // than "recovered_from_stub" is reported as "mic_lost".
    val interruption = orphan.errorCode?.let {
        RecorderInterruption(if (it == RecorderService.ERROR_RECOVERED_FROM_STUB) it else RecorderService.REASON_MIC_LOST, take)
    }
    // elapsedMs comes from whole seconds, so a 12 s take reports 12000 ms and any sub-second part
    // is lost.
    val recovered = RecorderSnapshot(
        state = RecorderState.STOPPED,
        elapsedMs = take.durationSeconds * 1000L,
        captureGapMs = take.captureGapMs,
        interruption = interruption,
        finished = take,
        errorCode = orphan.errorCode,
    )
    RecorderBus.publish(recovered)
    return true
}

/**
 * True when [handle] is the liveTakeId of the take this process is currently recording.
 */
internal fun isLiveTakeHandle(handle: String): Boolean =
    RecorderBus.snapshot.liveTakeId == handle

/**
 * Capacitor bridge for the native recorder. Every take runs in [RecorderService]; this class
 * relays JS calls to it, settles the one-shot promises from [RecorderBus]'s snapshots, and
 * streams those snapshots out as `recorderEvent`s.
 */
@CapacitorPlugin(
  name = "NativeRecorder",
  permissions = [
    Permission(alias = MIC_ALIAS, strings = [Manifest.permission.RECORD_AUDIO]),
    Permission(alias = NOTIFY_ALIAS, strings = [Manifest.permission.POST_NOTIFICATIONS]),
  ],
)
class NativeRecorderPlugin : Plugin() {
  private var unsubscribe: (() -> Unit)? = null
  private var uiLocale: String? = null
  /** At most one in-flight start()/stop()/discard() each, settled from bus snapshots. */
  private var pendingStart: PluginCall? = null
  private var pendingStop: PluginCall? = null
  private var pendingDiscard: PluginCall? = null
  private val preview: Lazy<TrimPreview> = lazy { TrimPreview(context) }

  override fun load() {
    WebViewVisibility.visible = true
    // Recover a take left behind by a killed process, after the trim repair has settled
    // (or without its index if it hasn't).
    if (nothingToRecoverOver()) {
      // A null index means the repair failed or is still running; recovery then scans without it
      // and skips the stub sweep.
      val trimIndex = repairTrimsBeforeRecovery()
      runCatching {
        // A recovery failure is only logged, so the bus subscription below is still set up.
        recoverOrphanTake(TakeManifest.orphans(context, trimIndex != null, trimIndex.orEmpty()))
      }.onFailure { Log.w(PLUGIN_TAG, "orphan take recovery failed", it) }.onSuccess { recovered ->
        if (recovered && RecorderBus.snapshot.errorCode == RecorderService.ERROR_RECOVERED_FROM_STUB) {
          Log.w(PLUGIN_TAG, "recovered a take from a stub manifest (moov box present; telemetry lost)")
        }
      }
    }
    unsubscribe = RecorderBus.subscribe { snapshot -> onSnapshot(snapshot) }
  }

  override fun handleOnStart() { WebViewVisibility.visible = true }

  override fun handleOnStop() { WebViewVisibility.visible = false }

  override fun handleOnDestroy() {
    WebViewVisibility.visible = false
    unsubscribe?.invoke()
    unsubscribe = null
    if (preview.isInitialized()) preview.value.stop()
  }

  @PluginMethod
  fun start(call: PluginCall) {
    // A call without a locale keeps the last one, which pause/resume/stop/discard also send.
    uiLocale = call.getString("locale") ?: uiLocale
    val aliases = requiredAliases()
    if (aliases.any { getPermissionState(it) != PermissionState.GRANTED }) {
      requestPermissionForAliases(aliases, call, "permissionCallback")
      return
    }
    beginTake(call)
  }

  @PermissionCallback
  private fun permissionCallback(call: PluginCall) {
    // Only the microphone decides the outcome. On Android 13+ a denied notifications grant still
    // begins the take.
    if (getPermissionState(MIC_ALIAS) != PermissionState.GRANTED) {
      // A denial resolves with state "denied" rather than rejecting, matching how settlePending
      // resolves a pending start on DENIED.
      RecorderBus.publish(RecorderSnapshot(state = RecorderState.DENIED, errorCode = RecorderService.ERROR_DENIED))
      call.resolve(JSObject().put("state", RecorderState.DENIED.wireName))
      return
    }
    beginTake(call)
  }

  @PluginMethod
  fun pause(call: PluginCall) {
    // Sent without a live-take check and resolved at once; the outcome arrives as a snapshot.
    RecorderService.send(context, RecorderService.ACTION_PAUSE, locale = uiLocale)
    call.resolve()
  }

  @PluginMethod
  fun resume(call: PluginCall) {
    RecorderService.send(context, RecorderService.ACTION_RESUME, locale = uiLocale)
    call.resolve()
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    if (!hasLiveTake()) {
      call.reject("no recording in progress", ERROR_NOT_RECORDING)
      return
    }
    // Each PluginCall must settle exactly once, so an older stop is rejected before it is
    // replaced.
    pendingStop?.reject("superseded by a newer stop()", ERROR_SUPERSEDED)
    pendingStop = call
    RecorderService.send(context, RecorderService.ACTION_STOP, locale = uiLocale)
  }

  @PluginMethod
  fun discard(call: PluginCall) {
    val handle = call.getString("handle")
    if (!hasLiveTake()) {
      // No live take: delete the named finished take, if any, and retire the handoff.
      if (handle != null) deleteTake(handle)
      // Runs even without a handle, retiring whatever finished take is still on the bus.
      RecorderBus.consumeFinished()
      call.resolve()
      return
    }
    // The resolve flows from the next IDLE or STOPPED snapshot.
    pendingDiscard?.resolve()
    pendingDiscard = call
    RecorderService.send(context, RecorderService.ACTION_DISCARD, locale = uiLocale)
  }

  @PluginMethod
  fun dismissWarning(call: PluginCall) {
    // Nothing to dismiss without a live take.
    if (!hasLiveTake()) {
      call.resolve()
      return
    }
    RecorderService.send(context, RecorderService.ACTION_DISMISS_WARNING, locale = uiLocale)
    call.resolve()
  }

  @PluginMethod
  fun deleteTake(call: PluginCall) {
    val handle = call.getString("handle")
    if (handle == null) {
      call.reject("handle is required", ERROR_INVALID_ARGS)
      return
    }
    // Never delete the take that is still recording.
    if (isLiveTakeHandle(handle)) {
      Log.w(PLUGIN_TAG, "deleteTake refused: the handle names the live take")
      call.reject("cannot delete a take that is still recording", ERROR_LIVE_TAKE)
      return
    }
    // Cancel any pending upload fallback for this take, then delete its files.
    val coordinator = UploadFallbackCoordinator(WorkManagerFallbackScheduler(context))
    // Cancels the fallback before the files go, so no fallback upload remains scheduled for a
    // deleted take.
    coordinator.onTakeDeleted(handle)
    deleteTake(handle)
    // Drop the finished handoff if it (or the interruption's) names this take.
    val snapshot = RecorderBus.snapshot
    when {
      snapshot.finished?.handle == handle -> RecorderBus.consumeFinished()
      snapshot.interruption?.finished?.handle == handle -> RecorderBus.consumeFinished()
    }
    call.resolve()
  }

  @PluginMethod
  fun snapshot(call: PluginCall) {
    call.resolve(snapshotToJs(RecorderBus.snapshot))
  }

  @PluginMethod
  fun contractVersion(call: PluginCall) {
    call.resolve(JSObject().put("version", NATIVE_RECORDER_CONTRACT_VERSION))
  }

  /** Reports the microphone grant without requesting it. */
  @PluginMethod
  fun micPermission(call: PluginCall) {
    // Every grant state other than GRANTED and DENIED reports as "prompt".
    val state = when (getPermissionState(MIC_ALIAS)) {
      PermissionState.GRANTED -> "granted"
      PermissionState.DENIED -> "denied"
      else -> "prompt"
    }
    call.resolve(JSObject().put("state", state))
  }

  /**
   * Opens this app's details screen in Android settings, where the user can re-enable a
   * denied permission. Launches from the bridge Activity, or from the plugin context as a
   * fallback; rejects if the screen can't be opened.
   */
  @PluginMethod
  fun openAppSettings(call: PluginCall) {
    // NEW_TASK is required when the fallback plugin context isn't an Activity.
    val intent = Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", context.packageName, null),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { (activity ?: context).startActivity(intent) }
      .onSuccess { call.resolve() }
      .onFailure {
        Log.w(PLUGIN_TAG, "could not open app settings", it)
        call.reject("could not open app settings", "settings_unavailable")
      }
  }

  // region Trim

  /**
   * Resolves the take's source duration, its levels file (base64, for the waveform) and its
   * current trim state (null when untrimmed). Runs the take's trim repair first.
   */
  @PluginMethod
  fun trimInfo(call: PluginCall) {
    val handle = call.getString("handle")
    if (handle == null) {
      call.reject("handle is required", ERROR_INVALID_ARGS)
      return
    }
    // Off the bridge thread; `call` settles from the worker.
    TrimWork.executor.execute {
      try {
        val dir = RecorderService.recordingsDir(context)
        // The repair runs before the source file is resolved, so the duration and trim state come
        // from the repaired take.
        val record = TakeTrim.repairIn(dir, handle, MediaSampleCopier::keptMsOf)
        val sourceFile = TakeTrim.sourceFileIn(dir, handle)?.takeIf { it.isFile }
        // The duration is that of the source file, untrimmed; a null result rejects the call.
        val rawDurationMs = sourceFile?.let(MediaSampleCopier::durationMsOf)
        if (sourceFile == null || rawDurationMs == null) {
          call.reject("the take cannot be read", ERROR_TRIM_FAILED, TakeTrimError("no readable take file"))
          return@execute
        }
        // A missing or unreadable levels file is not fatal; it resolves as null.
        val levels = runCatching {
          TakeTrim.levelsFileIn(dir, handle)?.takeIf { it.isFile }?.readBytes()
        }.getOrNull()?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        call.resolve(
          JSObject()
            .put("durationMs", rawDurationMs)
            .put("levels", levels ?: JSONObject.NULL)
            .put("trim", trimToJs(record)),
        )
      } catch (e: Exception) {
        // Reject rather than let the worker thread throw.
        call.reject("trimInfo failed", ERROR_TRIM_FAILED, e)
      }
    }
  }

  /** Applies the `cutMs` trim to the take and resolves its new trim state. */
  @PluginMethod
  fun trimTake(call: PluginCall) {
    val handle = call.getString("handle")
    if (handle == null) {
      call.reject("handle is required", ERROR_INVALID_ARGS)
      return
    }
    val cutMs = trimMsArg(call.data.opt("cutMs"))
    // A missing, unparseable, zero or negative cutMs is rejected before any work is queued.
    if (cutMs == null || cutMs <= 0) {
      call.reject("cutMs must be a positive number", ERROR_INVALID_ARGS)
      return
    }
    // Off the bridge thread: the cut rewrites the take's file. `call` settles from the worker.
    TrimWork.executor.execute {
      // Checked on the worker rather than at call time, so a take that went live or began
      // uploading while the work was queued is still refused.
      val rejection = trimRefusal(handle, ::isLiveTakeHandle, UploadSingleFlight::isActive)
      if (rejection != null) {
        Log.w(PLUGIN_TAG, "trimTake refused: $rejection")
        call.reject("cannot cut this take now", rejection)
        return@execute
      }
      try {
        val record = TakeTrim.applyIn(
          RecorderService.recordingsDir(context),
          handle,
          cutMs,
          MediaSampleCopier,
          MediaSampleCopier::durationMsOf,
          MediaSampleCopier::keptMsOf,
          AacEncoder.Companion::hasMoovBox,
        )
        // Keep the bus's finished take in step with the new trim.
        RecorderBus.replaceFinished(handle) { old -> old.copy(trim = record) }
        call.resolve(JSObject().put("trim", trimToJs(record)))
      } catch (e: Exception) {
        Log.w(PLUGIN_TAG, "trimTake failed", e)
        call.reject("the recording could not be cut", ERROR_TRIM_FAILED, e)
      }
    }
  }

  /** Undoes the take's cut and clears its trim state. */
  @PluginMethod
  fun untrimTake(call: PluginCall) {
    val handle = call.getString("handle")
    if (handle == null) {
      call.reject("handle is required", ERROR_INVALID_ARGS)
      return
    }
    TrimWork.executor.execute {
      val rejection = trimRefusal(handle, ::isLiveTakeHandle, UploadSingleFlight::isActive)
      if (rejection != null) {
        Log.w(PLUGIN_TAG, "untrimTake refused: $rejection")
        call.reject("cannot change this take now", rejection)
        return@execute
      }
      try {
        TakeTrim.undoIn(RecorderService.recordingsDir(context), handle, MediaSampleCopier::keptMsOf)
        RecorderBus.replaceFinished(handle) { old -> old.copy(trim = null) }
        call.resolve()
      } catch (e: Exception) {
        call.reject("the cut could not be undone", ERROR_TRIM_FAILED, e)
      }
    }
  }

  /**
   * Plays the take's source file from `fromMs` to `toMs`. Resolves `{failed}` when it can't
   * be played; only a call without handle or `toMs` rejects.
   */
  @PluginMethod
  fun previewTake(call: PluginCall) {
    val handle = call.getString("handle")
    if (handle == null) {
      call.reject("handle is required", ERROR_INVALID_ARGS)
      return
    }
    // A missing fromMs starts at 0, and a negative one is clamped, e.g. -500 becomes 0.
    val fromMs = (trimMsArg(call.data.opt("fromMs")) ?: 0L).coerceAtLeast(0L)
    val toMs = trimMsArg(call.data.opt("toMs"))
    if (toMs == null) {
      call.reject("toMs is required", ERROR_INVALID_ARGS)
      return
    }
    // No preview while a take is live.
    if (RecorderBus.snapshot.liveTakeId != null) {
      call.resolve(JSObject().put("failed", true))
      return
    }
    val source = TakeTrim.sourceFileIn(RecorderService.recordingsDir(context), handle)
    if (source == null || !source.isFile) {
      call.resolve(JSObject().put("failed", true))
      return
    }
    // play() and stop() both run on the main thread.
    bridge.executeOnMainThread {
      preview.value.play(source, fromMs, toMs) { failed ->
        call.resolve(JSObject().put("failed", failed))
      }
    }
  }

  @PluginMethod
  fun stopPreview(call: PluginCall) {
    bridge.executeOnMainThread {
      // isInitialized() keeps a stop from creating a TrimPreview that was never used.
      if (preview.isInitialized()) preview.value.stop()
      call.resolve()
    }
  }

  /**
   * JSONObject.NULL sends an explicit null for an untrimmed take instead of omitting the key.
   */
  private fun trimToJs(record: TakeTrimRecord?): Any {
    return record?.let { JSObject().put("keptMs", it.keptMs) } ?: JSONObject.NULL
  }

  // endregion

  /** Nothing to release here. */
  @PluginMethod
  fun dispose(call: PluginCall) = call.resolve()

  // region Internals

  private fun deleteTake(handle: String) {
    // When the handle resolves to no file, nothing is deleted, including the manifest and extras.
    RecorderService.resolveTakeFile(context, handle)?.let {
      runCatching { it.delete() }
      TakeManifest.delete(context, handle)
      val dir = RecorderService.recordingsDir(context)
      TakeTrim.deleteExtrasIn(dir, handle)
      // Repeats the cleanup on TrimWork.executor. If submitting it throws, that failure is logged
      // and the deletion above stands.
      val deferredSidecarQueued = runCatching {
        TrimWork.executor.execute {
          runCatching {
            TakeTrim.audioFileIn(dir, handle)?.delete()
            TakeManifest.deleteFrom(dir, handle)
            TakeTrim.deleteExtrasIn(dir, handle)
          }
        }
      }
      deferredSidecarQueued.onFailure {
        Log.w(PLUGIN_TAG, "deferred take cleanup not queued", it)
      }
    }
  }

  private fun repairTrimsBeforeRecovery(): Map<String, TakeTrimRecord?>? {
    try {
      val recordings = RecorderService.recordingsDir(context)
      val scan = TrimWork.executor.submit(
        Callable { TakeTrim.repairAllIn(recordings, MediaSampleCopier::keptMsOf) },
      )
      // Waits at most RECOVERY_REPAIR_TIMEOUT_MS (2000 ms) so load() can't stall on a long repair.
      // The future isn't cancelled, so the repair keeps running on the executor after a timeout.
      return scan.get(RECOVERY_REPAIR_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (_: TimeoutException) {
      Log.w(
        PLUGIN_TAG,
        "trim repair still running at recovery; scanning without the stub sweep",
      )
    } catch (_: InterruptedException) {
      // Restores the interrupt flag; recovery then proceeds without the index.
      Thread.currentThread().interrupt()
    } catch (error: Exception) {
      Log.w(
        PLUGIN_TAG,
        "trim repair before recovery failed; scanning without the stub sweep",
        error,
      )
    }
    // Reached after a timeout, an interruption or a failure.
    return null
  }

  private fun beginTake(call: PluginCall) {
    pendingStart?.reject("superseded by a newer start()", ERROR_SUPERSEDED)
    pendingStart = call
    // Set before send() and cleared if delivery fails, so it stays set only while a START is
    // actually on its way.
    StartInFlight.pending = true
    val delivered = RecorderService.send(
      context, RecorderService.ACTION_START,
      call.getString("clientRecordingId"),
      uiLocale,
    )
    // A refused service never produces a RECORDING or STOPPED snapshot, so the call is settled
    // here and a STOPPED snapshot is published for listeners.
    if (!delivered) {
      StartInFlight.pending = false
      pendingStart = null
      RecorderBus.publish(
        RecorderSnapshot(state = RecorderState.STOPPED, errorCode = RecorderService.ERROR_SERVICE_REFUSED),
      )
      call.reject("foreground service refused", RecorderService.ERROR_SERVICE_REFUSED)
    }
  }

  /** True while a start() is pending or a take is requesting, recording or paused. */
  private fun hasLiveTake(): Boolean =
    pendingStart != null ||
      when (RecorderBus.snapshot.state) {
        RecorderState.REQUESTING, RecorderState.RECORDING,
        RecorderState.PAUSED, -> true
        else -> false
      }

  private fun requiredAliases(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arrayOf(MIC_ALIAS, NOTIFY_ALIAS)
    } else {
      arrayOf(MIC_ALIAS)
    }

  /**
   * Snapshots may arrive on any thread: the JS object is built here, then listeners are
   * notified and pending calls settled together on the main thread.
   */
  private fun onSnapshot(snapshot: RecorderSnapshot) {
    val js = snapshotToJs(snapshot)
    // With no bridge the snapshot is dropped, including the settling of pending calls.
    bridge?.executeOnMainThread {
      notifyListeners(EVENT_NAME, js)
      // Listeners get the event before the promise settles.
      settlePending(snapshot)
    }
  }

  private fun settlePending(snapshot: RecorderSnapshot) {
    when (snapshot.state) {
      // DENIED resolves the start with its state; only STOPPED rejects it.
      RecorderState.RECORDING, RecorderState.DENIED -> {
        pendingStart?.resolve(JSObject().put("state", snapshot.state.wireName))
        pendingStart = null
      }
      RecorderState.IDLE -> {
        pendingDiscard?.resolve()
        pendingDiscard = null
      }
      RecorderState.STOPPED -> {
        // A STOPPED snapshot while a start is pending means the take never began. The snapshot's
        // errorCode wins, else "mic_unavailable".
        pendingStart?.reject("recording did not start", snapshot.errorCode ?: RecorderService.ERROR_MIC_UNAVAILABLE)
        pendingStart = null
        val finished = snapshot.finished
        if (finished != null) {
          pendingStop?.resolve(finishedToJs(finished))
        } else {
          // Without a finished take, the snapshot's errorCode wins, else "no_audio_captured".
          pendingStop?.reject("no audio was captured", snapshot.errorCode ?: RecorderService.ERROR_EMPTY)
        }
        pendingStop = null
        // A discard also settles on STOPPED, not only on IDLE.
        pendingDiscard?.resolve()
        pendingDiscard = null
        // No finished take: clear any leftover handoff.
        if (finished == null) {
          // Only a STOPPED snapshot with no finished take clears the handoff; one with a take
          // leaves it for the JS side to consume.
          RecorderBus.consumeFinished()
        }
      }
      else -> {}
    }
  }

  private fun snapshotToJs(snapshot: RecorderSnapshot): JSObject {
    val bands = JSArray()
    for (band in snapshot.bands) bands.put(band)
    return JSObject()
      .put("state", snapshot.state.wireName)
      .put("elapsedMs", snapshot.elapsedMs)
      .put("level", snapshot.level)
      .put("bands", bands)
      .put("captureGapMs", snapshot.captureGapMs)
      .put("captureGapOpen", snapshot.captureGapOpen)
      .put("inputDeviceLabel", snapshot.inputDeviceLabel)
      .put("inputDeviceLostAtMs", snapshot.inputDeviceLostAtMs)
      .put("activeWarning", snapshot.activeWarning?.wireName)
      .put("errorCode", snapshot.errorCode)
      .put("finished", snapshot.finished?.let { finishedToJs(it) })
      .put(
        "interruption",
        snapshot.interruption?.let { interruption ->
          JSObject()
            .put("reason", interruption.reason)
            .put("finished", interruption.finished?.let { finishedToJs(it) })
        },
      )
  }

  private fun finishedToJs(take: FinishedTake): JSObject {
    val gaps = JSArray()
    for (gap in take.captureGaps) {
      gaps.put(JSObject().put("startMs", gap.startMs).put("endMs", gap.endMs))
    }
    val js = JSObject()
      .put("handle", take.handle)
      .put("mimeType", take.mimeType)
      .put("sizeBytes", take.sizeBytes)
      .put("durationSeconds", take.durationSeconds)
      .put("captureGapMs", take.captureGapMs)
      .put("captureGaps", gaps)
      .put("readFailures", take.readFailures)
    // micWarnings and trim are added only when present.
    take.micWarnings?.let { js.put("micWarnings", micWarningsToJs(it)) }
    take.trim?.let { trim -> js.put("trim", JSObject().put("keptMs", trim.keptMs)) }
    return js
  }

  private fun micWarningsToJs(counts: Map<MicWarningKind, Int>): JSObject {
    val js = JSObject()
    for ((kind, count) in counts) js.put(kind.wireName, count)
    return js
  }

  // endregion

  companion object {
    const val EVENT_NAME = "recorderEvent"
    const val RECOVERY_REPAIR_TIMEOUT_MS = 2_000L

    const val ERROR_INVALID_ARGS = "invalid_args"
    const val ERROR_NOT_RECORDING = "not_recording"
    const val ERROR_LIVE_TAKE = "live_take"
    const val ERROR_SUPERSEDED = "superseded"
    const val ERROR_TRIM_FAILED = "trim_failed"
    const val ERROR_UPLOAD_IN_FLIGHT = "upload_in_flight"
  }
}
