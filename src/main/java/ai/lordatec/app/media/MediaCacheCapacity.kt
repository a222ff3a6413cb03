package ai.lordatec.app.media

// Upper bound of the media cache (1 GiB).
const val MEDIA_CACHE_MAX_BYTES: Long = 1024L * 1024L * 1024L

// Below this much cache budget, skip caching entirely.
const val MEDIA_CACHE_MIN_USEFUL_BYTES: Long = 16L * 1024L * 1024L

/**
 * How large the LRU cache may grow, given the bytes the device can spare for it: a tenth of what
 * is spare, never more than [MEDIA_CACHE_MAX_BYTES];
 * 0 means: do not cache at all (stream directly).
 */
fun mediaCacheCapacityBytes(allocatableBytes: Long): Long {
    if (allocatableBytes <= 0) return 0L
    val share = allocatableBytes / 10
    // For example, 50 GiB spare gives 5 GiB, capped to 1 GiB; 100 MiB spare gives 10 MiB, under 16
    // MiB, so 0.
    return if (share < MEDIA_CACHE_MIN_USEFUL_BYTES) 0L else minOf(MEDIA_CACHE_MAX_BYTES, share)
}
