package ai.lordatec.app.recorder

import android.media.MediaCodecInfo

/** 16 kHz mono 16-bit PCM. */
const val SAMPLE_RATE_HZ = 16_000
const val CHANNEL_COUNT = 1
const val BYTES_PER_SAMPLE = 2
/**
 * 2 bytes per frame: one channel of 16-bit samples.
 */
const val BYTES_PER_FRAME = CHANNEL_COUNT * BYTES_PER_SAMPLE

/** Rounds a byte count DOWN to a whole frame; a count that is not positive gives 0. */
fun alignToFrame(byteCount: Int): Int {
    if (byteCount <= 0) return 0
    // With 2-byte frames an odd count drops its last byte: 5 becomes 4.
    return byteCount - byteCount % BYTES_PER_FRAME
}

/** AAC-LC mono at 64 kbps. */
const val AAC_MIME_TYPE = "audio/mp4a-latm"
const val BIT_RATE_BPS = 64_000

// As KEY_AAC_PROFILE expects it.
const val AAC_PROFILE_LC = MediaCodecInfo.CodecProfileLevel.AACObjectLC

const val OUTPUT_EXTENSION = "m4a"
const val OUTPUT_MIME_TYPE = "audio/mp4"

const val FULL_TAKE_SUFFIX = ".full.$OUTPUT_EXTENSION"
