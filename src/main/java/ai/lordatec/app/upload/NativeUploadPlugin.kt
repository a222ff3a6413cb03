package ai.lordatec.app.upload

import ai.lordatec.app.recorder.FinishedTake
import ai.lordatec.app.recorder.RecorderService
import ai.lordatec.app.recorder.TakeManifest
import ai.lordatec.app.recorder.UploadForegroundClaim
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reported as-is by contractVersion(), which lets the bundled web layer check that it and this
 * plugin agree on the bridge shape.
 */
const val NATIVE_UPLOAD_CONTRACT_VERSION = 5

/**
 * `NativeUpload` — native multipart upload for the Capacitor bridge.
 *
 * The web layer hands a take *handle* here, and the native side streams the
 * file straight from disk, multipart, to the given URL. The plugin also hosts
 * the chunked import of picked audio into the recordings directory.
 *
 * This plugin only translates the JS bridge into calls on the transfer core
 * ([UploadTransfer]), which runs on the shared upload executor.
 */
@CapacitorPlugin(name = "NativeUpload")
class NativeUploadPlugin : Plugin() {
  /**
   * Kept so handleOnDestroy can hand this exact listener back to UploadProgressBus.clearIf.
   */
  private var progressListener: ((clientRecordingId: String, sent: Long, total: Long) -> Unit)? =
    null

  /**
   * The version handshake — `contractVersion()` reports
   * [ai.lordatec.app.upload.NATIVE_UPLOAD_CONTRACT_VERSION] to the bundled web layer.
   */
  @PluginMethod
  fun contractVersion(call: PluginCall) {
    call.resolve(JSObject().put("version", NATIVE_UPLOAD_CONTRACT_VERSION))
  }

  @PluginMethod
  fun upload(call: PluginCall) {
    val handle = call.getString("handle")
    val url = call.getString("url")
    val fileField = call.getString("fileField")
    val fileName = call.getString("fileName")
    val mimeType = call.getString("mimeType")
    // All five are required before any work is queued, so a malformed call never reaches the
    // executor.
    if (handle == null || url == null || fileField == null || fileName == null || mimeType == null) {
      Log.w(TAG, "upload rejected: $ERROR_INVALID_ARGS (missing a required option)")
      call.reject("missing required upload option", ERROR_INVALID_ARGS)
      return
    }

    // The attachment streams from its own local take file with its own name and
    // type. All three are required and travel together: a handle with no
    // name/type cannot build a part, so that half-specified shape is rejected up
    // front.
    val attachmentHandle = call.getString("attachmentHandle")
    val attachmentFileName = call.getString("attachmentFileName")
    val attachmentMimeType = call.getString("attachmentMimeType")
    if (attachmentHandle != null && (attachmentFileName == null || attachmentMimeType == null)) {
      Log.w(
        TAG,
        "upload rejected: $ERROR_INVALID_ARGS (attachment handle without name/mime type)",
      )
      call.reject("attachment handle without file name/mime type", ERROR_INVALID_ARGS)
      return
    }

    // A take handle that no longer resolves to a file can only ever fail — reject
    // it up front with a distinct code.
    val file = RecorderService.resolveTakeFile(context, handle)
    // resolveTakeFile can return null, and a resolved path may already be gone; both cases get the
    // same code.
    if (file == null || !file.exists()) {
      Log.w(TAG, "upload rejected: $ERROR_INVALID_HANDLE (no take file for this handle)")
      call.reject("no take for this handle", ERROR_INVALID_HANDLE)
      return
    }

    val attachmentFile =
      attachmentHandle?.let { RecorderService.resolveTakeFile(context, it) }
    // Checked only when an attachment handle was given; with no handle, attachmentFile stays null.
    if (attachmentHandle != null && (attachmentFile == null || !attachmentFile.exists())) {
      Log.w(TAG, "upload rejected: $ERROR_INVALID_HANDLE (no take file for the attachment handle)")
      call.reject("no take for the attachment handle", ERROR_INVALID_HANDLE)
      return
    }

    // Absent fields or headers become empty maps rather than failing the call.
    val fields = jsObjectToFieldMap(call.getObject("fields") ?: JSObject())
    val headers = jsObjectToFieldMap(call.getObject("headers") ?: JSObject())
    // Optional — a call without these still uploads; without the owner params the
    // durable fallback is simply not armed.
    val locale = call.getString("locale")
    val ownerId = call.getString("ownerId")
    val ownerCheckUrl = call.getString("ownerCheckUrl")

    // The call settles later, from the pool thread, once the transfer settles.
    executor.submit {
      runUpload(
        call, file, url, fileField, fileName, mimeType, fields, headers,
        locale, ownerId, ownerCheckUrl,
        attachmentHandle, attachmentFile, attachmentFileName, attachmentMimeType,
      )
    }
  }

