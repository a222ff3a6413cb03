/*
 * Turns an UploadFallbackRequest into a WorkManager job that runs UploadWorker, and cancels such
 * jobs by unique name or by the shared tag. enqueue packs the request into input Data under
 * UploadWorker's keys and submits it as unique work with KEEP, so a second enqueue under a name
 * whose work is still pending or running is dropped. Every operation is wrapped in runCatching, so
 * a WorkManager failure is logged by exception class and never thrown to the caller.
 */
package ai.lordatec.app.upload

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * [UploadFallbackScheduler] backed by WorkManager unique work: a delayed,
 * network-constrained [UploadWorker] per take.
 */
class WorkManagerFallbackScheduler(context: Context) : UploadFallbackScheduler {

  /** Application-scoped context. */
  private val appContext = context.applicationContext

  override fun enqueue(uniqueName: String, request: UploadFallbackRequest) {
    runCatching {
      val input = Data.Builder()
        .putString(UploadWorker.KEY_HANDLE, request.handle)
        .putString(UploadWorker.KEY_URL, request.url)
        .putString(UploadWorker.KEY_FILE_FIELD, request.fileField)
        .putString(UploadWorker.KEY_FILE_NAME, request.fileName)
        .putString(UploadWorker.KEY_MIME_TYPE, request.mimeType)
        .putString(UploadWorker.KEY_FIELDS, UploadFallbackPolicy.encodeFields(request.fields))
        .putString(UploadWorker.KEY_HEADERS, UploadFallbackPolicy.encodeFields(request.headers))
        .putString(UploadWorker.KEY_OWNER_ID, request.ownerId)
        .putString(UploadWorker.KEY_OWNER_CHECK_URL, request.ownerCheckUrl)
      // Attachment keys are written only when set, so the worker's getString returns null for them
      // and it sends no attachment.
      request.attachmentHandle?.let { input.putString(UploadWorker.KEY_ATTACHMENT_HANDLE, it) }
      request.attachmentFileName?.let { input.putString(UploadWorker.KEY_ATTACHMENT_FILE_NAME, it) }
      request.attachmentMimeType?.let { input.putString(UploadWorker.KEY_ATTACHMENT_MIME_TYPE, it) }
      // A Result.retry from UploadWorker is rescheduled with exponential backoff starting at
      // BACKOFF_SECONDS, and WORK_TAG is what cancelAll matches on.
      val work =
        OneTimeWorkRequest.Builder(UploadWorker::class.java)
          .setInputData(input.build())
          .setConstraints(
            Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build(),
          )
          // Gives the foreground upload a head start before the fallback runs.
          .setInitialDelay(UploadFallbackPolicy.INITIAL_DELAY_MINUTES, TimeUnit.MINUTES)
          .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, UploadFallbackPolicy.BACKOFF_SECONDS, TimeUnit.SECONDS)
          .addTag(UploadFallbackPolicy.WORK_TAG)
          .build()
      WorkManager.getInstance(appContext)
        .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, work)
    }.onFailure { Log.w(TAG, "upload fallback enqueue failed: ${it.javaClass.simpleName}") }
  }

  override fun cancel(uniqueName: String) {
    runCatching {
      // awaitOp blocks for up to AWAIT_MS; on timeout the get throws, runCatching logs it, and the
      // caller returns while the cancel may still be pending.
      WorkManager.getInstance(appContext).cancelUniqueWork(uniqueName).awaitOp()
    }.onFailure { Log.w(TAG, "upload fallback cancel failed: ${it.javaClass.simpleName}") }
  }

  /**
   * Every job enqueued here carries WORK_TAG, so this reaches all of them whatever their unique
   * names.
   */
  override fun cancelAll() {
    runCatching {
      WorkManager.getInstance(appContext).cancelAllWorkByTag(UploadFallbackPolicy.WORK_TAG).awaitOp()
    }.onFailure { Log.w(TAG, "upload fallback cancel-all failed: ${it.javaClass.simpleName}") }
  }

  /**
   * Blocks the calling thread on the operation's result future until it completes or AWAIT_MS
   * passes.
   */
  private fun Operation.awaitOp() {
    result.get(AWAIT_MS, TimeUnit.MILLISECONDS)
  }

  private companion object {
    const val TAG = "LordatecUpload"

    // Bound on waiting for a cancel operation to land, so a wedged
    // WorkManager cannot block the caller.
    const val AWAIT_MS = 1000L
  }
}
