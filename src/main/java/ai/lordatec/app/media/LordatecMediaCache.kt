package ai.lordatec.app.media

import android.content.Context
import android.os.storage.StorageManager
import android.util.Log
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Process-wide LRU cache for the recording player.
 *
 * The size cap is enforced by LRU eviction (least-recently-used resource first).
 *
 * It is a [SimpleCache] over a dedicated app-private directory.
 * Capacity is sized dynamically up to [MEDIA_CACHE_MAX_BYTES], bounded by what the device can spare,
 * and skipped entirely when not even [MEDIA_CACHE_MIN_USEFUL_BYTES] fits.
 */
object LordatecMediaCache {
    /**
     * Volatile because sizeBytes() and capacityBytes() read these without taking the lock.
     */
    @Volatile
    private var cache: SimpleCache? = null

    @Volatile
    private var capacity = -1L

    /** The LRU cache, or `null` when caching is skipped or the cache could not be opened. */
    @Synchronized
    fun get(context: Context): SimpleCache? {
        cache?.let { return it }
        // -1 means not resolved yet, so the storage query runs at most once per process.
        if (capacity < 0) capacity = mediaCacheCapacityBytes(allocatableBytes(context))
        // 0 means no caching, and callers fall back to uncached streaming.
        if (capacity <= 0) return null
        val appContext = context.applicationContext
        val directory = File(appContext.cacheDir, CACHE_DIR_NAME)
        // A failure to open the cache degrades to uncached streaming rather than crashing.
        return runCatching {
            SimpleCache(
                directory,
                LeastRecentlyUsedCacheEvictor(capacity),
                StandaloneDatabaseProvider(appContext),
            )
        }.onFailure {
            // Pinning capacity to 0 makes later calls return null at once instead of retrying the
            // open.
            capacity = 0
            Log.w(TAG, "could not open the media cache; streaming instead", it)
        }.getOrNull()?.also { cache = it }
    }

    /**
     * A factory that falls back to plain uncached loads ([DefaultDataSource]) when the cache is
     * unavailable, so playback never fails because caching could not be set up.
     */
    fun dataSourceFactory(context: Context): DataSource.Factory {
        val upstream = DefaultDataSource.Factory(context.applicationContext)
        val cached = get(context) ?: return upstream
        return CacheDataSource.Factory()
            .setCache(cached)
            .setUpstreamDataSourceFactory(upstream)
    }

    /** Bytes currently held on disk. */
    fun sizeBytes(): Long = cache?.cacheSpace ?: 0L

    /** The resolved capacity: 0 when caching is skipped or not resolved yet. */
    fun capacityBytes(): Long = capacity.coerceAtLeast(0)

    /** Drops everything. */
    @Synchronized
    fun clear(context: Context) {
        get(context)
        // get() above opens the cache when it can, so an openable cache is emptied through its own
        // index.
        val active = cache
        if (active != null) {
            // Works on a copy of the keys; one failed removal is logged and the others still go.
            for (key in active.keys.toList()) {
                runCatching { active.removeResource(key) }
                    .onFailure { Log.w(TAG, "failed to remove cached resource on clear()", it) }
            }
            return
        }
        // No cache is open because caching was skipped or opening failed, so a leftover directory
        // is deleted directly.
        val directory = File(context.applicationContext.cacheDir, CACHE_DIR_NAME)
        if (!directory.exists()) return
        runCatching {
            SimpleCache.delete(directory, StandaloneDatabaseProvider(context.applicationContext))
        }.onFailure { Log.w(TAG, "could not delete residual cache directory", it) }
    }

    /**
     * Drops a single recording from the cache: the key equal to the recording id and every key
     * scoped under `<recordingId>/` ([mediaCacheKey]).
     */
    @Synchronized
    fun evict(context: Context, recordingId: String) {
        get(context)
        val active = cache ?: return
        for (key in active.keys.toList()) {
            // The slash matters: evicting "ab" leaves keys like "abc/x" untouched.
            if (key == recordingId || key.startsWith("$recordingId/")) {
                runCatching { active.removeResource(key) }
                    .onFailure { Log.w(TAG, "failed to remove cached resource on evict()", it) }
            }
        }
    }

    // Bytes the app may allocate on its cache volume right now (free space plus evictable cache),
    // or 0 when the system does not expose it.
    private fun allocatableBytes(context: Context): Long {
        val appContext = context.applicationContext
        // Without a StorageManager the result is 0, which disables caching.
        val storageManager = appContext.getSystemService(Context.STORAGE_SERVICE) as? StorageManager ?: return 0L
        return runCatching {
            storageManager.getAllocatableBytes(storageManager.getUuidForPath(appContext.cacheDir))
        }.onFailure {
            Log.w(TAG, "could not read allocatable storage; caching disabled", it)
        }.getOrDefault(0L)
    }
}

private const val CACHE_DIR_NAME = "lordatec-media"

private const val TAG = "LordatecMediaCache"
