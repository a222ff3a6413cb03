package ai.lordatec.app.push

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

// Arms the native status poll. Each recording gets its own unique one-shot chain: arming keeps an
// existing chain, re-arming replaces it with the next tick. The work only runs while the network is
// CONNECTED; when offline the unique work waits until the network returns.
object StatusPollScheduler {
    private const val TAG = "LordatecStatusPoll"

    /**
     * KEEP leaves an existing chain untouched: its attempt, backoff and armedAt are not reset, and
     * the new data is dropped. A fresh chain starts at attempt 0 (20s).
     */
    fun arm(ctx: Context, data: Data, recordingId: String) =
        enqueue(ctx, recordingId, PushPollPolicy.nextDelaySeconds(0), ExistingWorkPolicy.KEEP) {
            // armedAt goes in after putAll, so it overrides any armedAt already in the data.
            Data.Builder().putAll(data).putLong(StatusPollWorker.KEY_ARMED_AT, System.currentTimeMillis()).build()
        }

    // Re-arm a tick with the next backoff, carrying the bumped attempt + updated dedup + failedSince.
    fun rearm(ctx: Context, previous: Data, attempt: Int, notified: Set<String>, failedSince: Long?) {
        // Without a recordingId there is no slot to fill, so the chain ends silently.
        val recordingId = previous.getString(StatusPollWorker.KEY_RECORDING_ID) ?: return
        enqueue(ctx, recordingId, PushPollPolicy.nextDelaySeconds(attempt), ExistingWorkPolicy.REPLACE) {
            // putAll keeps recordingId and armedAt. The later puts override attempt, notified and
            // failedSince, with a null failedSince stored as -1.
            Data.Builder()
                .putAll(previous)
                .putInt(StatusPollWorker.KEY_ATTEMPT, attempt)
                .putStringArray(StatusPollWorker.KEY_NOTIFIED, notified.toTypedArray())
                .putLong(StatusPollWorker.KEY_FAILED_SINCE, failedSince ?: -1L)
                .build()
        }
    }

    // A WorkManager failure must not crash the process; it is only logged.
    private fun enqueue(
        ctx: Context,
        recordingId: String,
        attemptDelaySeconds: Long,
        policy: ExistingWorkPolicy,
        buildData: () -> Data,
    ) {
        try {
            // This runs inside the try, so a Data.Builder failure (such as input over the Data
            // size limit) is only logged, like an enqueue failure.
            val data = buildData()
            val request = OneTimeWorkRequest.Builder(StatusPollWorker::class.java)
                .setInputData(data)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(attemptDelaySeconds, TimeUnit.SECONDS)
                .addTag(PushPollPolicy.WORK_TAG)
                .build()
            // REPLACE here swaps whatever sits in this recording's slot for the next tick.
            WorkManager.getInstance(ctx).enqueueUniqueWork(PushPollPolicy.uniqueName(recordingId), policy, request)
        } catch (t: Throwable) {
            Log.w(TAG, "status poll enqueue failed: ${t.javaClass.simpleName}")
        }
    }

    fun cancel(ctx: Context, recordingId: String) {
        try {
            WorkManager.getInstance(ctx).cancelUniqueWork(PushPollPolicy.uniqueName(recordingId))
        } catch (t: Throwable) {
            Log.w(TAG, "status poll cancel failed: ${t.javaClass.simpleName}")
        }
    }

    // Cancels every status poll, across all recordings.
    fun cancelAll(ctx: Context) {
        try {
            WorkManager.getInstance(ctx).cancelAllWorkByTag(PushPollPolicy.WORK_TAG)
        } catch (t: Throwable) {
            Log.w(TAG, "status poll cancel-all failed: ${t.javaClass.simpleName}")
        }
    }
}
