package ai.lordatec.app.upload

/**
 * The outcome of one file transfer.
 */
sealed class TransferResult {

    /** The server answered. */
    data class Delivered(val status: Int, val body: String) : TransferResult()

    /** No answer came at all. */
    data class Transport(val message: String?) : TransferResult()

    /** The local file cannot be read. */
    data class FileUnreadable(val message: String?, val causeName: String?) : TransferResult()

    /** The transfer was aborted. */
    data class Aborted(val reason: String) : TransferResult()

    /** Anything else. */
    data class Unexpected(val message: String?, val exceptionName: String) : TransferResult()
}