  /**
   * Drop every pending fallback tied to the previous account.
   *
   * A resolved call is the acknowledgement that the pending fallbacks are gone.
   */
  @PluginMethod
  fun cancelPendingUploads(call: PluginCall) {
    fallbackCoordinator().onSignOut()
    call.resolve()
  }

  /**
   * Open a chunked import.
   *
   * The picked audio streams from the WebView as base64 chunks instead of one
   * in-memory blob.
   *
   * Resumable: it resolves with the bytes already written for the handle, so a
   * re-import of the same picked file streams only the tail.
   */
  @PluginMethod
  fun beginImport(call: PluginCall) {
    val handle = call.getString("handle")
    // JS numbers arrive as doubles, and toLong truncates them, e.g. 1024.0 -> 1024.
    val totalBytes = call.getDouble("totalBytes")?.toLong()
    if (handle == null || totalBytes == null) {
      Log.w(TAG, "beginImport rejected: $ERROR_INVALID_ARGS")
      call.reject("missing required import option", ERROR_INVALID_ARGS)
      return
    }
    val file = RecorderService.resolveTakeFile(context, handle)
    // Unlike upload, there is no exists() check, because this handle names the import's
    // destination.
    if (file == null) {
      Log.w(TAG, "beginImport rejected: $ERROR_INVALID_HANDLE")
      call.reject("unusable handle", ERROR_INVALID_HANDLE)
      return
    }
    try {
      // Runs on the bridge thread, and only ImportRejected is mapped to a rejection code.
      val bytesAlready = TakeImport.begin(file, totalBytes, maxImportBytes())
      Log.i(TAG, "import begin: resuming at $bytesAlready of $totalBytes")
      call.resolve(JSObject().put("bytesAlready", bytesAlready))
    } catch (rejected: TakeImport.ImportRejected) {
      Log.w(TAG, "beginImport rejected: ${rejected.code}")
      call.reject(rejected.message ?: "import refused", rejected.code)
    }
  }

  /**
   * Append one base64 chunk to the import.
   *
   * Off the UI thread — decoding and writing a chunk must not jank it.
   */
  @PluginMethod
  fun appendImport(call: PluginCall) {
    val handle = call.getString("handle")
    val chunk = call.getString("chunk")
    if (handle == null || chunk == null) {
      call.reject("missing required import option", ERROR_INVALID_ARGS)
      return
    }
    val file = RecorderService.resolveTakeFile(context, handle)
    if (file == null) {
      call.reject("unusable handle", ERROR_INVALID_HANDLE)
      return
    }
    executor.submit {
      try {
        // Android's Base64.decode throws IllegalArgumentException on bad input, which the first
        // catch maps to invalid_args.
        val bytes = Base64.decode(chunk, Base64.DEFAULT)
        val total = TakeImport.append(file, bytes)
        // Resolves with the running total that TakeImport.append returns, not this chunk's size.
        call.resolve(JSObject().put("bytes", total))
      } catch (malformed: IllegalArgumentException) {
        Log.w(TAG, "appendImport rejected: malformed base64")
        call.reject("malformed chunk", ERROR_INVALID_ARGS)
      } catch (ioException: IOException) {
        // Exception class only — the chunk carries user audio.
        Log.w(TAG, "appendImport failed: ${ioException.javaClass.simpleName}")
        call.reject("could not write the import", ERROR_FILE_UNREADABLE)
      }
    }
  }

