/*
 * Copies the audio samples that come before a cut time into a new MPEG-4 file without re-encoding
 * them, and reads the duration of an audio track. copy takes the first audio track, registers its
 * format with a muxer, and streams samples until the source ends or a sample reaches the cut.
 */
package ai.lordatec.app.recorder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/** Muxer-backed [SampleCopier]: re-wraps the audio samples before [cutUs] into a fresh container, never re-encoding. */
internal object MediaSampleCopier : SampleCopier {
    @Throws(IOException::class)
    override fun copy(src: File, dst: File, cutUs: Long): Long {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        try {
            extractor.setDataSource(src.absolutePath)
            val trackIdx = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: error("no audio track")
            extractor.selectTrack(trackIdx)
            val format = extractor.getTrackFormat(trackIdx)
            muxer = MediaMuxer(dst.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val muxerTrack = muxer.addTrack(format)
            muxer.start()

            // Sized to the format's declared maximum sample size, but never below 64 KiB, because
            // KEY_MAX_INPUT_SIZE may be missing.
            val buffer = ByteBuffer.allocate(
                maxOf(if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0, 1 shl 16),
            )
            val info = MediaCodec.BufferInfo()
            var lastSampleUs = 0L
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                lastSampleUs = extractor.sampleTime
                // The sample at or past cutUs is read but not written, so with cutUs 5_000_000
                // only samples stamped below 5_000_000 µs are kept.
                if (lastSampleUs >= cutUs) break
                info.offset = 0
                info.size = size
                info.presentationTimeUs = lastSampleUs
                // Carries the extractor's sync flag over as the muxer's key-frame flag, so sync
                // samples stay marked.
                info.flags = if ((extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(muxerTrack, buffer, info)
                extractor.advance()
            }
            muxer.stop()
            // Time of the last sample read (the first one at or past the cut, if reached), in ms.
            return lastSampleUs / 1_000L
        } finally {
            // Release failures are swallowed so they cannot replace the body's result or
            // exception.
            runCatching { muxer?.release() }
            runCatching { extractor.release() }
        }
    }

    fun durationMsOf(file: File): Long? = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.absolutePath)
            val formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
            val format = formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: return@runCatching null
            // KEY_DURATION is in microseconds, so dividing by 1_000 gives milliseconds.
            if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1_000L else null
        } finally {
            extractor.release()
        }
    }.getOrNull()

    fun keptMsOf(file: File): Long? = durationMsOf(file)
}
