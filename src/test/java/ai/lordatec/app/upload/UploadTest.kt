/*
 * Robolectric tests for the NativeUpload bridge, run against a local TestServer. They cover a
 * multipart POST of a recorded take plus an optional attachment, and cancelling a long upload
 * while RecorderService holds the foreground. They also cover a WorkManager fallback that is
 * queued when the server answers without success and delivers only if the owner check still
 * returns the same user, that fallback's cancellation by deleteTake and cancelPendingUploads, and
 * a chunked base64 import that becomes an ordinary take. setUp resets cookies and WorkManager,
 * answers /me as user u1, starts the app and sets a session cookie. Tests write takes straight to
 * disk and drive queued work through the WorkManager test driver.
 */
package ai.lordatec.app.upload

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import ai.lordatec.app.R
import ai.lordatec.app.TestServer
import ai.lordatec.app.recorder.RecorderService
import ai.lordatec.app.recorder.TakeManifest
import android.app.Notification
import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class UploadTest {
    private val server = TestServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var app: AppHarness

    @Before
    fun setUp() {
        // Reset before building the harness so cookies and queued work from an earlier test cannot
        // leak into this one.
        AppHarness.resetCookiesAndWorkManager()
        // u1 matches the ownerId that withFallback sends, so a fallback's owner check passes
        // unless a test changes this route.
        server.json("/me") { """{"user":{"id":"u1"}}""" }
        app = AppHarness()
        // Set for the server's base URL; the first test expects the upload to carry it.
        CookieManager.getInstance().setCookie(server.base, "session=abc")
    }

    @After
    fun tearDown() = server.close()

    /** A finished take as the recorder leaves it on disk. */
    private fun take(handle: String, bytes: ByteArray = ByteArray(3000) { (it % 251).toByte() }): ByteArray {
        // Writes the bytes where RecorderService looks up a handle; the !! assumes the handle is
        // accepted.
        RecorderService.resolveTakeFile(context, handle)!!.writeBytes(bytes)
        return bytes
    }

    /**
     * Every extra field becomes a form part, and fileName follows the handle, which later
     * assertions match as filename="<handle>.m4a".
     */
    private fun uploadOptions(handle: String, path: String = "/upload") = JSONObject()
        .put("handle", handle).put("url", server.url(path)).put("fileField", "file")
        .put("fileName", "$handle.m4a").put("mimeType", "audio/mp4")
        .put("fields", JSONObject().put("clientRecordingId", handle).put("title", "Standup"))

    /**
     * Adding ownerId and ownerCheckUrl is what lets an unsuccessful upload queue a fallback in
     * these tests.
     */
    private fun withFallback(handle: String) =
        uploadOptions(handle).put("ownerId", "u1").put("ownerCheckUrl", server.url("/me"))

    /**
     * Only an ENQUEUED entry counts, so null means no work, work that ran, or work that was
     * cancelled.
     */
    private fun pendingFallback(handle: String): WorkInfo? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(UploadFallbackPolicy.uniqueWorkName(handle))
            .get().firstOrNull { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Marks constraints and the initial delay as met; callers assert on the server's requests
     * right after, so they expect the worker to have finished by then.
     */
    private fun runFallback(handle: String) {
        val work = pendingFallback(handle)!!
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
    }

    /**
     * Naive substring search; a needle longer than the haystack gives an empty range and false.
     * For a haystack of 5 and a needle of 3, offsets 0..2 are tried.
     */
    private fun contains(haystack: ByteArray, needle: ByteArray) =
        (0..haystack.size - needle.size).any { i -> needle.indices.all { haystack[i + it] == needle[it] } }

    @Test
    fun uploadSendsTheTakeAndAttachmentAsOneMultipartPost() {
        val audio = take("take-0001")
        // A second take under its own handle serves as the attachment.
        val notes = take("notes-0001", "speaker notes".toByteArray())
        server.json("/upload", 201) { """{"id":"srv-1"}""" }
        val progress = app.listen("NativeUpload", "uploadProgress")
        val reply = app.call(
            "NativeUpload", "upload",
            uploadOptions("take-0001").put("headers", JSONObject().put("X-Trace", "t-1"))
                .put("attachmentHandle", "notes-0001").put("attachmentFileName", "notes.txt")
                .put("attachmentMimeType", "text/plain"),
        )
        // The server's status and raw body come back as data rather than as an error.
        assertEquals(201, reply.getJSONObject("data").getInt("status"))
        assertEquals("""{"id":"srv-1"}""", reply.getJSONObject("data").getString("body"))

        val post = server.requestsTo("/upload").single()
        assertEquals("POST", post.method)
        assertTrue(post.headers.getValue("content-type").startsWith("multipart/form-data; boundary="))
        assertEquals("t-1", post.headers["x-trace"])
        assertTrue(post.headers.getValue("cookie").contains("session=abc"))
        // A plain field part: the name header, a blank CRLF line, then the value.
        assertTrue(post.text.contains("name=\"title\"\r\n\r\nStandup"))
        assertTrue(post.text.contains("filename=\"take-0001.m4a\""))
        assertTrue(post.text.contains("filename=\"notes.txt\""))
        assertTrue(contains(post.body, audio))
        assertTrue(contains(post.body, notes))
        // Lets progress events be delivered before the last one is read.
        app.run(100)
        assertEquals("take-0001", app.events(progress).last().getString("handle"))

        fun code(options: JSONObject) = app.call("NativeUpload", "upload", options).getJSONObject("error").getString("code")
        // Only a handle, with no url or file field, gives invalid_args; a well-formed request for
        // a handle with no file gives invalid_handle.
        assertEquals("invalid_args", code(JSONObject().put("handle", "take-0001")))
        assertEquals("invalid_handle", code(uploadOptions("missing-take")))
    }

    @Test
    fun cancelUploadSettlesARunningUploadWhichRejectsWhileTheServiceHoldsTheForeground() {
        // 48 MiB of zeros, so the upload is still running when the test inspects it.
        take("big-take-1", ByteArray(48 * 1024 * 1024))
        val release = CountDownLatch(1)
        // The server blocks /slow until the latch is released.
        server.hold("/slow", release)
        // post does not wait for the reply; it returns the callback id used to await the
        // rejection.
        val upload = app.post("NativeUpload", "upload", uploadOptions("big-take-1", "/slow"))
        // A condition that is never true just lets 3000 pass so the upload gets under way.
        app.until(3_000) { false }

        val service = shadowOf(app.running(RecorderService::class.java)!!)
        // While uploading, the recorder service stays in the foreground showing the uploading
        // text.
        assertFalse(service.isForegroundStopped)
        assertEquals(
            context.getString(R.string.recorder_uploading),
            service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT),
        )

        val cancel = app.call("NativeUpload", "cancelUpload", JSONObject().put("handle", "big-take-1"), 20_000)
        assertTrue(cancel.getJSONObject("data").getBoolean("settled"))
        // The cancelled upload rejects with transport_error rather than resolving.
        val rejected = app.await(10_000) { it.optString("callbackId") == upload }!!
        assertEquals("transport_error", rejected.getJSONObject("error").getString("code"))
        // Frees the held server request once the client side is settled.
        release.countDown()

        // Cancelling when nothing runs still reports settled.
        val idle = app.call("NativeUpload", "cancelUpload", JSONObject().put("handle", "big-take-1"))
        assertTrue(idle.getJSONObject("data").getBoolean("settled"))
    }

    @Test
    fun fallbackStandsDownOnAVerdictAndOtherwiseDeliversForTheSameOwnerOnly() {
        take("ok-take-1")
        server.json("/upload", 201) { "{}" }
        app.call("NativeUpload", "upload", withFallback("ok-take-1"))
        // A 201 is a verdict, so no fallback is queued.
        assertEquals(null, pendingFallback("ok-take-1"))

        take("kept-take-1")
        server.json("/upload", 503) { "{}" }
        // A 503 still resolves with its status, and a fallback is queued.
        assertEquals(503, app.call("NativeUpload", "upload", withFallback("kept-take-1")).getJSONObject("data").getInt("status"))
        take("other-take-1")
        app.call("NativeUpload", "upload", withFallback("other-take-1"))
        assertTrue(pendingFallback("kept-take-1") != null && pendingFallback("other-take-1") != null)

        server.json("/upload", 201) { "{}" }
        runFallback("kept-take-1")
        // Four POSTs: ok-take-1, kept-take-1, other-take-1, then the fallback retry of
        // kept-take-1.
        assertEquals(4, server.requestsTo("/upload").size)
        assertTrue(server.requestsTo("/upload").last().text.contains("filename=\"kept-take-1.m4a\""))

        // The owner check now names another user, so the next fallback must not post.
        server.json("/me") { """{"user":{"id":"someone-else"}}""" }
        runFallback("other-take-1")
        assertEquals(4, server.requestsTo("/upload").size)
    }

    @Test
    fun signOutAndDeleteTakeCancelPendingFallbacks() {
        // 500 makes both uploads queue a fallback.
        server.json("/upload", 500) { "{}" }
        for (handle in listOf("a-take-001", "b-take-001")) {
            take(handle)
            app.call("NativeUpload", "upload", withFallback(handle))
        }
        // Deleting one take cancels only that take's fallback.
        assertTrue(app.call("NativeRecorder", "deleteTake", JSONObject().put("handle", "a-take-001")).getBoolean("success"))
        assertEquals(null, pendingFallback("a-take-001"))
        assertTrue(pendingFallback("b-take-001") != null)
        // Clears every remaining fallback.
        app.call("NativeUpload", "cancelPendingUploads")
        assertEquals(null, pendingFallback("b-take-001"))
    }

    /**
     * NO_WRAP keeps each chunk on one line of base64.
     */
    private fun chunk(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test
    fun chunkedImportWritesARecoverableTakeThatUploadsAndResumesWhereItStopped() {
        val audio = ByteArray(5000) { (it * 7).toByte() }
        fun call(method: String, options: JSONObject) = app.call("NativeUpload", method, options.put("handle", "import-0001"))
        // A fresh import reports 0 bytes already written.
        assertEquals(0, call("beginImport", JSONObject().put("totalBytes", 5000)).getJSONObject("data").getInt("bytesAlready"))
        call("appendImport", JSONObject().put("chunk", chunk(audio.copyOfRange(0, 2000))))
        // Beginning again after 2000 bytes reports 2000, so the caller can resume from there.
        assertEquals(2000, call("beginImport", JSONObject().put("totalBytes", 5000)).getJSONObject("data").getInt("bytesAlready"))
        // The reply gives the running total: 2000 + 3000 = 5000.
        assertEquals(5000, call("appendImport", JSONObject().put("chunk", chunk(audio.copyOfRange(2000, 5000)))).getJSONObject("data").getInt("bytes"))
        val finished = call("finishImport", JSONObject().put("expectedBytes", 5000).put("mimeType", "audio/mp4").put("durationSeconds", 3))
        assertEquals(5000, finished.getJSONObject("data").getInt("bytes"))
        assertArrayEquals(audio, RecorderService.resolveTakeFile(context, "import-0001")!!.readBytes())
        // Finishing also writes the handle's JSON manifest next to the take.
        assertTrue(File(RecorderService.recordingsDir(context), "import-0001.json").isFile)

        server.json("/upload", 200) { "{}" }
        // The imported take uploads like a recorded one.
        assertEquals(200, app.call("NativeUpload", "upload", uploadOptions("import-0001")).getJSONObject("data").getInt("status"))
        assertTrue(contains(server.requestsTo("/upload").single().body, audio))
    }

    @Test
    fun importRejectsShortTotalsOversizeAndMalformedChunksAndAbortDropsThePart() {
        fun error(method: String, options: JSONObject) =
            app.call("NativeUpload", method, options.put("handle", "import-0002")).getJSONObject("error").getString("code")
        // A 600 MiB total is refused before anything is written.
        assertEquals("import_too_large", error("beginImport", JSONObject().put("totalBytes", 600L * 1024 * 1024)))
        app.call("NativeUpload", "beginImport", JSONObject().put("handle", "import-0002").put("totalBytes", 10))
        // A chunk that is not valid base64 gives invalid_args.
        assertEquals("invalid_args", error("appendImport", JSONObject().put("chunk", "@@not base64@@")))
        app.call("NativeUpload", "appendImport", JSONObject().put("handle", "import-0002").put("chunk", chunk(ByteArray(4))))
        // Appended bytes go to a separate part file beside the take; here it holds 4 bytes.
        val part = TakeImport.partFor(RecorderService.resolveTakeFile(context, "import-0002")!!)
        assertEquals(4, part.length())
        app.call("NativeUpload", "abortImport", JSONObject().put("handle", "import-0002"))
        // Aborting deletes the part file.
        assertFalse(part.exists())

        app.call("NativeUpload", "beginImport", JSONObject().put("handle", "import-0002").put("totalBytes", 10))
        app.call("NativeUpload", "appendImport", JSONObject().put("handle", "import-0002").put("chunk", chunk(ByteArray(4))))
        // 4 of 10 expected bytes gives import_incomplete, and neither the take file nor a manifest
        // entry is left.
        assertEquals("import_incomplete", error("finishImport", JSONObject().put("expectedBytes", 10).put("mimeType", "audio/mp4")))
        assertFalse(RecorderService.resolveTakeFile(context, "import-0002")!!.exists())
        assertFalse(TakeManifest.handlesIn(RecorderService.recordingsDir(context)).contains("import-0002"))
    }
}