  /**
   * Seal the import at [expectedBytes], and write its recovery sidecar in the
   * same step.
   *
   * `recoverable = false` plants no sidecar.
   */
  @PluginMethod
  fun finishImport(call: PluginCall) {
    val handle = call.getString("handle")
    val expectedBytes = call.getDouble("expectedBytes")?.toLong()
    val mimeType = call.getString("mimeType")
    // A missing duration defaults to 0, and a missing recoverable flag defaults to true.
    val durationSeconds = call.getInt("durationSeconds") ?: 0
    val recoverable = call.getBoolean("recoverable", true) ?: true
    if (handle == null || expectedBytes == null || mimeType == null) {
      call.reject("missing required import option", ERROR_INVALID_ARGS)
      return
    }
    val file = RecorderService.resolveTakeFile(context, handle)
    if (file == null) {
      call.reject("unusable handle", ERROR_INVALID_HANDLE)
      return
    }
    // Off the UI thread: finishing and the sidecar write are disk I/O.
    executor.submit {
      try {
        // The sidecar records the byte count returned here, not the caller's expectedBytes.
        val bytes = TakeImport.finish(file, expectedBytes)
        if (recoverable) {
          // The second lambda deletes the manifest for this handle and is the undo for the write.
          TakeImport.writeSidecarOrUndo(
            file,
            {
              TakeManifest.write(
                context,
                FinishedTake(
                  handle,
                  file.absolutePath,
                  mimeType,
                  bytes,
                  durationSeconds,
                  0L,
                  emptyList(),
                  0,
                ),
              )
            },
            { TakeManifest.delete(context, handle) },
          )
        }
        Log.i(TAG, "import finished: $bytes bytes (recoverable=$recoverable)")
        call.resolve(JSObject().put("bytes", bytes))
      } catch (rejected: TakeImport.ImportRejected) {
        Log.w(TAG, "finishImport rejected: ${rejected.code}")
        call.reject(rejected.message ?: "import refused", rejected.code)
      } catch (failure: Exception) {
        // Any other failure still settles the call.
        Log.w(TAG, "finishImport failed: ${failure.javaClass.simpleName}")
        call.reject("could not finish the import", ERROR_UNEXPECTED)
      }
    }
  }

  /**
   * Abandon an import.
   */
  @PluginMethod
  fun abortImport(call: PluginCall) {
    // Resolves even with no handle or an unresolvable one, so abort can be repeated freely.
    call.getString("handle")?.let { handle ->
      RecorderService.resolveTakeFile(context, handle)?.let(TakeImport::abort)
    }
    call.resolve()
  }

  override fun handleOnDestroy() {
    // The listener is nulled only after it is handed to clearIf, so this instance's own listener
    // is the one offered for removal.
    progressListener?.let(UploadProgressBus::clearIf)
    progressListener = null
    super.handleOnDestroy()
  }

  override fun load() {
    super.load()
    // The event's "handle" carries the clientRecordingId, because progress is reported per
    // clientRecordingId.
    val listener: (String, Long, Long) -> Unit = { handle, sent, total ->
      notifyListeners(
        NATIVE_UPLOAD_PROGRESS_EVENT,
        JSObject().put("handle", handle).put("sent", sent).put("total", total),
      )
    }
    progressListener = listener
    UploadProgressBus.listener = listener

    // Sweep stale import part files once per load, off the UI thread.
    executor.submit {
      // This sweep is not awaited, so load returns before it finishes.
      val swept = TakeImport.sweepStaleParts(RecorderService.recordingsDir(context))
      if (swept > 0) Log.i(TAG, "swept $swept stale import part file(s)")
    }
  }

  /**
   * Cancel the in-flight upload of the given handle and AWAIT its settlement.
   *
   * This resolves with `settled` — `true` once no upload of the handle is in
   * flight, and `false` when the wait gave up: the flight may then still be
   * reading, and the caller must not delete the file out from under it.
   *
   * A handle with no upload in flight settles at once: `{ settled: true }`.
   */
  @PluginMethod
  fun cancelUpload(call: PluginCall) {
    val handle = call.getString("handle")
    // The handle is matched against clientRecordingId keys, since flights and cancel tokens are
    // keyed by that field. No token is set when nothing is in flight.
    if (handle == null || !UploadSingleFlight.isActive(handle)) {
      call.resolve(JSObject().put("settled", true))
      return
    }
    // The token is set before the wait so that the running transfer's isCancelled check sees it.
    UploadCancellations.request(handle)
    // Wait for release or timeout on a pool thread, never on the bridge thread.
    executor.submit {
      val settled = try {
        // Waits while UploadSingleFlight still reports the handle active.
        awaitFlightSettled({ UploadSingleFlight.isActive(handle) })
      } catch (interrupted: InterruptedException) {
        // Resolve as "not settled" so the JS caller refuses to touch the file
        // (the safe direction).
        Thread.currentThread().interrupt()
        false
      } catch (failure: Throwable) {
        Log.w(TAG, "cancelUpload wait failed: ${failure.javaClass.simpleName}")
        false
      } finally {
        // The token stays set until the wait is over.
        UploadCancellations.clear(handle)
      }
      if (!settled) {
        // Diagnostics only: the outcome itself is the resolved `settled` field.
        Log.i(TAG, "cancelUpload: flight still running after $CANCEL_SETTLE_TIMEOUT_MS ms")
      }
      call.resolve(JSObject().put("settled", settled))
    }
  }

