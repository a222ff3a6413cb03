package ai.lordatec.app.upload

import org.json.JSONException
import org.json.JSONObject

/**
 * Pure policy for the native upload fallback.
 *
 * This object holds only deterministic decisions, no Android, no WorkManager, no
 * network, so it is JVM-unit-testable: stand-down, retry-vs-give-up, the owner
 * verdict, the ≤8 KB field budget, the JSON codec, and the attempt cap.
 */
object UploadFallbackPolicy {

    /** WorkManager tag — cancel/enqueue the whole family by one name. */
    const val WORK_TAG = "lordatec-upload-fallback"

    private const val WORK_NAME_PREFIX = "lordatec-upload-"

    /** Byte budget for the fields plus the fixed-size envelope. */
    const val MAX_INPUT_BYTES = 8 * 1024

    /** Delay before the fallback worker first runs. */
    const val INITIAL_DELAY_MINUTES = 2L

    /** Minimum gap before a transiently failed attempt is retried (30 s). */
    const val BACKOFF_SECONDS = 30L

    /**
     * Bounded attempt cap for TRANSIENTLY failing runs (5XX / transport), so the
     * worker never stays `enqueued` forever.
     */
    const val MAX_WORKER_ATTEMPTS = 5

    /**
     * Fields removed, in this order, when the batch overflows the ≤8 KB envelope.
     * No other field is ever dropped.
     */
    val DROPPABLE_FIELDS: List<String> = listOf("captureGaps", "micWarnings")

    /**
     * One unique name per handle, so enqueue and cancel address only that upload's work.
     */
    fun uniqueWorkName(handle: String): String = WORK_NAME_PREFIX + handle

    /**
     * Stand-down reconcile: once the WebView's in-page POST reported, does the
     * native worker have anything left to do?
     *
     *   - 2XX/4XX → STAND_DOWN. The recorder reached a definitive verdict.
     *   - 5XX → KEEP. A server fault is transient.
     *   - Transport / unexpected / unreadable file / aborted → KEEP.
     */
    fun dispositionAfter(result: TransferResult): FallbackDisposition = when (result) {
        is TransferResult.Delivered ->
            if (result.status < 500) FallbackDisposition.STAND_DOWN else FallbackDisposition.KEEP
        is TransferResult.Transport -> FallbackDisposition.KEEP
        is TransferResult.Unexpected -> FallbackDisposition.KEEP
        is TransferResult.FileUnreadable -> FallbackDisposition.KEEP
        is TransferResult.Aborted -> FallbackDisposition.KEEP
    }

    /**
     * What the worker returns: 2XX is delivered, 5XX and transient failures retry,
     * other statuses and an unreadable file give up.
     */
    fun verdictFor(result: TransferResult): WorkerVerdict = when (result) {
        is TransferResult.Delivered -> when (result.status) {
            in 200..299 -> WorkerVerdict.DELIVERED
            else -> if (result.status >= 500) WorkerVerdict.RETRY else WorkerVerdict.GIVE_UP
        }
        is TransferResult.Transport -> WorkerVerdict.RETRY
        is TransferResult.Unexpected -> WorkerVerdict.RETRY
        is TransferResult.FileUnreadable -> WorkerVerdict.GIVE_UP
        is TransferResult.Aborted -> WorkerVerdict.RETRY
    }

    /**
     * Fail-CLOSED owner verdict.
     *
     *   - No expected owner → REFUSE (never guess).
     *   - No cookie → RETRY.
     *   - Transient auth error (network / 5XX / 429) → RETRY.
     *   - Any other non-2XX status → REFUSE.
     *   - Missing or DIFFERENT observed account → REFUSE.
     *   - Same account → PROCEED.
     */
    fun ownerVerdict(
        expected: String?,
        cookiePresent: Boolean,
        status: Int,
        observed: String?,
    ): OwnerVerdict {
        // Checked first: with no expected owner there is nothing to compare against, so even a
        // missing cookie refuses rather than retries.
        if (expected.isNullOrBlank()) return OwnerVerdict.REFUSE
        if (!cookiePresent) return OwnerVerdict.RETRY
        // Status 0 stands for no HTTP response; it, 5XX and 429 are tested before the 2XX range
        // check so they retry instead of falling through to REFUSE.
        if (status == 0 || status >= 500 || status == 429) return OwnerVerdict.RETRY
        if (status !in 200..299) return OwnerVerdict.REFUSE
        if (observed.isNullOrBlank()) return OwnerVerdict.REFUSE
        return if (observed == expected) OwnerVerdict.PROCEED else OwnerVerdict.REFUSE
    }

    /** Pull `user.id` out of a JSON body; null on any other shape. */
    fun parseOwnerId(body: String?): String? {
        if (body.isNullOrBlank()) return null
        // Malformed JSON and non-object bodies both end here as null.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val user = json.optJSONObject("user") ?: return null
        // optString yields an empty string when id is absent, which becomes null below.
        val id = user.optString("id")
        return id.ifBlank { null }
    }

    /** UTF-8 byte size of all form fields (name + value) — the cap is in bytes. */
    fun payloadBytes(values: Map<String, String>): Int =
        values.entries.sumOf { it.key.toByteArray(Charsets.UTF_8).size + it.value.toByteArray(Charsets.UTF_8).size }

    /**
     * Fit [fields] under [MAX_INPUT_BYTES] alongside [fixedBytes] of fixed-size
     * envelope — or return null. If the batch overflows, only [DROPPABLE_FIELDS]
     * are removed.
     */
    fun fitFields(fields: Map<String, String>, fixedBytes: Int): LinkedHashMap<String, String>? {
        // Work on a copy so the caller's map is never altered; LinkedHashMap keeps the input's
        // iteration order.
        val trimmed = LinkedHashMap(fields)
        fun total() = payloadBytes(trimmed) + fixedBytes
        if (total() > MAX_INPUT_BYTES) {
            // Example: 8,400 bytes of fields plus 200 fixed is 8,600, over 8,192; dropping a
            // 500-byte captureGaps gives 8,100, so micWarnings stays.
            for (key in DROPPABLE_FIELDS) {
                trimmed.remove(key)
                if (total() <= MAX_INPUT_BYTES) break
            }
        }
        // Still over after both drops, or fixedBytes alone over the budget, means no payload can
        // fit.
        if (total() > MAX_INPUT_BYTES) return null
        return trimmed
    }

    /**
     * Encode form fields to the worker's envelope JSON. Values are JSON-escaped by
     * [JSONObject]. Throws [JSONException] if a value cannot be represented.
     */
    @Throws(JSONException::class)
    fun encodeFields(fields: Map<String, String>): String {
        val json = JSONObject()
        for ((key, value) in fields) json.put(key, value)
        return json.toString()
    }

    /** Decode the worker's envelope JSON back to form fields. Tolerant: a corrupt
     *  blob yields an empty map rather than throwing; null values are skipped. */
    fun decodeFields(raw: String?): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        if (raw.isNullOrBlank()) return out
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return out
        for (key in json.keys()) {
            // JSON nulls are skipped; any other non-string value is kept in its string form by
            // optString.
            if (!json.isNull(key)) out[key] = json.optString(key)
        }
        return out
    }

    /** True when this attempt is the last the worker will retry. A pure read of
     *  WorkManager's `runAttemptCount`, compared against a fixed ceiling. */
    fun exhausted(runAttemptCount: Int): Boolean = runAttemptCount + 1 >= MAX_WORKER_ATTEMPTS
}
