package ai.lordatec.app.push

import org.json.JSONObject

// One poll tick's decision: notification, failure-confirmation window and re-arm.
fun statusPollDecision(
    status: String,
    alreadyNotified: Set<String>,
    elapsedSeconds: Long,
    failedSinceSeconds: Long?,
): StatusPollDecision {
    // A FAILED seen now sets (or keeps) the window start; any other status clears it.
    val failedSince = if (status == "FAILED") failedSinceSeconds ?: elapsedSeconds else null
    // A FAILED is reported only once it has been continuously FAILED for at least FAILED_CONFIRM_SECONDS
    // — a real failure qualifies, a transient blip does not — or the ceiling has elapsed.
    val failedConfirmed = status != "FAILED"
        || PushPollPolicy.ceilingReached(elapsedSeconds)
        || (elapsedSeconds - (failedSince ?: elapsedSeconds)) >= PushPollPolicy.FAILED_CONFIRM_SECONDS
    // A null text means this status never notifies, whether or not it is confirmed.
    val text = pushNotificationTextFor(status)
    // Deduplication is per status string. Each status notifies at most once, as long as the caller
    // carries the set across ticks.
    val notify = if (text != null && failedConfirmed && status !in alreadyNotified) text else null
    // A FAILED first seen at 100s is confirmed on a tick at 160s or later, and polling keeps
    // re-arming until READY or the ceiling.
    val reschedule = !PushPollPolicy.isTerminal(status) && !PushPollPolicy.ceilingReached(elapsedSeconds)
    return StatusPollDecision(notify, reschedule, failedSince)
}

// Pure helpers behind the native status-poll fallback. Kept free of any WorkManager/Android/WebView API so
// they unit-test on the plain JVM.
object PushPollPolicy {
    /**
     * Every recording's chain carries this tag, so cancelAll reaches all of them without knowing
     * their ids.
     */
    const val WORK_TAG = "lordatec-status-poll"

    // The hard ceiling: after this and still not READY, the poll run stops and leaves the recording as it is.
    const val CEILING_SECONDS = 45L * 60L

    // A FAILED recording is "confirmed" — and notified — only after it has stayed FAILED for this long,
    // so a brief blip never notifies but a real failure still does.
    const val FAILED_CONFIRM_SECONDS = 60L

    // Backoff between attempts in seconds (20s → 60s cap).
    private val DELAYS = longArrayOf(20, 25, 30, 40, 50, 60)

    // Per-recording unique-work name: one slot per recording, so one recording never has two polls queued
    // at once even when several are in flight.
    fun uniqueName(recordingId: String): String = "lordatec-status-poll-$recordingId"

    /**
     * A negative attempt clamps to the first delay, and any attempt past the table end stays at
     * the last one. Attempt 0 gives 20s, attempt 3 gives 40s, and attempt 9 gives 60s.
     */
    fun nextDelaySeconds(attempt: Int): Long = DELAYS[maxOf(attempt, 0).coerceAtMost(DELAYS.size - 1)]

    /**
     * Only READY ends the poll. FAILED is not terminal, so polling goes on through a FAILED and a
     * later READY still gets seen.
     */
    fun isTerminal(status: String): Boolean = status == "READY"

    // Reads the localNotificationsEnabled flag; a missing, blank or unparsable body counts as enabled.
    fun localNotificationsEnabled(body: String?): Boolean {
        if (body.isNullOrBlank()) return true
        // JSONObject throws on malformed text. That is caught here and treated like a missing
        // body, so the flag stays enabled.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return true
        return json.optBoolean("localNotificationsEnabled", true)
    }

    // Reads user.uiLocale from a JSON body; null when the body is missing, unparsable or has no locale.
    fun uiLocaleFrom(body: String?): String? {
        if (body.isNullOrBlank()) return null
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val user = json.optJSONObject("user") ?: return null
        return optionalString(user, "uiLocale")
    }

    // Only an explicit false suppresses the local post; null (unknown) still posts.
    fun shouldPostLocally(claimed: Boolean?): Boolean = claimed != false

    /**
     * The ceiling is inclusive, so exactly 2700 elapsed seconds already counts as reached.
     */
    fun ceilingReached(elapsedSeconds: Long): Boolean = elapsedSeconds >= CEILING_SECONDS

    // A failed status fetch is worth a retry on a network failure (0), a 5xx or a 429; any other status
    // (such as a 401) is not retried.
    fun statusFetchRetryable(status: Int): Boolean = status == 0 || status >= 500 || status == 429

    // JSON-null-safe optString: JSONObject.optString returns the literal "null" for a JSON null, so a
    // nullable string field must be read through this. Blank values also come back as null.
    fun optionalString(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key).ifBlank { null }
}