  /**
   * Run one upload on an executor thread: claim the upload posture, delegate the
   * transfer, and release the claim once it settles.
   */
  private fun runUpload(
    call: PluginCall,
    file: File,
    url: String,
    fileField: String,
    fileName: String,
    mimeType: String,
    fields: LinkedHashMap<String, String>,
    headers: LinkedHashMap<String, String>,
    locale: String?,
    ownerId: String?,
    ownerCheckUrl: String?,
    attachmentHandle: String?,
    attachmentFile: File?,
    attachmentFileName: String?,
    attachmentMimeType: String?,
  ) {
    // Pin the upload posture for the transfer's duration. Released in the
    // finally so an aborted transfer drops the claim too.
    UploadForegroundClaim.claim()
    // Claims in-process first, then tells RecorderService, passing the caller's locale.
    RecorderService.send(context, RecorderService.ACTION_CLAIM_UPLOAD, locale = locale)
    try {
      runUploadClaimed(
        call, file, url, fileField, fileName, mimeType, fields, headers,
        ownerId, ownerCheckUrl,
        attachmentHandle, attachmentFile, attachmentFileName, attachmentMimeType,
      )
    } finally {
      // Releases in the reverse order of claiming.
      UploadForegroundClaim.release()
      RecorderService.send(context, RecorderService.ACTION_RELEASE_UPLOAD, locale = locale)
    }
  }

  private fun runUploadClaimed(
    call: PluginCall,
    file: File,
    url: String,
    fileField: String,
    fileName: String,
    mimeType: String,
    fields: LinkedHashMap<String, String>,
    headers: LinkedHashMap<String, String>,
    ownerId: String?,
    ownerCheckUrl: String?,
    attachmentHandle: String?,
    attachmentFile: File?,
    attachmentFileName: String?,
    attachmentMimeType: String?,
  ) {
    // One Settler per call, so this call is resolved or rejected exactly once.
    val settler = Settler(call)

    // With no clientRecordingId, there is no single-flight, no cancel token, no progress events
    // and no fallback.
    val clientRecordingId = fields[FIELD_CLIENT_RECORDING_ID]

    // The fallback is armed only off the caller's explicit owner params; both
    // must be present and non-blank to arm.
    val canArm = clientRecordingId != null && !ownerId.isNullOrBlank() && !ownerCheckUrl.isNullOrBlank()

    // Arm the durable fallback BEFORE the transfer starts.
    val coordinator = runCatching {
      // If arming fails, the failure is only logged and the upload still runs. A null coordinator
      // then skips the stand-down below.
      fallbackCoordinator().also { coord ->
        if (clientRecordingId != null && canArm) {
          // canArm already proved ownerId and ownerCheckUrl non-blank, so the requireNotNull calls
          // below cannot throw.
          coord.onTransferStarting(
            UploadFallbackRequest(
              handle = clientRecordingId,
              url = url,
              fileField = fileField,
              fileName = fileName,
              mimeType = mimeType,
              fields = fields,
              headers = headers,
              ownerId = requireNotNull(ownerId),
              ownerCheckUrl = requireNotNull(ownerCheckUrl),
              attachmentHandle = attachmentHandle,
              attachmentFileName = attachmentFileName,
              attachmentMimeType = attachmentMimeType,
            ),
          )
        }
      }
    }.onFailure { failure -> Log.w(TAG, "upload fallback not armed: ${failure.javaClass.simpleName}") }
      .getOrNull()

    // The in-process single-flight: a same-take request JOINS a flight already
    // running instead of starting a second one, and settles with its result.
    // The cancel flag clears inside the flight, after any join.
    val flight = {
      if (clientRecordingId != null) UploadCancellations.clear(clientRecordingId)
      UploadTransfer(
        url = url,
        fileField = fileField,
        fileName = fileName,
        mimeType = mimeType,
        fields = fields,
        headers = headers,
        attachmentFileName = attachmentFileName,
        attachmentMimeType = attachmentMimeType,
        abort = {
          clientRecordingId != null && UploadCancellations.isRequested(clientRecordingId)
        },
        onProgress =
          if (clientRecordingId != null) progressReporterFor(clientRecordingId) else { _, _ -> },
      ).execute(file, attachmentFile)
    }
    // Each new flight first clears any stale cancel token for the take, so an earlier cancel
    // cannot abort it.
    val result = if (clientRecordingId != null) {
      val outcome = UploadSingleFlight.run(clientRecordingId) { flight() }
      // A joined call did not run its own transfer; it reports the running flight's result.
      if (outcome.joined) {
        Log.i(TAG, "upload joined the transfer already running for this take: ${outcome.result.javaClass.simpleName}")
      }
      outcome.result
    } else {
      // Without an id there is nothing to join on, so the transfer always runs directly.
      flight()
    }

    // Stand the fallback down once the transfer settled.
    if (clientRecordingId != null && coordinator != null) {
      // A stand-down failure is only logged; the call still settles from result below.
      runCatching { coordinator.onTransferSettled(clientRecordingId, result) }
        .onFailure { failure -> Log.w(TAG, "upload fallback not stood down: ${failure.javaClass.simpleName}") }
    }

    // Each result maps to one rejection code. Aborted shares transport_error, so only the message
    // tells it apart.
    when (result) {
      is TransferResult.Delivered -> settler.resolve(result.status, result.body)
      is TransferResult.FileUnreadable -> {
        // The log carries the cause's class name alongside the message.
        Log.w(TAG, "upload rejected: $ERROR_FILE_UNREADABLE (${result.message}, cause=${result.causeName})")
        settler.reject("local take file unreadable: ${result.message}", ERROR_FILE_UNREADABLE)
      }
      is TransferResult.Transport -> settler.reject("upload transport failure: ${result.message}", ERROR_TRANSPORT)
      is TransferResult.Unexpected -> {
        Log.w(TAG, "upload failed unexpectedly: ${result.exceptionName}: ${result.message}")
        settler.reject("upload failed unexpectedly: ${result.message}", ERROR_UNEXPECTED)
      }
      // Aborted fires when cancellation of the take was requested.
      is TransferResult.Aborted -> {
        Log.i(TAG, "upload aborted: ${result.reason}")
        settler.reject("upload aborted: ${result.reason}", ERROR_TRANSPORT)
      }
    }
  }

