/*
 * Exception thrown when a trim, undo or repair cannot finish on disk or gets bad args.
 */
package ai.lordatec.app.recorder

/**
 * The cause keeps the underlying exception, such as a failed sample copy.
 */
class TakeTrimError(message: String, cause: Throwable? = null) : Exception(message, cause)
