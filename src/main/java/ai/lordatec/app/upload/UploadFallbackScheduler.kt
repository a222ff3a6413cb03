package ai.lordatec.app.upload

/**
 * The seam that hands a request to WorkManager.
 */
interface UploadFallbackScheduler {
    /** Enqueue one fallback upload under [uniqueName]. */
    fun enqueue(uniqueName: String, request: UploadFallbackRequest)

    /** Cancel any previously enqueued work of this [uniqueName]. */
    fun cancel(uniqueName: String)

    /** Cancel every enqueued fallback upload regardless of its unique name. */
    fun cancelAll()
}
