package ai.lordatec.app.upload

/**
 * A native-fallback request parked in WorkManager's queue.
 */
data class UploadFallbackRequest(
    val handle: String,
    val url: String,
    val fileField: String,
    val fileName: String,
    val mimeType: String,
    /** The form fields as a string map. */
    val fields: Map<String, String>,
    /** The resolved request headers. */
    val headers: Map<String, String>,
    /** The signed-in owning user id at capture time. */
    val ownerId: String,
    /** The check the worker re-verifies the owner against before firing. */
    val ownerCheckUrl: String,
    val attachmentHandle: String? = null,
    val attachmentFileName: String? = null,
    val attachmentMimeType: String? = null,
)
