/*
 * Runs as a WorkManager job that delivers a recorded take as a deferred fallback. doWork reads its
 * input keys, resolves the take and any attachment through RecorderService, and lets
 * UploadFallbackPolicy judge, from the WebView cookie and an optional probe of ownerCheckUrl,
 * whether the signed-in session owns the take. Only on PROCEED does it transfer, through
 * UploadSingleFlight keyed by the take handle, so it waits on an already running transfer of that
 * handle instead of starting another. The resulting TransferResult is mapped by
 * UploadFallbackPolicy to success, failure or a bounded retry.
 */
package ai.lordatec.app.upload

import ai.lordatec.app.recorder.RecorderService
import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Delivers a take as a scheduled fallback.
 *
 * A take is only uploaded under the account that recorded it ([KEY_OWNER_ID]
 * vs the live session), and a requested cancellation ([UploadCancellations])
 * aborts the transfer.
 */
class UploadWorker(
  context: Context,
  params: WorkerParameters,
) : Worker(context, params) {

  override fun doWork(): Result {
    val handle = inputData.getString(KEY_HANDLE)
    val url = inputData.getString(KEY_URL)
    val fileField = inputData.getString(KEY_FILE_FIELD)
    val fileName = inputData.getString(KEY_FILE_NAME)
    val mimeType = inputData.getString(KEY_MIME_TYPE)
    val ownerId = inputData.getString(KEY_OWNER_ID)
    val ownerCheckUrl = inputData.getString(KEY_OWNER_CHECK_URL)
    val attachmentHandle = inputData.getString(KEY_ATTACHMENT_HANDLE)
    val attachmentFileName = inputData.getString(KEY_ATTACHMENT_FILE_NAME)
    val attachmentMimeType = inputData.getString(KEY_ATTACHMENT_MIME_TYPE)
    // Only these five keys are required, and a retry cannot supply a missing one, so the work
    // fails outright; the owner and attachment keys may be null.
    if (handle == null || url == null || fileField == null || fileName == null || mimeType == null) {
      Log.w(TAG, "upload fallback: input data incomplete, giving up")
      return Result.failure()
    }
    val file = RecorderService.resolveTakeFile(applicationContext, handle)
    // A missing take ends the job as success, so WorkManager neither retries it nor reports it as
    // failed.
    if (file == null || !file.exists()) {
      // Nothing to upload.
      Log.i(TAG, "upload fallback: no take file for this handle, nothing to do")
      return Result.success()
    }
    val attachmentFile = if (attachmentHandle != null) {
      RecorderService.resolveTakeFile(applicationContext, attachmentHandle)
    } else {
      null
    }
    // An attachment handle that no longer resolves fails the work instead of sending the take
    // without its attachment.
    if (attachmentHandle != null && (attachmentFile == null || !attachmentFile.exists())) {
      Log.w(TAG, "upload fallback: attachment handle set but its take file is gone, giving up")
      return Result.failure()
    }
    // Nothing has been sent yet, so retry leaves the job to run again later.
    if (isStopped) {
      Log.i(TAG, "upload fallback: stopped before it started, nothing sent")
      return Result.retry()
    }

    val fields = UploadFallbackPolicy.decodeFields(inputData.getString(KEY_FIELDS))
    val headers = UploadFallbackPolicy.decodeFields(inputData.getString(KEY_HEADERS))
    // Session cookie from the WebView store; null when it cannot be read.
    val cookie = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()
    val probe = if (ownerCheckUrl != null) {
      UploadTransfer.probeSession(ownerCheckUrl, headers, cookie)
    } else {
      // No owner check URL: the probe is skipped.
      SessionProbe(status = 0, body = "")
    }
    when (
      UploadFallbackPolicy.ownerVerdict(
        ownerId,
        !cookie.isNullOrBlank(),
        probe.status,
        UploadFallbackPolicy.parseOwnerId(probe.body),
      )
    ) {
      OwnerVerdict.REFUSE -> {
        Log.w(TAG, "upload fallback refused: this take is not the signed-in account's")
        return Result.failure()
      }
      OwnerVerdict.RETRY -> {
        Log.i(TAG, "upload fallback deferred: could not confirm the account (status=${probe.status})")
        // Bounded: after the last attempt it surfaces as a failure.
        return if (UploadFallbackPolicy.exhausted(runAttemptCount)) {
          Result.failure()
        } else {
          Result.retry()
        }
      }
      OwnerVerdict.PROCEED -> Unit
    }

    // A worker that finds this take's transfer already running joins it
    // instead of starting a second one.
    //
    // Abandoned when the worker is stopped, the take file is gone, or a
    // cancellation of the take was requested.
    val outcome = UploadSingleFlight.run(
      handle,
      stillWanted = { !isStopped },
    ) {
      UploadTransfer(
        url,
        fileField,
        fileName,
        mimeType,
        fields,
        headers,
        attachmentFileName,
        attachmentMimeType,
        { cookie },
        {
          // Evaluated when UploadTransfer calls it rather than once here, so a stop, a deleted
          // take file or a cancellation requested after the transfer began can still abort it.
          isStopped ||
            !file.exists() ||
            UploadCancellations.isRequested(handle)
        },
        progressReporterFor(handle),
      ).execute(file, attachmentFile)
    }
    val result = outcome.result
    // A joined result comes from another caller's transfer of the same handle; it is only logged
    // here and judged below exactly like one of our own.
    if (outcome.joined) {
      Log.i(
        TAG,
        "upload fallback joined the app's own transfer of this take: ${result.javaClass.simpleName}",
      )
    }
    return when (UploadFallbackPolicy.verdictFor(result)) {
      WorkerVerdict.DELIVERED -> {
        // runAttemptCount starts at 0, so the first run logs attempt 1.
        Log.i(TAG, "upload fallback delivered on attempt ${runAttemptCount + 1}")
        Result.success()
      }
      WorkerVerdict.GIVE_UP -> {
        Log.w(TAG, "upload fallback gave up: ${result.javaClass.simpleName}")
        Result.failure()
      }
      WorkerVerdict.RETRY -> {
        // Same check as the owner RETRY branch, so owner-check deferrals and transfer retries draw
        // on one attempt budget.
        if (UploadFallbackPolicy.exhausted(runAttemptCount)) {
          Log.w(TAG, "upload fallback exhausted after ${runAttemptCount + 1} attempts")
          Result.failure()
        } else {
          Result.retry()
        }
      }
    }
  }

  companion object {
    private const val TAG = "LordatecUpload"

    /**
     * WorkManagerFallbackScheduler.enqueue writes the input under these same constants.
     */
    const val KEY_HANDLE = "handle"
    const val KEY_URL = "url"
    const val KEY_FILE_FIELD = "fileField"
    const val KEY_FILE_NAME = "fileName"
    const val KEY_MIME_TYPE = "mimeType"
    const val KEY_FIELDS = "fields"
    const val KEY_HEADERS = "headers"
    const val KEY_OWNER_ID = "ownerId"
    const val KEY_OWNER_CHECK_URL = "ownerCheckUrl"
    const val KEY_ATTACHMENT_HANDLE = "attachmentHandle"
    const val KEY_ATTACHMENT_FILE_NAME = "attachmentFileName"
    const val KEY_ATTACHMENT_MIME_TYPE = "attachmentMimeType"
  }
}
