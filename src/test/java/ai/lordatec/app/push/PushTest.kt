/*
 * Tests push registration, data messages and the status poll against a local TestServer, with
 * FcmDevice supplying a fixed token instead of Firebase. Registration and unregistration go
 * through the NativePush bridge and show up as requests the server records. Message and token
 * handling is driven on LordatecMessagingService built directly. The poll is armed through the
 * bridge, and the test driver runs its WorkManager jobs one tick at a time. setUp clears cookies
 * and WorkManager and stubs the endpoints, so each test starts unsigned and with no queued work.
 */
package ai.lordatec.app.push

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import ai.lordatec.app.R
import ai.lordatec.app.TestServer
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import io.adtrace.sdk.AdTrace
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [CapturingWebView::class, DeviceServiceWorkerController::class, FcmDevice::class],
    instrumentedPackages = ["com.google.firebase.messaging", "ai.lordatec.app.push"],
)
class PushTest {
    private val server = TestServer()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * This is a getter, so each read returns the notifications posted so far.
     */
    private val posted get() = shadowOf(manager).allNotifications

    @Before
    fun setUp() {
        AppHarness.resetCookiesAndWorkManager()
        server.json("/api/v1/me/push-devices") { "{}" }
        server.json("/me") { """{"user":{"id":"u1"}}""" }
        server.json("/notified") { """{"claimed":true}""" }
    }

    @After
    fun tearDown() = server.close()

    /**
     * Sets a session cookie for the server's base, which the registration and poll requests are
     * expected to send.
     */
    private fun signIn() = CookieManager.getInstance().setCookie(server.base, "session=abc")

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("device@fcm").setData(mapOf(*data)).build()

    private fun text(notification: Notification) = notification.extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun registrationSendsTheTokenOnlyWithASessionAndRetriesOnTheNextForeground() {
        val app = AppHarness()
        // There is no cookie yet, so the token is not sent and the reply says registered false.
        val deferred = app.call("NativePush", "register", JSONObject().put("apiBase", server.base))
        assertFalse(deferred.getJSONObject("data").getBoolean("registered"))
        assertTrue(server.requests.isEmpty())

        signIn()
        // Pausing and resuming is the foreground return that retries the deferred registration.
        app.controller.pause().resume()
        app.run(200)
        val post = server.requestsTo("/api/v1/me/push-devices").single()
        assertEquals("POST", post.method)
        assertEquals("fcm-token-1", JSONObject(post.text).getString("token"))
        assertTrue(post.headers.getValue("cookie").contains("session=abc"))

        val gone = app.call("NativePush", "unregister")
        assertTrue(gone.getJSONObject("data").getBoolean("unregistered"))
        val delete = server.requestsTo("/api/v1/me/push-devices").last()
        assertEquals("DELETE", delete.method)
        assertEquals("fcm-token-1", JSONObject(delete.text).getString("token"))
    }

