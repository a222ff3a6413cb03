/*
 * Exercises the NativeMedia bridge end to end against a local TestServer that serves one generated
 * WAV file with byte-range support. Each test builds an AppHarness, drives load, play, seek and
 * cache calls through the bridge, and watches mediaEvent events or snapshot replies. Shadows make
 * storage, the muxer and AudioTrack timing behave like a device's, so playback takes real time.
 * tearDown finishes the harness before closing the server.
 */
package ai.lordatec.app.media

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import ai.lordatec.app.TestServer
import ai.lordatec.app.recorder.DeviceAudio
import ai.lordatec.app.recorder.FinalizingMuxer
import android.Manifest
import android.content.ComponentName
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class, DeviceStorage::class, FinalizingMuxer::class, RealTimeAudioTrack::class])
class MediaTest {
    private val server = TestServer()

    /** Two seconds of 16 kHz mono PCM in a WAV file, served with byte ranges as a CDN does. */
    private val wav: ByteArray = run {
        // PCM byte count is 2 s × 16,000 samples/s × 2 bytes = 64,000, so the whole file is 64,044
        // bytes with the 44-byte header, and its 32,000 samples give the 2,000 ms duration the
        // tests expect.
        val pcm = 2 * 16_000 * 2
        ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000)
            putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm)
            repeat(pcm / 2) { putShort((3_000 * Math.sin(it / 5.0)).toInt().toShort()) }
        }.array()
    }

    init {
        server.on("/rec-1.wav") { request ->
            val from = request.headers["range"]?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
            // The start offset comes from a header such as "bytes=1000-". An absent or unparsable
            // range starts at 0 and any end is ignored, so the body always runs to the file's last
            // byte.
            val body = wav.copyOfRange(from, wav.size)
            val headers = mutableMapOf("Content-Type" to "audio/wav", "Accept-Ranges" to "bytes")
            // With a range the reply is a 206 plus Content-Range, e.g. "bytes 1000-64043/64044";
            // without one it is a plain 200 of the whole file.
            if (request.headers["range"] != null) headers["Content-Range"] = "bytes $from-${wav.size - 1}/${wav.size}"
            TestServer.Response(if (request.headers["range"] != null) 206 else 200, body, headers)
        }
    }

    private lateinit var app: AppHarness

    @After
    fun tearDown() {
        app.finish()
        server.close()
    }

    private fun load(id: String = "rec-1") =
        JSONObject().put("recordingId", id).put("url", server.url("/rec-1.wav")).put("title", "Standup")

    /** Makes a call and returns the first mediaEvent that follows it. */
    private fun AppHarness.next(events: String, method: String, options: JSONObject = JSONObject()): JSONObject {
        // Counting first means the returned event is the first one after the call, not an older
        // one already in the list.
        val before = events(events).size
        assertTrue(call("NativeMedia", method, options, 20_000).getBoolean("success"))
        assertTrue(until { events(events).size > before })
        return events(events)[before]
    }

    @Test
    fun loadPlayPauseSeekRateAndStopEachShowInTheNextEvent() {
        app = AppHarness()
        val events = app.listen("NativeMedia", "mediaEvent")
        app.next(events, "load", load())
        // The event taken by next may come before the item is ready, so the test waits for a later
        // ready one.
        assertTrue(app.until { app.events(events).last().getString("status") == "ready" })
        assertEquals(2_000, app.events(events).last().getLong("durationMs"))
        val beforeSeek = app.events(events).size
        assertEquals(1_000, app.next(events, "seek", JSONObject().put("positionMs", 1_000)).getLong("positionMs"))
        // A seek buffers and then is ready again; play's event must not be taken for that second one.
        assertTrue(app.until { app.events(events).size >= beforeSeek + 2 })
        // setRate's own event is not awaited; its effect is read from the rate on play's event.
        app.call("NativeMedia", "setRate", JSONObject().put("rate", 1.5))
        val playing = app.next(events, "play")
        assertEquals("playing", playing.getString("status"))
        assertEquals(1.5, playing.getDouble("rate"), 0.001)
        assertEquals("paused", app.next(events, "pause").getString("status"))
        assertEquals("idle", app.next(events, "stop").getString("status"))
    }

    @Test
    fun aNewerLoadSupersedesAPendingOneAndMissingOptionsReject() {
        app = AppHarness()
        // post returns the callback id without waiting, so the first load is still pending when
        // the second starts.
        val first = app.post("NativeMedia", "load", load("rec-1"))
        val second = app.call("NativeMedia", "load", load("rec-2"), 20_000)
        assertTrue(second.getBoolean("success"))
        // The first load's reply arrives later under its own callback id, rejected as superseded.
        val superseded = app.await { it.optString("callbackId") == first }!!
        assertEquals("superseded", superseded.getJSONObject("error").getString("code"))
        val missing = app.call("NativeMedia", "load", JSONObject().put("recordingId", "rec-3"))
        assertEquals("invalid_args", missing.getJSONObject("error").getString("code"))
    }

    @Test
    fun aFailedConnectionRejectsTheCallAndTheNextCallConnectsAfresh() {
        app = AppHarness()
        // Making the media session service's action unbindable turns the bridge's connection
        // attempt into a failure, so load answers success false.
        shadowOf(app.activity.application).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
        assertFalse(app.call("NativeMedia", "load", load(), 20_000).getBoolean("success"))
        shadowOf(ShadowInstrumentation.getInstrumentation()).unbindableActions.clear()
        // Success after the block is cleared shows the failed connection was not kept; this call
        // connects again.
        assertTrue(app.call("NativeMedia", "load", load(), 20_000).getBoolean("success"))
    }

    @Test
    fun whileTheRecorderHoldsTheMicrophoneNothingPlays() {
        DeviceAudio.install()
        app = AppHarness()
        app.call("NativeMedia", "load", load(), 20_000)
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val start = app.post("NativeRecorder", "start", JSONObject().put("clientRecordingId", "take-media-01"))
        app.await { it.optString("callbackId") == start }

        // Bridge calls that would start audio are rejected outright while the take runs.
        assertEquals("recording_in_progress", app.call("NativeMedia", "play").getJSONObject("error").getString("code"))
        assertEquals("recording_in_progress", app.call("NativeMedia", "load", load("rec-2")).getJSONObject("error").getString("code"))
        // Another controller, as the system's media controls are, asks the session to play.
        val context = app.activity.applicationContext
        val other = MediaController.Builder(context, SessionToken(context, ComponentName(context, MediaPlaybackService::class.java)))
            .buildAsync()
        assertTrue(app.until { other.isDone })
        other.get().play()
        app.run(200)
        // The status is still ready after 200 ms, so the session refused the outside play request
        // as well.
        assertEquals("ready", app.call("NativeMedia", "snapshot").getJSONObject("data").getString("status"))
        other.get().release()
        app.call("NativeRecorder", "stop")
    }

    @Test
    fun snapshotIsIdleWithoutTheServiceAndAdoptsThePlayersItemAfterTheWebViewIsRebuilt() {
        app = AppHarness()
        val idle = app.call("NativeMedia", "snapshot").getJSONObject("data")
        assertEquals("idle", idle.getString("status"))
        // The snapshot alone did not start the playback service.
        assertFalse(MediaPlaybackService.isRunning)
        app.call("NativeMedia", "load", load(), 20_000)
        val loaded = app.call("NativeMedia", "snapshot").getJSONObject("data")
        assertEquals("ready", loaded.getString("status"))
        assertEquals("rec-1", loaded.getString("recordingId"))

        // Recreating the activity rebuilds the WebView; the snapshot that follows must reflect the
        // item still held by the player.
        app.controller.recreate()
        app.pump()
        val adopted = app.call("NativeMedia", "snapshot", timeoutMs = 20_000).getJSONObject("data")
        assertEquals("rec-1", adopted.getString("recordingId"))
        assertEquals(2_000, adopted.getLong("durationMs"))
    }

    private fun cachedBytes() = app.call("NativeMedia", "cacheInfo").getJSONObject("data").getLong("bytes")

    @Test
    fun playbackFillsTheCacheWhichEvictAndClearEmpty() {
        app = AppHarness()
        val events = app.listen("NativeMedia", "mediaEvent")
        app.call("NativeMedia", "load", load(), 20_000)
        app.call("NativeMedia", "play")
        // The 20 s wait covers two seconds of playback, since RealTimeAudioTrack advances only
        // with the clock.
        assertTrue(app.until(20_000) { app.events(events).last().getString("status") == "ended" })
        val info = app.call("NativeMedia", "cacheInfo").getJSONObject("data")
        // The cache holds exactly the served file, all 64,044 bytes.
        assertEquals(wav.size.toLong(), info.getLong("bytes"))
        // DeviceStorage reports the temp directory's usable space as allocatable, so capacity is
        // positive.
        assertTrue(info.getLong("capacityBytes") > 0)

        app.call("NativeMedia", "evictRecording", JSONObject().put("recordingId", "rec-1"))
        assertEquals(0, cachedBytes())
        // Evicting the recording that is loaded also unloads it, leaving the player idle.
        assertEquals("idle", app.events(events).last().getString("status"))

        // load() always points at /rec-1.wav, so rec-2 fetches the same bytes under another
        // recording id.
        app.call("NativeMedia", "load", load("rec-2"), 20_000)
        app.call("NativeMedia", "play")
        assertTrue(app.until(20_000) { app.events(events).last().getString("status") == "ended" })
        assertTrue(cachedBytes() > 0)
        app.call("NativeMedia", "clearCache")
        assertEquals(0, cachedBytes())
    }
}
