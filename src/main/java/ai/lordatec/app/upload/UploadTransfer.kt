package ai.lordatec.app.upload

import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Performs the multipart POST of a take file (and an optional attachment)
 * to [url].
 *
 * The file is streamed straight from disk into the socket output stream —
 * the recording is never loaded whole. Transfer encoding is fixed-length
 * rather than chunked, because the multipart body length is known ahead of
 * the copy.
 *
 * Redirects are not followed.
 */
class UploadTransfer(
    private val url: String,
    private val fileField: String,
    private val fileName: String,
    private val mimeType: String,
    private val fields: LinkedHashMap<String, String>,
    private val headers: LinkedHashMap<String, String>,
    /**
     * Multipart attachment metadata. When `execute` is called with a
     * non-null second file, this transfer emits a second `attachment`
     * FilePart. When null, the attachment file's own name and
     * `application/octet-stream` are used.
     */
    private val attachmentFileName: String? = null,
    private val attachmentMimeType: String? = null,
    /**
     * Returns the cookie for the upload URL; by default read from the
     * WebView `CookieManager`. Forwarded only when present and non-blank.
     */
    private val cookieFor: (String) -> String? = { CookieManager.getInstance().getCookie(it) },
    /**
     * Withdrawal check. Polled before the request opens, before every
     * buffer inside [streamTake] and by the stall watchdog; when it flips
     * true the transfer ends with [TransferResult.Aborted]. It has to be
     * cheap and thread-safe. Default `{ false }` means no withdrawal.
     */
    private val abort: () -> Boolean = { false },
    /**
     * Upload progress: called with the running out-stream byte count and
     * the total body length, throttled by [ProgressThrottle]. Runs on the
     * upload thread. Default is a no-op.
     */
    private val onProgress: (bytes: Long, total: Long) -> Unit = { _, _ -> },
) {
    /**
     * Performs the upload synchronously — call from a worker thread.
     * @param file            the media file (always present).
     * @param attachmentFile  the auxiliary file sent after the main file;
     *   null in the single-file case.
     */
    fun execute(
        file: File,
        attachmentFile: File? = null,
    ): TransferResult {
        // Pre-flight: the caller may have withdrawn before the connection opens.
        if (abort()) {
            return TransferResult.Aborted("withdrawn before the request opened")
        }
        val fileLength = file.length()
        // When there is no attachment this is 0 and it is never used.
        val attachmentLength = attachmentFile?.length() ?: 0L
        // A fresh random boundary is used for each request, so it is unlikely to occur inside the
        // file bytes.
        val boundary = "----lordatec-" + UUID.randomUUID().toString()
        // The parts and `filesInOrder` must agree on count and order:
        // `MultipartBody.writeTo` asks for each part's bytes in turn.
        val fileParts = buildList {
            // The part length comes from `file.length()` before any byte is sent. `streamTake`
            // later enforces it.
            add(MultipartBody.FilePart(fileField, fileName, mimeType, fileLength))
            if (attachmentFile != null) {
                val name = attachmentFileName ?: attachmentFile.name
                val mime = attachmentMimeType ?: "application/octet-stream"
                add(
                    MultipartBody.FilePart(
                        ATTACHMENT_FIELD,
                        name,
                        mime,
                        attachmentLength,
                    ),
                )
            }
        }
        val filesInOrder = buildList {
            add(file)
            if (attachmentFile != null) add(attachmentFile)
        }
        val body = MultipartBody(boundary, fields, fileParts)

        // The [StallWatchdogRunner] thread disconnects the connection when
        // the byte counter stops advancing for [UPLOAD_STALL_TIMEOUT_MS] or
        // when [abort] flips; the in-flight write then throws an IOException.
        val connectionRef = arrayOfNulls<HttpURLConnection>(1)
        // Array holders let the lambdas, the catch blocks and the finally block see values
        // assigned inside `try`. On the early return above they stay null.
        val watchdogRef = arrayOfNulls<StallWatchdogRunner>(1)
        // Set by the watchdog when it disconnected because of [abort], so the
        // IOException handler can tell a withdrawal from a network failure.
        val abortObserved = AtomicBoolean(false)
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                doInput = true
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // A fixed streaming length sends a `Content-Length` header
                // instead of `Transfer-Encoding: chunked`.
                setFixedLengthStreamingMode(body.contentLength())
                // A 3xx is returned as `Delivered` with that status. It is never followed to
                // another host.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                for ((name, value) in headers) {
                    setRequestProperty(name, value)
                }
                // HttpURLConnection doesn't share WebView's CookieManager, so
                // the cookie is read here. No cookie means no Cookie header:
                // an empty one is never sent.
                cookieFor(this@UploadTransfer.url)?.takeIf { it.isNotBlank() }?.let {
                    setRequestProperty("Cookie", it)
                }
            }
            // The connection is stored before the watchdog exists, so its `disconnect` lambda and
            // the `finally` block can always reach it.
            connectionRef[0] = conn
            val counter = AtomicLong(0L)
            // Throttled send-side progress, driven by the CountingOutputStream's
            // running byte count, so the figure is bytes handed to the socket.
            val totalBytes = body.contentLength()
            val progressThrottle = ProgressThrottle(UPLOAD_PROGRESS_INTERVAL_MS)
            // The watchdog thread starts as soon as this is constructed, before
            // `conn.outputStream` opens the connection.
            watchdogRef[0] = StallWatchdogRunner(
                disconnect = {
                    connectionRef[0]?.disconnect()
                },
                bytesWritten = counter,
                timeoutMs = UPLOAD_STALL_TIMEOUT_MS,
                abort = abort,
                abortObserved = abortObserved,
            )
            // Each call of the part callback takes the next file, so the nth part is filled from
            // `filesInOrder[n]`. Both lists are built in the same order above.
            var filesCursor = 0
            conn.outputStream.use { raw ->
                val out = CountingOutputStream(raw, counter) { count ->
                    if (progressThrottle.shouldEmit(
                            count,
                            totalBytes,
                            SystemClock.elapsedRealtime(),
                        )
                    ) {
                        // This runs on the upload thread inside `write`, so slow work here slows
                        // the transfer.
                        onProgress(count, totalBytes)
                    }
                }
                // `streamTake` throws `UploadAbortedException` when `abort`
                // flips mid-transfer.
                body.writeTo(out) { part, sink ->
                    streamTake(filesInOrder[filesCursor++], part.length, sink, abort)
                }
            }
            // Stop the watchdog once the body is written, so it cannot
            // disconnect while the response is being read.
            watchdogRef[0]?.stop()
            val status = conn.responseCode
            val responseBody = readBody(conn)
            TransferResult.Delivered(status, responseBody)
        } catch (e: UploadAbortedException) {
            Log.i(TAG, "upload aborted: ${e.message}")
            TransferResult.Aborted(e.message ?: "withdrawn")
        } catch (e: LocalFileUnreadableException) {
            val cause = e.cause
            Log.w(
                TAG,
                "upload rejected: file_unreadable (" +
                    "${e.message}, cause=${cause?.javaClass?.simpleName})",
            )
            TransferResult.FileUnreadable(e.message, cause?.javaClass?.simpleName)
        } catch (e: IOException) {
            // The watchdog calls `connection.disconnect()` from another thread;
            // the in-flight write then fails with a plain IOException. When
            // that disconnect came from the abort check, this is a withdrawal,
            // not a network failure.
            if (abortObserved.get()) {
                Log.i(
                    TAG,
                    "upload aborted: disconnected mid-write by the abort check",
                )
                TransferResult.Aborted("withdrawn mid-write")
            } else {
                // The server may have answered and closed the stream before
                // the body finished. Read the status only from this upload's
                // own connection, so it can only reflect this request.
                val status = runCatching { connectionRef[0]?.responseCode }
                    .getOrNull()
                    ?.takeIf { it > 0 }
                try {
                    if (status != null) {
                        Log.w(
                            TAG,
                            "IOException with a status recovered: " +
                                "status=$status (${e.javaClass.simpleName})",
                        )

                        // `status` is non-null only if `connectionRef[0]` was non-null when it was
                        // read, so this cannot throw.
                        TransferResult.Delivered(status, readBody(requireNotNull(connectionRef[0])))
                    } else {
                        Log.w(
                            TAG,
                            "IOException with no status recovered: " +
                                e.javaClass.simpleName,
                        )
                        TransferResult.Transport(e.message)
                    }
                } catch (e2: Exception) {
                    Log.w(
                        TAG,
                        "status recovery itself failed: " +
                            e2.javaClass.simpleName,
                    )
                    TransferResult.Transport(e.message)
                }
            }
        } catch (e: Exception) {
            // Any other failure ends as an Unexpected result instead of
            // escaping to the caller.
            Log.w(
                TAG,
                "upload failed unexpectedly: " +
                    "${e.javaClass.simpleName}: ${e.message}",
            )
            TransferResult.Unexpected(e.message, e.javaClass.simpleName)
        } finally {
            // `stop()` is idempotent, so calling it again after the normal path is harmless. This
            // also covers every exception path.
            watchdogRef[0]?.stop()
            // This also runs after a successful response has been read, so the connection is never
            // left open.
            connectionRef[0]?.disconnect()
        }
    }

    /** Counts bytes written and reports the running count to [onAdvance];
     * failures inside the callback are swallowed. */
    private class CountingOutputStream(
        private val delegate: OutputStream,
        private val counter: AtomicLong,
        private val onAdvance: (Long) -> Unit = {},
    ) : OutputStream() {
        override fun write(b: Int) {
            delegate.write(b)
            // The counter advances only after the delegate write returns, so a write that throws
            // is not counted.
            val n = counter.incrementAndGet()
            // A failing progress callback cannot fail the upload. The count has already advanced.
            runCatching { onAdvance(n) }
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            delegate.write(b, off, len)
            val n = counter.addAndGet(len.toLong())
            runCatching { onAdvance(n) }
        }

        override fun flush() {
            delegate.flush()
        }

        override fun close() {
            delegate.close()
        }
    }

    /**
     * Background thread that polls every [pollIntervalMs]: it calls
     * [disconnect] when [abort] flips (and sets [abortObserved]) or when
     * [bytesWritten] has not advanced for [timeoutMs].
     */
    private class StallWatchdogRunner(
        private val disconnect: () -> Unit,
        bytesWritten: AtomicLong,
        timeoutMs: Long,
        private val abort: () -> Boolean = { false },
        private val abortObserved: AtomicBoolean = AtomicBoolean(false),
        pollIntervalMs: Long = UPLOAD_STALL_POLL_MS,
    ) {
        private val stopped = AtomicBoolean(false)

        private val thread: Thread = Thread {
            val watchdog = UploadStallWatchdog(timeoutMs, SystemClock.elapsedRealtime())
            while (!stopped.get()) {
                try {
                    Thread.sleep(pollIntervalMs)
                } catch (e: InterruptedException) {
                    // Only `stop()` interrupts this thread, after it has already set `stopped`, so
                    // the thread just exits.
                    return@Thread
                }
                // This catches a `stop()` that landed just as the sleep ended.
                if (stopped.get()) break
                try {
                    if (abort()) {
                        // The compare-and-set lets only one of `stop()` and this thread win. If
                        // `stop()` already ran, there is no disconnect, and control falls through
                        // to the break.
                        if (stopped.compareAndSet(false, true)) {
                            // The flag is set before `disconnect()`, so by the time the write
                            // fails on the upload thread, the IOException handler already reads
                            // true and reports a withdrawal instead of a network failure.
                            abortObserved.set(true)
                            Log.i(TAG, "upload aborted: caller withdrew, disconnecting")
                            disconnect()
                            return@Thread
                        }
                    } else {
                        // A false result keeps polling. Only a true result leads to a disconnect.
                        if (!watchdog.poll(bytesWritten.get(), SystemClock.elapsedRealtime())) {
                            continue
                        }
                        if (stopped.compareAndSet(false, true)) {
                            Log.w(TAG, "upload stalled: no progress for ${timeoutMs}ms, disconnecting")
                            disconnect()
                            return@Thread
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "stall watchdog failed: ${e.javaClass.simpleName}: ${e.message}")
                }
                // Every path that reaches here ends the thread: a lost race with `stop()`, or an
                // exception from `abort` or the watchdog. Only a false `poll` result loops again.
                break
            }
        }.apply {
            // As a daemon, the thread cannot keep the process alive if the upload thread is
            // abandoned.
            isDaemon = true
            name = "LordatecUploadStallWatchdog"
            start()
        }

        fun stop() {
            if (stopped.compareAndSet(false, true)) {
                thread.interrupt()
            }
        }
    }

    companion object {
        /** Multipart field name for the attachment part. */
        const val ATTACHMENT_FIELD: String = "attachment"

        private const val TAG: String = "LordatecUpload"
        private const val CONNECT_TIMEOUT_MS: Int = 30_000
        private const val READ_TIMEOUT_MS: Int = 120_000

        /** Read timeout for the session probe. */
        private const val PROBE_READ_TIMEOUT_MS: Int = 30_000

        /** Cap on the response body kept in memory. */
        private const val MAX_RESPONSE_BODY_BYTES: Int = 64 * 1024

        /**
         * Buffer size for streaming take files onto the upload out-stream
         * and for reading responses; also the granularity of the
         * mid-transfer abort check.
         */
        const val STREAM_BUFFER_BYTES: Int = 8 * 1024

        /**
         * How long [StallWatchdogRunner] waits without the byte counter
         * growing before it calls `connection.disconnect()`. Equal to the
         * upload read timeout.
         */
        const val UPLOAD_STALL_TIMEOUT_MS: Long = 120_000L

        /** Poll interval of [StallWatchdogRunner]. */
        const val UPLOAD_STALL_POLL_MS: Long = 5_000L

        /**
         * Reads the response body (or the error body) up to a cap of
         * [MAX_RESPONSE_BODY_BYTES]. Anything past the cap is dropped; on a
         * read failure, whatever was read so far is returned.
         */
        private fun readBody(connection: HttpURLConnection): String {
            val stream = (
                try {
                    connection.inputStream
                } catch (e: IOException) {
                    // `inputStream` throws for an error status such as 4xx or 5xx, and the body is
                    // then on `errorStream`. That stream may be null, which gives an empty string.
                    connection.errorStream
                }
                ) ?: return ""
            val buffer = ByteArrayOutputStream()
            return try {
                stream.use { input ->
                    val chunk = ByteArray(STREAM_BUFFER_BYTES)
                    var total = 0
                    while (total < MAX_RESPONSE_BODY_BYTES) {
                        val count = input.read(chunk)
                        if (count == -1) break
                        // This trims the last chunk to the cap. For example, with 61,440 bytes
                        // kept and 8,192 read, only 4,096 are written, `total` reaches 65,536 and
                        // the loop ends.
                        val allow = minOf(count, MAX_RESPONSE_BODY_BYTES - total)
                        buffer.write(chunk, 0, allow)
                        total += allow
                    }
                }
                // Decoding as UTF-8 replaces malformed bytes, such as a multi-byte character cut
                // off by the cap, instead of throwing.
                buffer.toString(Charsets.UTF_8.name())
            } catch (_: IOException) {
                // On a mid-read failure, the bytes read so far are still returned.
                buffer.toString(Charsets.UTF_8.name())
            }
        }

        /** Streams the take file into the socket output, a buffer at a time
         * ([STREAM_BUFFER_BYTES]), checking [abort] before the first byte and
         * before every buffer so a withdrawal throws [UploadAbortedException].
         * Disk failures and a length that differs from [declaredLength]
         * throw [LocalFileUnreadableException]. Writes only raw bytes.
         */
        fun streamTake(
            file: File,
            declaredLength: Long,
            out: OutputStream,
            abort: () -> Boolean = { false },
        ) {
            // This check runs before the file is opened, so a withdrawal never touches the disk.
            if (abort()) {
                throw UploadAbortedException("withdrawn before the first byte")
            }
            val input = try {
                FileInputStream(file)
            } catch (e: IOException) {
                throw LocalFileUnreadableException("could not open take file", e)
            }
            input.use {
                val chunk = ByteArray(STREAM_BUFFER_BYTES)
                var streamed = 0L
                while (true) {
                    // The check runs before each read, so a withdrawal takes effect within one 8
                    // KiB buffer.
                    if (abort()) {
                        throw UploadAbortedException(
                            "withdrawn after $streamed bytes",
                        )
                    }
                    val count = try {
                        it.read(chunk)
                    } catch (e: IOException) {
                        throw LocalFileUnreadableException("could not read take file", e)
                    }
                    if (count == -1) break
                    out.write(chunk, 0, count)
                    streamed += count
                }
                // The Content-Length was fixed from `file.length()` before the copy. A file that
                // grew or shrank since then would not match the declared body, so it is reported
                // as unreadable rather than sent.
                if (streamed != declaredLength) {
                    throw LocalFileUnreadableException(
                        "take file length changed while uploading: declared " +
                            "$declaredLength, read $streamed",
                    )
                }
            }
        }

        /** GETs [url] with the given headers and cookie and reports the
         * status and body. Any failure resolves to status 0 with an empty
         * body. Performs network I/O — call from a worker thread.
         */
        fun probeSession(
            url: String,
            headers: Map<String, String>,
            cookie: String?,
        ): SessionProbe {
            var connection: HttpURLConnection? = null
            return try {
                connection =
                    (URL(url).openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        doInput = true
                        connectTimeout = CONNECT_TIMEOUT_MS
                        readTimeout = PROBE_READ_TIMEOUT_MS
                        // A redirect is reported as its own 3xx status, not followed.
                        instanceFollowRedirects = false
                        for ((name, value) in headers) {
                            setRequestProperty(name, value)
                        }
                        // A null or blank cookie sends no Cookie header at all.
                        if (!cookie.isNullOrBlank()) {
                            setRequestProperty("Cookie", cookie)
                        }
                    }
                SessionProbe(connection.responseCode, readBody(connection))
            } catch (e: Exception) {
                Log.w(TAG, "session probe failed: ${e.javaClass.simpleName}")
                // Status 0 marks a failed probe and cannot be mistaken for an HTTP status.
                SessionProbe(0, "")
            } finally {
                connection?.disconnect()
            }
        }
    }
}
