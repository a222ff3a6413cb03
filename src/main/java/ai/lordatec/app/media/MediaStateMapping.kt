package ai.lordatec.app.media

import ai.lordatec.app.recorder.RecorderState
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.DefaultExtractorsFactory

private val ORIGINAL_AUDIO_NAME = Regex("audio\\.[A-Za-z0-9]+")

fun mediaStatusFor(
    playbackState: Int,
    playWhenReady: Boolean,
    hasSource: Boolean,
    hasPlayed: Boolean,
    hasLoaded: Boolean,
    failed: Boolean,
): MediaStatus = when {
    // A failure wins over every player state, even with a source still loaded.
    failed -> MediaStatus.FAILED
    // Nothing loaded yet, or a track was cleared.
    !hasSource || playbackState == Player.STATE_IDLE -> MediaStatus.IDLE
    // Buffering is "loading" only before the source has loaded; rebuffering after that keeps the
    // play/pause state.
    playbackState == Player.STATE_BUFFERING && !hasLoaded -> MediaStatus.LOADING
    playbackState == Player.STATE_ENDED -> MediaStatus.ENDED
    // Otherwise the player is loaded: playing (intent true), paused (intent false after playing),
    // or ready; `hasPlayed` keeps a freshly loaded but never-started recording at "ready".
    playWhenReady -> MediaStatus.PLAYING
    // After a pause, playWhenReady is false and hasPlayed is true, giving PAUSED; a fresh load
    // stays READY.
    hasPlayed -> MediaStatus.PAUSED
    else -> MediaStatus.READY
}

/**
 * The Media3 [MediaItem] for a playable rendition: the recording id as media id, the
 * [mediaCacheKey] as cache key and the title as metadata.
 */
fun buildMediaItem(recordingId: String, url: String, title: String): MediaItem = MediaItem.Builder()
    .setUri(url)
    .setMediaId(recordingId)
    .setCustomCacheKey(mediaCacheKey(recordingId, url))
    .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
    .build()

/**
 * The cache/queue identity for a rendition: the raw [recordingId] for the original `audio.<ext>`
 * asset and `<recordingId>/<rendition>` for any other last path segment, so a second rendition of
 * the same recording never poisons the original's cache entry.
 */
fun mediaCacheKey(recordingId: String, url: String): String {
    // For example, ".../r/rend-64.m4a?sig=1#t" gives the segment "rend-64.m4a", so the key is
    // "<id>/rend-64.m4a".
    val segment = url.substringBefore('#').substringBefore('?').substringAfterLast('/')
    // The whole segment must match: "audio.webm" gives the bare id, while "audio.m4a.part" gets a
    // scoped key.
    return if (ORIGINAL_AUDIO_NAME.matches(segment)) recordingId else "$recordingId/$segment"
}

/** Extractors for playback, with constant-bitrate seeking enabled. */
@OptIn(UnstableApi::class)
fun playbackExtractors(): DefaultExtractorsFactory = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)

/**
 * Coerces a JS number into a non-negative millisecond position, or `null` when the input is not a
 * usable seek target (NaN / infinite / non-number). [Long.coerceAtLeast] already clamps negatives.
 */
fun seekPositionMs(raw: Any?): Long? {
    val number = raw as? Number ?: return null
    // NaN and infinities are rejected here because Math.round would turn NaN into 0.
    if (!number.toDouble().isFinite()) return null
    // For example, 1234.6 becomes 1235 and -50 becomes 0.
    return Math.round(number.toDouble()).coerceAtLeast(0L)
}

/**
 * Whether the recorder holds the microphone (recording wins). Only REQUESTING / RECORDING / PAUSED
 * own the input; every other state admits playback.
 */
fun recorderHoldsMicrophone(state: RecorderState): Boolean = when (state) {
    RecorderState.REQUESTING, RecorderState.RECORDING, RecorderState.PAUSED -> true
    else -> false
}
