/*
 * Runs one WorkManager pass of a recording's status poll and ends it as failure, retry or success,
 * rearming a follow-up pass when the poll decision asks for one. doWork reads its parameters from
 * inputData, probes the owner-check URL with the WebView cookie, fetches the status JSON, and lets
 * statusPollDecision choose what to notify and whether to reschedule. The event is reported to the
 * notified endpoint before any local post. The next pass gets an incremented attempt, the updated
 * notified set and failedSince through StatusPollScheduler.rearm. The companion's HTTP helpers
 * share timeouts, disabled redirects and an 8 KiB body cap, and map any exception to status code
 * 0.
 */
package ai.lordatec.app.push

import ai.lordatec.app.upload.OwnerVerdict
import ai.lordatec.app.upload.UploadFallbackPolicy
import ai.lordatec.app.upload.UploadTransfer

import android.content.Context
import android.util.Log
import android.webkit.CookieManager

import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.min

import org.json.JSONObject

/**
 * Background poll for a recording's status.
 *
 * Each pass verifies the session owner, fetches the status, claims any due
 * notification through the notified endpoint before posting it locally, and
 * rearms itself while the poll decision asks for another pass.
 */
class StatusPollWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // Any of these five keys missing makes the pass impossible to rebuild, so it fails
        // outright instead of retrying.
        val recordingId = inputData.getString(KEY_RECORDING_ID) ?: return Result.failure()
        val ownerId = inputData.getString(KEY_OWNER_ID) ?: return Result.failure()
        val ownerCheckUrl = inputData.getString(KEY_OWNER_CHECK_URL) ?: return Result.failure()
        val statusUrl = inputData.getString(KEY_STATUS_URL) ?: return Result.failure()
        val notifiedUrl = inputData.getString(KEY_NOTIFIED_URL) ?: return Result.failure()
        val armedLocale = inputData.getString(KEY_UI_LOCALE)
        val attempt = inputData.getInt(KEY_ATTEMPT, 0)
        val armedAt = inputData.getLong(KEY_ARMED_AT, 0L)
        val initialNotified = inputData.getStringArray(KEY_NOTIFIED)?.toSet() ?: emptySet()
        // Data has no nullable long, so -1 marks an absent failedSince: -1 becomes null, while 0
        // or any later timestamp is kept.
        val failedSinceRaw = inputData.getLong(KEY_FAILED_SINCE, -1L)
        val initialFailedSince = if (failedSinceRaw >= 0) failedSinceRaw else null
        // Integer division truncates, so a pass armed 90,500 ms ago counts as 90 seconds toward
        // the ceiling.
        val elapsedSec = (System.currentTimeMillis() - armedAt) / 1000

        if (isStopped) return Result.success()

        // runCatching turns a CookieManager failure into a null cookie, which then also makes
        // hasCookie false; the same cookie is sent to all three endpoints.
        val cookie = runCatching { CookieManager.getInstance().getCookie(ownerCheckUrl) }.getOrNull()
        val check = UploadTransfer.probeSession(ownerCheckUrl, emptyMap(), cookie)
        val hasCookie = !cookie.isNullOrBlank()
        val ownerVerdict = UploadFallbackPolicy.ownerVerdict(
            ownerId, hasCookie, check.status, UploadFallbackPolicy.parseOwnerId(check.body),
        )
        // REFUSE ends polling for good, while RETRY hands backoff to WorkManager until elapsedSec
        // reaches the ceiling.
        when (ownerVerdict) {
            OwnerVerdict.PROCEED -> Unit
            OwnerVerdict.REFUSE -> {
                Log.w(TAG, "status poll refused: owner mismatch")
                return Result.failure()
            }
            OwnerVerdict.RETRY -> {
                if (PushPollPolicy.ceilingReached(elapsedSec)) {
                    Log.w(TAG, "status poll gave up: owner check unresolved past the ceiling")
                    return Result.failure()
                }
                return Result.retry()
            }
        }

        // Returning success here without rearming ends the poll chain.
        if (!PushPollPolicy.localNotificationsEnabled(check.body)) {
            Log.i(TAG, "status poll stopped: local notifications disabled")
            return Result.success()
        }

        val fetch = fetchStatus(statusUrl, cookie)
        val status = fetch.status
        // A null status covers a thrown request (httpStatus 0), a non-2xx code, and a 2xx body
        // that fails to parse or lacks "status".
        if (status == null) {
            if (!PushPollPolicy.statusFetchRetryable(fetch.httpStatus)) {
                Log.w(TAG, "status poll gave up: status=${fetch.httpStatus}")
                return Result.failure()
            }
            if (PushPollPolicy.ceilingReached(elapsedSec)) {
                Log.w(TAG, "status poll gave up: status unresolved past the ceiling")
                return Result.failure()
            }
            return Result.retry()
        }

        val decision = statusPollDecision(status, initialNotified, elapsedSec, initialFailedSince)
        Log.i(TAG, "status poll: status=$status reschedule=${decision.reschedule}")

        // The status only counts as notified once the claim has been reported.
        var notified = initialNotified
        decision.notify?.let { event ->
            if (!PushNotifications.canPostStatusNotification(applicationContext)) {
                Log.i(TAG, "status poll: status channel cannot display, not claiming $event")
            } else {
                val report = reportNotified(notifiedUrl, cookie, event.name)
                // The status is added once the report has been attempted, whatever claimed came
                // back, so the rearmed pass will not report the same status again.
                notified = notified + status
                // The claim policy decides whether this instance displays the notification.
                if (PushPollPolicy.shouldPostLocally(report.claimed)) {
                    // The locale from the owner-check body wins over the one stored when the poll
                    // was armed.
                    PushNotifications.post(
                        applicationContext,
                        recordingId,
                        event,
                        fetch.title,
                        PushPollPolicy.uiLocaleFrom(check.body) ?: armedLocale,
                    )
                }
            }
        }

        // Checking isStopped again keeps a cancelled worker from arming a follow-up after its
        // network calls.
        if (decision.reschedule && !isStopped) {
            // The original inputData is passed along so the URLs, ids and armedAt carry over
            // unchanged between passes.
            StatusPollScheduler.rearm(
                applicationContext,
                inputData,
                attempt + 1,
                notified,
                decision.failedSince,
            )
        }
        return Result.success()
    }

    companion object {
        private const val TAG = "LordatecStatusPoll"
        private const val CONNECT_TIMEOUT_MS = 30_000
        private const val READ_TIMEOUT_MS = 30_000
        /**
         * With 1,024-byte chunks, the cap is reached after at most eight full reads.
         */
        private const val MAX_RESPONSE_BODY_BYTES = 8_192
        private const val READ_CHUNK_BYTES = 1_024

        const val KEY_RECORDING_ID = "recordingId"
        const val KEY_OWNER_ID = "ownerId"
        const val KEY_OWNER_CHECK_URL = "ownerCheckUrl"
        const val KEY_STATUS_URL = "statusUrl"
        const val KEY_NOTIFIED_URL = "notifiedUrl"
        const val KEY_UI_LOCALE = "uiLocale"
        const val KEY_ATTEMPT = "attempt"
        const val KEY_ARMED_AT = "armedAt"
        const val KEY_NOTIFIED = "notified"
        const val KEY_FAILED_SINCE = "failedSince"

        /** Fetches the recording status; a non-2xx or malformed response yields a null status. */
        private fun fetchStatus(url: String, cookie: String?): StatusFetch {
            var connection: HttpURLConnection? = null
            // A thrown exception yields code 0 and a null body, which the range check below treats
            // as a failed fetch.
            val (code, body) = try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    doInput = true
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    // Redirects are not followed, so a 3xx reaches the caller as a non-2xx code
                    // rather than being chased with the cookie attached.
                    instanceFollowRedirects = false
                    if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                }
                connection.responseCode to readBody(connection)
            } catch (e: Exception) {
                Log.w(TAG, "status poll fetch failed: ${e.javaClass.simpleName}")
                0 to null
            } finally {
                connection?.disconnect()
            }
            // Any code outside 200..299, including 0, or a null body gives a null status and
            // title.
            if (code !in 200..299 || body == null) return StatusFetch(code, null, null)
            return runCatching {
                val json = JSONObject(body)
                // getString throws when "status" is missing, which lands in the malformed branch,
                // while the title is optional.
                StatusFetch(code, json.getString("status"), PushPollPolicy.optionalString(json, "title"))
            }.getOrElse {
                Log.w(TAG, "status poll fetch: malformed body for status=$code")
                StatusFetch(code, null, null)
            }
        }

        /**
         * Posts the notified event to the dedup endpoint. `claimed` is null when
         * the response is not 2xx, is malformed, or carries no `claimed` key.
         */
        private fun reportNotified(url: String, cookie: String?, event: String): NotifiedReport {
            var connection: HttpURLConnection? = null
            val (code, body) = try {
                // The body is encoded before connecting because setFixedLengthStreamingMode needs
                // its exact byte count.
                val bodyBytes = JSONObject().put("event", event).toString().toByteArray(Charsets.UTF_8)
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    doInput = true
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = false
                    setRequestProperty("Content-Type", "application/json")
                    if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
                    setFixedLengthStreamingMode(bodyBytes.size)
                }
                connection.outputStream.use { it.write(bodyBytes) }
                connection.responseCode to readBody(connection)
            } catch (e: Exception) {
                Log.w(TAG, "status poll notified report failed: ${e.javaClass.simpleName}")
                0 to null
            } finally {
                connection?.disconnect()
            }
            val claimed: Boolean? =
                if (code in 200..299 && body != null) {
                    runCatching {
                        val json = JSONObject(body)
                        // A "claimed" value that cannot be read as a boolean throws, and getOrNull
                        // turns that into a null claim.
                        if (json.has("claimed")) json.getBoolean("claimed") else null
                    }.getOrNull()
                } else {
                    null
                }
            Log.i(TAG, "status poll notified report: status=$code claimed=$claimed")
            return NotifiedReport(code, claimed)
        }

        /**
         * Reads at most [MAX_RESPONSE_BODY_BYTES] of the response (or error) body;
         * an I/O failure mid-read returns what was read so far.
         */
        private fun readBody(connection: HttpURLConnection): String {
            // For error codes inputStream throws IOException, so the error body is read instead;
            // when errorStream is also null the result is an empty string.
            val stream = try {
                connection.inputStream
            } catch (e: IOException) {
                connection.errorStream
            } ?: return ""
            val out = ByteArrayOutputStream()
            return try {
                stream.use { input ->
                    val chunk = ByteArray(READ_CHUNK_BYTES)
                    var total = 0
                    while (total < MAX_RESPONSE_BODY_BYTES) {
                        val n = input.read(chunk)
                        if (n == -1) break
                        // For example, with total at 7,680 and a 1,024-byte read, take is
                        // min(1024, 512) = 512, total becomes 8,192 and the loop stops.
                        val take = min(n, MAX_RESPONSE_BODY_BYTES - total)
                        out.write(chunk, 0, take)
                        total += take
                    }
                    // A body cut at the cap can end mid-character or mid-JSON, and the callers'
                    // parsers then treat it as malformed.
                    out.toString(Charsets.UTF_8.name())
                }
            } catch (e: IOException) {
                // The bytes written before the failure are still in out and are returned; use has
                // already closed the stream.
                out.toString(Charsets.UTF_8.name())
            }
        }

        /**
         * httpStatus is 0 when no response was received at all.
         */
        private data class StatusFetch(val httpStatus: Int, val status: String?, val title: String?)

        private data class NotifiedReport(val httpStatus: Int, val claimed: Boolean?)
    }
}
