package ai.lordatec.app.upload

/**
 * The recording's local audio bytes were missing or unreadable.
 */
class LocalFileUnreadableException(message: String, cause: Throwable? = null) : Exception(message, cause)