  /** Builds a fallback coordinator backed by the WorkManager scheduler. */
  private fun fallbackCoordinator(): UploadFallbackCoordinator =
    UploadFallbackCoordinator(
      scheduler = WorkManagerFallbackScheduler(context),
    )

  /** Flatten a `JSObject` of string fields into a plain ordered map. */
  private fun jsObjectToFieldMap(obj: JSObject): LinkedHashMap<String, String> {
    val out = LinkedHashMap<String, String>()
    val keys = obj.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      // Null values are dropped, and non-strings are stringified by optString, e.g. 3 -> "3". Keys
      // keep the iteration order of keys().
      if (!obj.isNull(key)) out[key] = obj.optString(key)
    }
    return out
  }

  /** The largest import accepted: 512 MiB. */
  private fun maxImportBytes(): Long = 536_870_912L

  /**
   * Settles the bridge call at most once; a CAS guard keeps concurrent callers
   * from double-settling the same call.
   */
  private class Settler(private val call: PluginCall) {
    private val settled = AtomicBoolean(false)

    fun resolve(status: Int, body: String) {
      // The first settle wins; any later resolve or reject returns silently.
      if (!settled.compareAndSet(false, true)) return
      // Counts and codes only — never the body or any field value.
      Log.d(TAG, "upload resolved: status=$status bodyBytes=${body.length}")
      call.resolve(JSObject().put("status", status).put("body", body))
    }

    fun reject(message: String, code: String) {
      // Same guard as resolve, so a reject after a resolve is dropped.
      if (!settled.compareAndSet(false, true)) return
      call.reject(message, code)
    }
  }

  companion object {
    private const val TAG = "LordatecUpload"

    // The rejection codes this plugin emits.
    const val ERROR_INVALID_ARGS = "invalid_args"

    const val ERROR_INVALID_HANDLE = "invalid_handle"

    const val ERROR_FILE_UNREADABLE = "file_unreadable"

    const val ERROR_IMPORT_INCOMPLETE = "import_incomplete"

    const val ERROR_IMPORT_TOO_LARGE = "import_too_large"

    const val ERROR_TRANSPORT = "transport_error"

    const val ERROR_UNEXPECTED = "unexpected_error"

    // The upload field that names the take; it keys the single-flight and the
    // durable fallback.
    const val FIELD_CLIENT_RECORDING_ID = "clientRecordingId"

    // One process-wide pool for uploads, import work and cancel waits.
    private val executor: ExecutorService = Executors.newCachedThreadPool()
  }
}
