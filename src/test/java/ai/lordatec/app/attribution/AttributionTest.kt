/*
 * Checks how the app sets up the AdTrace SDK and how the activity lifecycle reaches it. A release
 * build uses production with suppressed logging. Each resume counts a session. The adid passes
 * through NativeAttribution. A debuggable build switches to sandbox with verbose logging.
 */
package ai.lordatec.app.attribution

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import android.content.pm.ApplicationInfo
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.LogLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class AttributionTest {
    @Test
    fun startConfiguresAdTraceAndActivitySessionsReachIt() {
        // The config is read before AppHarness starts any activity, so it must already have been
        // set when the application started.
        val config = AdTrace.config!!
        assertEquals("production", config.environment)
        assertEquals(LogLevel.SUPRESS, config.logLevel)
        assertEquals(Attribution.APP_TOKEN, config.appToken)
        assertEquals(AttributionChannel.DEFAULT_TRACKER, config.defaultTracker)
        val app = AppHarness()
        assertTrue(AdTrace.resumed)
        val sessions = AdTrace.sessions
        app.controller.pause()
        assertFalse(AdTrace.resumed)
        app.controller.resume()
        assertEquals(sessions + 1, AdTrace.sessions)

        val adid = app.call("NativeAttribution", "getAdid").getJSONObject("data")
        assertEquals(AdTrace.getAdid(), adid.getString("adid"))
        AdTrace.resetForTest()
        // Once the SDK has been reset, the bridge still answers, with a null adid.
        assertTrue(app.call("NativeAttribution", "getAdid").getJSONObject("data").isNull("adid"))

        // A debuggable build starts in the sandbox.
        app.activity.application.applicationInfo.flags += ApplicationInfo.FLAG_DEBUGGABLE
        // onCreate is called again by hand so that the setup reads the new debuggable flag.
        app.activity.application.onCreate()
        assertEquals("sandbox", AdTrace.config!!.environment)
        assertEquals(LogLevel.VERBOSE, AdTrace.config!!.logLevel)
    }
}
