package ai.lordatec.app.upload

/**
 * Hands transfers to the fallback lane and cancels them there when they no longer need it.
 */
class UploadFallbackCoordinator(private val scheduler: UploadFallbackScheduler) {

    /**
     * Hands [request] to the fallback lane when its fields fit alongside its other parameters.
     *
     * A request that does not fit leaves nothing in the lane and returns `false`.
     */
    fun onTransferStarting(request: UploadFallbackRequest): Boolean {
        // Every fixed field and header is measured first, so fitFields gets the size of everything
        // except the fields it trims.
        val own = UploadFallbackPolicy.payloadBytes(
            buildMap<String, String> {
                put("handle", request.handle)
                put("url", request.url)
                put("fileField", request.fileField)
                put("fileName", request.fileName)
                put("mimeType", request.mimeType)
                put("ownerId", request.ownerId)
                put("ownerCheckUrl", request.ownerCheckUrl)
                // Absent attachment values are left out of the map entirely, so they add nothing
                // to the size.
                request.attachmentHandle?.let { put("attachmentHandle", it) }
                request.attachmentFileName?.let { put("attachmentFileName", it) }
                request.attachmentMimeType?.let { put("attachmentMimeType", it) }
            },
        ) + UploadFallbackPolicy.payloadBytes(request.headers)
        // Null means the fields cannot fit, and returning here keeps anything from being queued.
        val fields = UploadFallbackPolicy.fitFields(request.fields, own) ?: return false

        // The work name comes only from the handle, so settle, delete and re-enqueue calls all
        // reach this same entry.
        scheduler.enqueue(
            UploadFallbackPolicy.uniqueWorkName(request.handle),
            request.copy(fields = fields),
        )
        return true
    }

    /**
     * Cancels the [handle]'s fallback work when [result] calls for standing down.
     * Everything else is left armed.
     */
    fun onTransferSettled(handle: String, result: TransferResult) {
        // Only STAND_DOWN cancels the work, and every other disposition keeps the fallback queued.
        if (UploadFallbackPolicy.dispositionAfter(result) == FallbackDisposition.STAND_DOWN) {
            scheduler.cancel(UploadFallbackPolicy.uniqueWorkName(handle))
        }
    }

    /** The take is gone: its queued transfer is cancelled. */
    fun onTakeDeleted(handle: String) {
        scheduler.cancel(UploadFallbackPolicy.uniqueWorkName(handle))
    }

    /** Sign-out cancels every queued transfer. */
    fun onSignOut() {
        scheduler.cancelAll()
    }
}