    @Test
    fun dataMessagePostsOneNotificationPerRecordingForKnownEventsButNotForProbes() {
        val service = Robolectric.buildService(LordatecMessagingService::class.java).create().get()
        // Two events arrive for r1, so the second replaces the first and only the NAMING text
        // survives.
        service.onMessageReceived(message("recordingId" to "r1", "event" to "READY", "uiLocale" to "en"))
        service.onMessageReceived(message("recordingId" to "r1", "event" to "NAMING"))
        service.onMessageReceived(message("recordingId" to "r2", "event" to "UPLOADED"))
        // The probe key's value below matches this token, so the message carrying it is treated as
        // a probe, not a status.
        service.onNewToken("probe-token")
        service.onMessageReceived(
            message("recordingId" to "r3", "event" to "READY", AdTrace.UNINSTALL_PROBE_KEY to "probe-token"),
        )
        val only = posted.single()
        assertEquals(PushNotifications.STATUS_CHANNEL_ID, only.channelId)
        assertEquals(context.getString(R.string.push_naming), text(only))
        assertEquals(context.getString(R.string.push_brand), only.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun silencedStatusChannelPostsNothing() {
        manager.createNotificationChannel(
            NotificationChannel(PushNotifications.STATUS_CHANNEL_ID, "status", NotificationManager.IMPORTANCE_NONE),
        )
        val service = Robolectric.buildService(LordatecMessagingService::class.java).create().get()
        service.onMessageReceived(message("recordingId" to "r1", "event" to "READY"))
        assertTrue(posted.isEmpty())
    }

    @Test
    fun rotatedTokenIsRegisteredUnderTheRememberedApiBase() {
        signIn()
        // The rotated token can be sent only because an API base was stored earlier; no bridge
        // call happens in this test.
        PushRegistration.rememberApiBase(context, server.base)
        Robolectric.buildService(LordatecMessagingService::class.java).create().get().onNewToken("rotated")
        val post = server.requestsTo("/api/v1/me/push-devices").single()
        assertEquals("rotated", JSONObject(post.text).getString("token"))
        // The rotated token also goes to the AdTrace SDK.
        assertEquals("rotated", AdTrace.pushToken)
    }

    private fun armPoll(status: String): AppHarness {
        server.json("/status") { """{"status":"$status"}""" }
        val app = AppHarness()
        // Signed in after the start, which drops session cookies as a device's cold start does.
        signIn()
        val armed = app.call(
            "NativePush", "armStatusPoll",
            JSONObject().put("recordingId", "rec-1").put("ownerId", "u1").put("ownerCheckUrl", server.url("/me"))
                .put("statusUrl", server.url("/status")).put("notifiedUrl", server.url("/notified")),
        )
        assertTrue(armed.getBoolean("success"))
        return app
    }

    /** Lets the recording's pending poll tick run now; false when none is pending. */
    private fun tick(): Boolean {
        // The unique work name is per recording, so this finds only rec-1's poll; a finished or
        // cancelled job yields false.
        val pending = WorkManager.getInstance(context).getWorkInfosForUniqueWork(PushPollPolicy.uniqueName("rec-1"))
            .get().firstOrNull { it.state == WorkInfo.State.ENQUEUED } ?: return false
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Meeting the constraints and the initial delay lets the test driver run the job now
        // instead of waiting for its schedule.
        driver.setAllConstraintsMet(pending.id)
        driver.setInitialDelayMet(pending.id)
        return true
    }

    @Test
    fun readyStatusNotifiesOnceAndStopsPolling() {
        armPoll("READY")
        // One tick sees READY and posts at once.
        assertTrue(tick())
        assertEquals(context.getString(R.string.push_ready), text(posted.single()))
        // The notified endpoint receives the event that was shown.
        assertEquals("READY", JSONObject(server.requestsTo("/notified").single().text).getString("event"))
        // No job is left after READY, so polling has ended.
        assertFalse(tick())
    }

    @Test
    fun failedStatusNotifiesOnlyOnceItHeldForTheConfirmationWindow() {
        armPoll("FAILED")
        assertTrue(tick())
        // A first FAILED is not trusted yet: nothing is posted and another tick is queued.
        assertTrue(posted.isEmpty())
        // Moves the clock one second past the confirmation window, so the next tick sees FAILED
        // held long enough.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(PushPollPolicy.FAILED_CONFIRM_SECONDS + 1))
        assertTrue(tick())
        assertEquals(context.getString(R.string.push_failed), text(posted.single()))
    }

    @Test
    fun unauthorizedOwnerCheckGivesUp() {
        server.json("/me", 401) { "{}" }
        armPoll("READY")
        assertTrue(tick())
        assertTrue(posted.isEmpty())
        // The owner check fails first, so the status URL is never fetched and no further tick is
        // queued.
        assertTrue(server.requestsTo("/status").isEmpty())
        assertFalse(tick())
    }
}
