package ai.lordatec.app.upload

import android.util.Log

/**
 * Process-wide routing seam between the active native upload and its progress
 * listener. A single volatile slot holds the listener so writes are visible
 * across threads.
 */
object UploadProgressBus {

    /** The active upload's emit function, or null when no progress target is wired. */
    @Volatile
    var listener: ((handle: String, sent: Long, total: Long) -> Unit)? = null

    /**
     * Clear the listener IFF it is still the one the caller started with, so a late
     * cleanup from an earlier upload cannot tear down a later one's listener.
     */
    fun clearIf(mine: (handle: String, sent: Long, total: Long) -> Unit) {
        if (listener === mine) listener = null
    }

    /**
     * Route one progress frame to the active listener. A failing listener is
     * caught and only its exception class name is logged.
     */
    fun report(handle: String, sent: Long, total: Long) {
        // Exceptions from the listener stop here, so the upload that reports progress is not
        // interrupted by them.
        try {
            // The slot is read once, so a concurrent clear cannot null it between the check and
            // the call.
            listener?.invoke(handle, sent, total)
        } catch (t: Exception) {
            // Log the class name only — never the message.
            runCatching {
                Log.w("LordatecUploadProgress", "progress listener failed: ${t.javaClass.simpleName}")
            }
        }
    }
}
