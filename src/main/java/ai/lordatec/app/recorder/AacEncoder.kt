package ai.lordatec.app.recorder

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Streams little-endian 16-bit mono PCM into a complete `.m4a` (AAC-LC in an
 * ISO-BMFF `mp4` container) at 16 kHz / 64 kbps.
 *
 * If the codec cannot be brought up with that format, construction fails with
 * an [IOException]; there is no fallback format here.
 *
 * An `.m4a` with `mdat` but no `moov` is unreadable, and the `moov` is only
 * written once [finish] stops the muxer; [hasMoovBox] tells the two apart on disk.
 */
class AacEncoder @Throws(IOException::class) constructor(
    outputPath: String,
) {
    private val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

    // Any failure bringing the codec up releases the muxer before it is
    // reported, so a failed construction leaks nothing.
    @Suppress("TooGenericExceptionCaught")
    private val codec: MediaCodec =
        try {
            MediaCodec.createEncoderByType(AAC_MIME_TYPE).also { created ->
                val format =
                    MediaFormat.createAudioFormat(AAC_MIME_TYPE, SAMPLE_RATE_HZ, CHANNEL_COUNT).apply {
                        setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE_BPS)
                        setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE_LC)
                        // encode() copies each span into one input buffer, and ByteBuffer.put()
                        // throws BufferOverflowException past its capacity. 16,384 bytes is 8,192
                        // mono 16-bit frames, 512 ms at 16 kHz.
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
                    }
                created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                created.start()
            }
        } catch (e: Exception) {
            // runCatching so a failing release cannot replace the original cause carried by the
            // IOException.
            runCatching { muxer.release() }
            throw IOException("AAC encoder unavailable", e)
        }

    private val bufferInfo = MediaCodec.BufferInfo()
    private var trackIndex = -1
    private var muxing = false
    private var finished = false

    /** Whether [finish] wrote samples and stopped the muxer cleanly. */
    private var playable = false

    /** Whether any encoded sample was actually muxed. */
    var wroteSamples = false
        private set

    /**
     * Feed one PCM buffer; whatever encoded output is ready is written right
     * away.
     *
     * Returns whether the PCM was queued into the ENCODER — never whether it
     * reached the file.
     */
    fun encode(
        pcm: ByteArray,
        length: Int,
        presentationTimeUs: Long,
    ): Boolean {
        check(!finished) { "encode() after finish()" }
        // An empty span is accepted without taking an input buffer.
        if (length <= 0) return true
        val inputIndex = dequeueInput() ?: return false
        val inputBuffer =
            codec.getInputBuffer(inputIndex) ?: run {
                // The empty buffer stays owned by the codec unless we hand it back.
                runCatching { codec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0) }
                return false
            }
        // Resets position and limit so the copy always starts at 0, whatever the buffer held
        // before.
        inputBuffer.clear()
        inputBuffer.put(pcm, 0, length)
        codec.queueInputBuffer(inputIndex, 0, length, presentationTimeUs, 0)
        // Non-blocking drain (timeout 0) after every queue keeps output buffers from backing up.
        drain(endOfStream = false)
        return true
    }

    /** Signal end of stream, write out everything pending, and close the muxer. */
    fun finish(): Boolean {
        // A repeated call returns the first outcome and never touches the released codec or muxer.
        if (finished) return playable
        // Set before any work, so encode() fails its check from here on even if the steps below
        // fail.
        finished = true
        // runCatching, not try/finally: an exception thrown by one release must
        // not skip the next.
        @Suppress("TooGenericExceptionCaught")
        try {
            // If no input buffer frees up, EOS is never queued and drain() stops only after its
            // empty-poll bound.
            signalEndOfStream()
            drain(endOfStream = true)
        } catch (_: Exception) {
            // A wedged codec must not stop the release below.
        }
        runCatching { codec.stop() }
        runCatching { codec.release() }
        // A muxer that never started makes the file unplayable; it is still released.
        val muxerClean = if (muxing) runCatching { muxer.stop() }.isSuccess else false
        runCatching { muxer.release() }
        // A muxer that stopped with no samples still counts as unplayable.
        playable = wroteSamples && muxerClean
        return playable
    }

    private fun signalEndOfStream() {
        val inputIndex = dequeueInput() ?: return
        // EOS travels on a zero-length buffer, so its timestamp carries no audio.
        codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private fun dequeueInput(): Int? {
        // Worst case about 5 × 10 ms of waiting, plus the drains between, before encode() reports
        // false.
        repeat(INPUT_DEQUEUE_ATTEMPTS) {
            val index = codec.dequeueInputBuffer(INPUT_DEQUEUE_TIMEOUT_US)
            if (index >= 0) return index
            // No free input buffer: the encoder is behind. Drain instead of
            // blocking the capture thread.
            drain(endOfStream = false)
        }
        return null
    }

    private fun drain(endOfStream: Boolean) {
        // Mid-stream polls never wait; at EOS each poll waits up to 10 ms, so 100 empty polls
        // bound the wait near 1 s.
        val timeoutUs = if (endOfStream) DRAIN_EOS_TIMEOUT_US else 0L
        var emptyPolls = 0
        while (true) {
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
            when {
                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // EOS can take a moment to surface; bound the wait so a stuck
                    // codec cannot hang the caller.
                    if (!endOfStream || ++emptyPolls >= DRAIN_EOS_SPINS) return
                }

                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // Arrives once before the first sample; a second one would
                    // addTrack() after start().
                    check(!muxing) { "encoder changed output format after muxing began" }
                    // The codec's output format carries csd-0, which is why config buffers are
                    // skipped later.
                    trackIndex = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxing = true
                }

                // Stops at the EOS sample; anything after it is not read.
                outputIndex >= 0 -> if (!takeOutputSample(outputIndex)) return

                else -> return
            }
        }
    }

    /**
     * Writes one dequeued sample. Returns whether draining may continue — false
     * only at end of stream.
     */
    private fun takeOutputSample(outputIndex: Int): Boolean {
        val outputBuffer = codec.getOutputBuffer(outputIndex)
        // BUFFER_FLAG_CODEC_CONFIG marks codec-specific data, which the muxer
        // already has from the output format (csd-0); it is not a sample.
        val carriesAudio =
            bufferInfo.size > 0 &&
                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
        // Output dequeued before the muxer started is released without being written.
        if (outputBuffer != null && muxing && carriesAudio) {
            // The buffer is windowed to exactly this sample before handing it to the muxer.
            outputBuffer.position(bufferInfo.offset)
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
            muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo)
            wroteSamples = true
        }
        // Released in every case; a held output buffer is lost to the codec.
        codec.releaseOutputBuffer(outputIndex, false)
        return (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
    }

    companion object {
        private const val INPUT_DEQUEUE_TIMEOUT_US = 10_000L
        private const val INPUT_DEQUEUE_ATTEMPTS = 5
        private const val DRAIN_EOS_TIMEOUT_US = 10_000L
        private const val DRAIN_EOS_SPINS = 100
        private const val BOX_HEADER_BYTES = 8
        private const val MOOV_BOX_TYPE = "moov"
        private const val MVHD_BOX_TYPE = "mvhd"

        /**
         * Whether the `.m4a` on disk has a top-level `moov` box. `moov` carries
         * the sample table, so its presence is what makes the take playable —
         * and it is written only once [finish] stops the muxer. Unreadable files
         * are `false`, never a crash.
         */
        fun hasMoovBox(file: File): Boolean =
            runCatching {
                // A truncated header makes readFully throw EOFException, which runCatching turns
                // into false.
                RandomAccessFile(file, "r").use { input ->
                    findTopLevelBox(input, end = input.length(), type = MOOV_BOX_TYPE) != null
                }
            }.getOrDefault(false)

        /**
         * The duration `mvhd` declares, in seconds, rounded to the nearest one.
         * Null when the file cannot be read or declares no usable duration.
         */
        fun finalizedDurationSeconds(file: File): Int? =
            runCatching {
                RandomAccessFile(file, "r").use { input ->
                    val movie = findTopLevelBox(input, end = input.length(), type = MOOV_BOX_TYPE) ?: return@use null
                    val moovBody = movie.first + BOX_HEADER_BYTES
                    // The search for mvhd is bounded by the end of moov, so a later box of that
                    // type is never picked up.
                    val header =
                        findTopLevelBox(input, end = movie.first + movie.second, type = MVHD_BOX_TYPE, startOffset = moovBody)
                            ?: return@use null
                    parseMvhdDurationSeconds(input, header.first, header.second)
                }
            }.getOrNull()

        /**
         * Walks the ISO-BMFF box headers between [startOffset] and [end] and
         * returns the first whose fourcc is [type] as `(offset, totalSize)`.
         *
         * A 64-bit `largesize` is honoured, a size of 0 runs to [end], and a
         * size smaller than a box header returns null.
         */
        private fun findTopLevelBox(
            file: RandomAccessFile,
            end: Long,
            type: String,
            startOffset: Long = 0L,
        ): Pair<Long, Long>? {
            val header = ByteArray(BOX_HEADER_BYTES)
            var offset = startOffset
            // Only a whole 8-byte header inside [end] is read.
            while (offset + BOX_HEADER_BYTES <= end) {
                file.seek(offset)
                file.readFully(header)
                // Unsigned 32-bit value in a Long, so sizes above 2^31 stay positive.
                var size = beUInt32(header)
                val boxType = String(header, 4, 4, Charsets.US_ASCII)
                if (size == 1L) {
                    // A largesize box needs 16 header bytes: size, type and the 64-bit size.
                    if (offset + BOX_HEADER_BYTES * 2 > end) return null
                    val extended = ByteArray(Long.SIZE_BYTES)
                    file.seek(offset + BOX_HEADER_BYTES)
                    file.readFully(extended)
                    // A largesize with its top bit set becomes a negative Long and is rejected
                    // below.
                    size = beUInt64(extended)
                } else if (size == 0L) {
                    // A box that runs to the end of the file.
                    size = end - offset
                }
                // Also guarantees each step moves forward by at least 8 bytes, so the walk always
                // ends.
                if (size < BOX_HEADER_BYTES) return null
                if (boxType == type) return offset to size
                offset += size
            }
            return null
        }

        /**
         * Rounds a duration expressed in 1/timescale units to whole seconds.
         * A timescale that is not positive comes back null.
         */
        private fun secondsFromScaledDuration(
            duration: Long,
            timescale: Long,
        ): Int? {
            if (timescale <= 0) return null
            // Rounds half up via milliseconds: duration 40,000 at timescale 16,000 is 2,500 ms,
            // and (2,500 + 500) / 1,000 gives 3 s.
            val roundedSeconds = (duration * 1_000L / timescale + 500L) / 1_000L
            return roundedSeconds.toInt()
        }

        private fun parseMvhdDurationSeconds(
            file: RandomAccessFile,
            offset: Long,
            size: Long,
        ): Int? {
            val end = offset + size
            var cursor = offset + BOX_HEADER_BYTES
            // The version byte follows the 8-byte box header; 4 is added to skip version and
            // 24-bit flags.
            if (cursor + 1 > end) return null
            file.seek(cursor)
            val version = file.readUnsignedByte()
            cursor += 4
            return when (version) {
                1 -> {
                    // Version 1 has 8-byte creation and modification times (16), then a 4-byte
                    // timescale and 8-byte duration: 28 bytes.
                    if (cursor + 28 > end) return null
                    cursor += 16
                    file.seek(cursor)
                    val timescaleBytes = ByteArray(Int.SIZE_BYTES)
                    file.readFully(timescaleBytes)
                    val durationBytes = ByteArray(Long.SIZE_BYTES)
                    file.readFully(durationBytes)
                    secondsFromScaledDuration(beUInt64(durationBytes), beUInt32(timescaleBytes))
                }

                0 -> {
                    // Version 0 has 4-byte creation and modification times (8), then a 4-byte
                    // timescale and 4-byte duration: 16 bytes.
                    if (cursor + 16 > end) return null
                    cursor += 8
                    file.seek(cursor)
                    val timescaleBytes = ByteArray(Int.SIZE_BYTES)
                    file.readFully(timescaleBytes)
                    val durationBytes = ByteArray(Int.SIZE_BYTES)
                    file.readFully(durationBytes)
                    secondsFromScaledDuration(beUInt32(durationBytes), beUInt32(timescaleBytes))
                }

                else -> {
                    // Any other mvhd version has an unknown layout, so no duration is reported.
                    null
                }
            }
        }

        /**
         * Masking with 0xFF keeps a negative byte from sign-extending into the upper bits.
         */
        private fun beUInt32(bytes: ByteArray): Long =
            ((bytes[0].toLong() and 0xFF) shl 24) or
                ((bytes[1].toLong() and 0xFF) shl 16) or
                ((bytes[2].toLong() and 0xFF) shl 8) or
                (bytes[3].toLong() and 0xFF)

        /**
         * Folds 8 bytes big-endian; a first byte of 0x80 or above yields a negative Long.
         */
        private fun beUInt64(bytes: ByteArray): Long =
            bytes.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xFF) }
    }
}
