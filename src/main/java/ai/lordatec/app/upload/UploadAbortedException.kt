package ai.lordatec.app.upload

/** Signals that an in-flight transfer was aborted (see [UploadCancellations]). */
class UploadAbortedException(message: String) : Exception(message)
