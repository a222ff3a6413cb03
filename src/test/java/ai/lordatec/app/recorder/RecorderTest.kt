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
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class, FinalizingMuxer::class])
class RecorderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dir get() = RecorderService.recordingsDir(context)

    @Before
    fun setUp() {
        RecorderBus.resetForTest()
        DeviceAudio.install()
    }

    /** The user's answer to the permission dialog the start raised. */
    private fun answerPermissions(app: AppHarness, granted: Boolean) {
        assertTrue(app.until { shadowOf(app.activity).lastRequestedPermission != null })
        val asked = shadowOf(app.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)
        if (granted) shadowOf(app.activity.application).grantPermissions(*asked.requestedPermissions)
        else shadowOf(app.activity.application).denyPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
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
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-rec-0001").put("locale", "en"))
        answerPermissions(app, granted = true)
        val started = app.await { it.optString("callbackId") == start }!!
        assertEquals("recording", data(started).getString("state"))
        app.run(1_500)
        val recording = app.events(events).filter { it.getString("state") == "recording" }
        assertTrue(recording.size > 2)
        assertTrue(recording.last().getLong("elapsedMs") > recording.first().getLong("elapsedMs"))
        assertTrue(recording.any { it.getDouble("level") > 0 && it.getJSONArray("bands").length() > 0 })
        assertEquals(context.getString(R.string.recorder_recording), notificationText())

        app.call("NativeRecorder", "pause")
        app.run(300)
        assertEquals("paused", app.events(events).last().getString("state"))
        assertEquals(context.getString(R.string.recorder_paused), notificationText())
        app.call("NativeRecorder", "resume")
        app.run(500)
        assertEquals("recording", app.events(events).last().getString("state"))

        val finished = data(app.call("NativeRecorder", "stop"))
        assertEquals("take-rec-0001", finished.getString("handle"))
        assertEquals("audio/mp4", finished.getString("mimeType"))
        assertEquals(File(dir, "take-rec-0001.m4a").length(), finished.getLong("sizeBytes"))
        assertTrue(finished.getLong("sizeBytes") > 0)
        assertTrue(finished.getInt("durationSeconds") >= 1)
        assertEquals(0, finished.getJSONArray("captureGaps").length())
        assertEquals(0, finished.getInt("readFailures"))
        assertTrue(File(dir, "take-rec-0001.json").isFile)
        assertTrue(dir.listFiles()!!.any { it.name.startsWith("take-rec-0001") && it.name.contains("levels") })
    }
}
