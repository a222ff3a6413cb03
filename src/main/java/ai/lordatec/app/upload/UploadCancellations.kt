package ai.lordatec.app.upload

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe record of cancellation requests for uploads, keyed by upload handle.
 */
object UploadCancellations {

    /**
     * A concurrent key set lets request, check and clear run on different threads without locking.
     */
    private val requested = ConcurrentHashMap.newKeySet<String>()

    fun request(handle: String) {
        requested.add(handle)
    }

    fun isRequested(handle: String): Boolean = requested.contains(handle)

    /**
     * A handle stays requested until it is cleared here, so a later transfer that reuses it would
     * still see it as cancelled.
     */
    fun clear(handle: String) {
        requested.remove(handle)
    }
}
