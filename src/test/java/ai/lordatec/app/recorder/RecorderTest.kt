/*
 * Tests the NativeRecorder bridge through an AppHarness, covering permission prompts, taking,
 * pausing, stopping, discarding and deleting takes, recovery after a restart, trimming and
 * preview. DeviceAudio feeds a 440 Hz microphone and a pass-through encoder, FinalizingMuxer
 * finishes the file with its duration on stop, and FramedExtractor reads registered files as timed
 * frames. As a result, takes land in the recordings directory as real files the tests can inspect.
 * setUp resets RecorderBus and reinstalls the audio, so state from another test does not carry
 * over.
 */
package ai.lordatec.app.recorder

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import ai.lordatec.app.R
import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaFormat
import ai.lordatec.app.TestServer
import ai.lordatec.app.upload.UploadSingleFlight
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class, FinalizingMuxer::class, FramedExtractor::class])
class RecorderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use asks RecorderService for the directory afresh.
     */
    private val dir get() = RecorderService.recordingsDir(context)

    @Before
    fun setUp() {
        RecorderBus.resetForTest()
        DeviceAudio.install()
    }

    /** The user's answer to the permission dialog the start raised. */
    private fun answerPermissions(app: AppHarness, granted: Boolean) {
        // Waits until start has raised the request before reading it.
        assertTrue(app.until { shadowOf(app.activity).lastRequestedPermission != null })
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
        // The shadow's grant state is set as well as the callback, so later permission checks
        // agree with the answer the callback reports.
        if (granted) shadowOf(app.activity.application).grantPermissions(*asked.requestedPermissions)
        else shadowOf(app.activity.application).denyPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result is delivered to the activity by hand, with the same grant code for every
        // permission asked.
        app.activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result },
        )
        app.pump()
    }

    /** What the recorder's foreground notification shows now. */
    private fun notificationText(): String? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .lastOrNull { it.channelId == "lordatec.recorder" }?.extras?.getString(Notification.EXTRA_TEXT)

    private fun data(reply: JSONObject) = reply.getJSONObject("data")

    @Test
    fun recordsATakeWithPauseAndResume() {
        val app = AppHarness()
        val events = app.listen("NativeRecorder", "recorderEvent")
        // This uses post, not call, because start cannot answer until the permission dialog is
        // answered.
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-rec-0001").put("locale", "en"))
        answerPermissions(app, granted = true)
        val started = app.await { it.optString("callbackId") == start }!!
        assertEquals("recording", data(started).getString("state"))
        app.run(1_500)
        val recording = app.events(events).filter { it.getString("state") == "recording" }
        // Events keep arriving while recording, more than two in 1.5 s, with elapsedMs growing.
        assertTrue(recording.size > 2)
        assertTrue(recording.last().getLong("elapsedMs") > recording.first().getLong("elapsedMs"))
        // At least one event must carry a nonzero level and frequency bands from the tone
        // DeviceAudio delivers.
        assertTrue(recording.any { it.getDouble("level") > 0 && it.getJSONArray("bands").length() > 0 })
        assertEquals(context.getString(R.string.recorder_recording), notificationText())

        // pause and resume each change both the latest event's state and the notification text.
        app.call("NativeRecorder", "pause")
        app.run(300)
        assertEquals("paused", app.events(events).last().getString("state"))
        assertEquals(context.getString(R.string.recorder_paused), notificationText())
        app.call("NativeRecorder", "resume")
        app.run(500)
        assertEquals("recording", app.events(events).last().getString("state"))

        val finished = data(app.call("NativeRecorder", "stop"))
        // The handle is the clientRecordingId given to start, and it names the audio file and its
        // manifest.
        assertEquals("take-rec-0001", finished.getString("handle"))
        assertEquals("audio/mp4", finished.getString("mimeType"))
        // sizeBytes is the finished .m4a's length on disk, after FinalizingMuxer rewrote it as
        // mdat and moov boxes.
        assertEquals(File(dir, "take-rec-0001.m4a").length(), finished.getLong("sizeBytes"))
        assertTrue(finished.getLong("sizeBytes") > 0)
        // durationSeconds traces back to the mvhd duration FinalizingMuxer writes from the last
        // sample time; only a lower bound is checked.
        assertTrue(finished.getInt("durationSeconds") >= 1)
        assertEquals(0, finished.getJSONArray("captureGaps").length())
        assertEquals(0, finished.getInt("readFailures"))
        assertTrue(File(dir, "take-rec-0001.json").isFile)
        // Besides the audio and the .json manifest, a levels file is kept for the take.
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("take-rec-0001") && it.name.contains("levels") })
    }

    /** Records a short take through the bridge, the microphone already granted. */
    private fun recordTake(app: AppHarness, handle: String, ms: Long = 600): JSONObject {
        // Permissions are granted up front so start records at once without a dialog; the take
        // runs 600 ms by default.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", handle))
        // The start reply is awaited so the run measures recording time, not setup.
        app.await { it.optString("callbackId") == start }
        app.run(ms)
        return data(app.call("NativeRecorder", "stop"))
    }

    private fun error(reply: JSONObject) = reply.getJSONObject("error").getString("code")

    private fun takeFiles(handle: String) = dir.listFiles().orEmpty().filter { it.name.startsWith(handle) }

    @Test
    fun deniedMicrophoneResolvesDeniedAndStopWithoutATakeRejects() {
        val app = AppHarness()
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-denied-1"))
        answerPermissions(app, granted = false)
        // A denied start resolves with state denied rather than rejecting.
        assertEquals("denied", data(app.await { it.optString("callbackId") == start }!!).getString("state"))
        // Nothing was started, so stop is rejected with not_recording.
        assertEquals("not_recording", error(app.call("NativeRecorder", "stop")))
        assertEquals("denied", data(app.call("NativeRecorder", "micPermission")).getString("state"))
        assertTrue(takeFiles("take-denied-1").isEmpty())
    }

    @Test
    fun discardDuringATakeLeavesNothingOnDisk() {
        val app = AppHarness()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-discard-1"))
        app.await { it.optString("callbackId") == start }
        app.run(400)
        // The files exist mid-take, which makes their removal after discard meaningful.
        assertTrue(takeFiles("take-discard-1").isNotEmpty())
        assertTrue(app.call("NativeRecorder", "discard").getBoolean("success"))
        // Removal is awaited with until, as discard's reply may come before the files are gone.
        assertTrue(app.until { takeFiles("take-discard-1").isEmpty() })
        assertEquals("idle", data(app.call("NativeRecorder", "snapshot")).getString("state"))
    }

    @Test
    fun deleteTakeRemovesAFinishedTakeAndRefusesTheLiveOneAndAMissingHandle() {
        val app = AppHarness()
        recordTake(app, "take-delete-1")
        // At least the audio file and its manifest must be present.
        assertTrue(takeFiles("take-delete-1").size >= 2)
        assertTrue(app.call("NativeRecorder", "deleteTake", JSONObject().put("handle", "take-delete-1")).getBoolean("success"))
        assertTrue(app.until { takeFiles("take-delete-1").isEmpty() })
        // A deleted take is no longer reported as the finished one.
        assertTrue(data(app.call("NativeRecorder", "snapshot")).isNull("finished"))
        assertEquals("invalid_args", error(app.call("NativeRecorder", "deleteTake")))

        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-live-01"))
        app.await { it.optString("callbackId") == start }
        // The take being recorded cannot be deleted; the stop afterwards ends it.
        assertEquals("live_take", error(app.call("NativeRecorder", "deleteTake", JSONObject().put("handle", "take-live-01"))))
        app.call("NativeRecorder", "stop")
    }

    @Test
    fun loadRecoversAFinishedTakeLeftOnDiskAndSweepsAnUnfinishedStub() {
        val app = AppHarness()
        val left = recordTake(app, "take-orphan-1")
        // A stub: the placeholder a start writes, whose audio was never finalized.
        TakeManifest.write(context, FinishedTake("take-stub-01", File(dir, "take-stub-01.m4a").path, "audio/mp4", 0, 0, 0, emptyList(), 0))
        File(dir, "take-stub-01.m4a").writeBytes(ByteArray(512) { 1 })
        app.finish()

        // A new process: nothing in memory, the files on disk.
        RecorderBus.resetForTest()
        val next = AppHarness()
        // The finished take here is rebuilt from the orphan's files on disk.
        val finished = data(next.call("NativeRecorder", "snapshot")).getJSONObject("finished")
        assertEquals("take-orphan-1", finished.getString("handle"))
        // The recovered take reports the same size the stop reported.
        assertEquals(left.getLong("sizeBytes"), finished.getLong("sizeBytes"))
        // The stub's manifest and audio are both deleted by the load.
        assertTrue(takeFiles("take-stub-01").isEmpty())
    }

    @Test
    fun micPermissionReportsTheGrantAndOpenAppSettingsOpensTheDetailsScreen() {
        val app = AppHarness()
        fun state() = data(app.call("NativeRecorder", "micPermission")).getString("state")
        // The state is prompt before any grant, and granted once RECORD_AUDIO alone is held.
        assertEquals("prompt", state())
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("granted", state())
        assertTrue(app.call("NativeRecorder", "openAppSettings").getBoolean("success"))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The settings screen is opened for this app's package URI.
        assertEquals("package:ai.lordatec.app", opened.dataString)
    }

    /** The device's extractor reads [file] as [ms] of AAC frames. */
    private fun extractorReads(file: File, ms: Long) {
        // Creates an AAC, 16 kHz mono track whose declared duration is ms; trimInfo's durationMs
        // reads it back.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16_000, 1)
        format.setLong(MediaFormat.KEY_DURATION, ms * 1_000)
        // The track gets bytes for whole 64 ms frames. For 3,000 ms, 3,000,000 / 64,000 = 46
        // frames by integer division, and 46 × 256 = 11,776 bytes, so the last frame starts at
        // 2,880 ms.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(file.path), format,
            ByteArray((ms * 1_000 / FramedExtractor.FRAME_US * FramedExtractor.FRAME_BYTES).toInt()) { 7 },
        )
    }

    @Test
    fun trimCutsAFinishedTakeAndUndoesItButNotWhileLiveOrUploading() {
        val app = AppHarness()
        recordTake(app, "take-trim-01")
        extractorReads(File(dir, "take-trim-01.m4a"), 3_000)
        // Both the take's file and its .full.m4a sibling are registered, so each reads as 3 s.
        extractorReads(File(dir, "take-trim-01.full.m4a"), 3_000)
        val handle = JSONObject().put("handle", "take-trim-01")
        val info = data(app.call("NativeRecorder", "trimInfo", handle))
        assertEquals(3_000, info.getLong("durationMs"))
        assertTrue(info.getString("levels").isNotEmpty())
        assertTrue(info.isNull("trim"))

        // handle is copied before cutMs is added, so the later untrimTake and trimInfo calls send
        // no cut.
        val cut = data(app.call("NativeRecorder", "trimTake", JSONObject(handle.toString()).put("cutMs", 1_000)))
        val kept = cut.getJSONObject("trim").getLong("keptMs")
        // kept may land past cutMs, e.g. at 1,024 ms, the first 64 ms frame time at or after
        // 1,000.
        assertTrue(kept in 1_000..1_100)
        val finished = data(app.call("NativeRecorder", "snapshot")).getJSONObject("finished")
        assertEquals(kept, finished.getJSONObject("trim").getLong("keptMs"))
        assertTrue(app.call("NativeRecorder", "untrimTake", handle).getBoolean("success"))
        assertTrue(data(app.call("NativeRecorder", "snapshot")).getJSONObject("finished").isNull("trim"))
        assertTrue(data(app.call("NativeRecorder", "trimInfo", handle)).isNull("trim"))

        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-trim-02"))
        app.await { it.optString("callbackId") == start }
        // A take that is being recorded refuses a trim with live_take.
        assertEquals("live_take", error(app.call("NativeRecorder", "trimTake", JSONObject().put("handle", "take-trim-02").put("cutMs", 500))))
        app.call("NativeRecorder", "stop")

        TestServer().use { server ->
            val release = CountDownLatch(1)
            // The server holds /upload until release counts down, keeping the upload in flight.
            server.hold("/upload", release)
            app.post(
                "NativeUpload", "upload",
                JSONObject().put("handle", "take-trim-01").put("url", server.url("/upload")).put("fileField", "file")
                    .put("fileName", "a.m4a").put("mimeType", "audio/mp4").put("fields", JSONObject().put("clientRecordingId", "take-trim-01")),
            )
            // Either the request reached the server or the single-flight registry shows the upload
            // active; in both cases it is in flight.
            assertTrue(app.until { server.requests.isNotEmpty() || UploadSingleFlight.isActive("take-trim-01") })
            assertEquals("upload_in_flight", error(app.call("NativeRecorder", "trimTake", JSONObject(handle.toString()).put("cutMs", 500))))
            // The latch is released before use closes the server, so the held request can finish.
            release.countDown()
        }
    }

    @Test
    fun previewPlaysARangeToItsEndAndAMissingTakeFails() {
        val app = AppHarness()
        recordTake(app, "take-prev-01")
        // Registers the take's file with the player shadow as 3,000 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(dir, "take-prev-01.m4a").path), ShadowMediaPlayer.MediaInfo(3_000, 10))
        val range = JSONObject().put("handle", "take-prev-01").put("fromMs", 500).put("toMs", 1_500)
        val preview = app.post("NativeRecorder", "previewTake", range)
        app.run(500)
        // The range is 1,000 ms long, so after 500 ms the preview has not answered.
        assertEquals(null, app.replies().firstOrNull { it.optString("callbackId") == preview })
        app.run(700)
        // After 1,200 ms in all, past the range's end, the preview resolves with failed false.
        assertEquals(false, data(app.await { it.optString("callbackId") == preview }!!).getBoolean("failed"))

        val stopped = app.post("NativeRecorder", "previewTake", range)
        // stopPreview ends a running preview, and that preview's call also resolves with failed
        // false.
        assertTrue(app.call("NativeRecorder", "stopPreview").getBoolean("success"))
        assertEquals(false, data(app.await { it.optString("callbackId") == stopped }!!).getBoolean("failed"))
        val missing = app.call("NativeRecorder", "previewTake", JSONObject().put("handle", "take-none-01").put("toMs", 100))
        // A missing take resolves with failed true instead of rejecting.
        assertEquals(true, data(missing).getBoolean("failed"))
    }
}
