package ai.lordatec.app.upload

/** The native->JS upload progress event name. */
const val NATIVE_UPLOAD_PROGRESS_EVENT = "uploadProgress"

/** Minimum spacing between two progress emissions. */
const val UPLOAD_PROGRESS_INTERVAL_MS: Long = 500

/**
 * Builds one upload handle's reporter, called as `(transferred, total)`.
 * [UploadProgressBus.report] carries the handle through.
 */
fun progressReporterFor(handle: String): (transferred: Long, total: Long) -> Unit =
    { transferred, total -> UploadProgressBus.report(handle, transferred, total) }
