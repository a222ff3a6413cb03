/*
 * Drives the NativeHaptics bridge through the app harness and reads the WebView's shadow to see
 * which haptic, if any, was performed. An unrecognised kind still answers success but leaves the
 * last performed haptic unchanged, while a known kind such as "confirm" maps to the matching
 * HapticFeedbackConstants value.
 */
package ai.lordatec.app.haptics

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import android.view.HapticFeedbackConstants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class HapticsTest {
    @Test
    fun knownKindPerformsItsHapticOnTheWebViewAndAnUnknownOneNone() {
        val app = AppHarness()
        // This value is read first, so the unknown kind is judged by no change rather than by any
        // particular starting value.
        val before = shadowOf(app.webView).lastHapticFeedbackPerformed()
        assertTrue(app.call("NativeHaptics", "perform", JSONObject().put("kind", "buzz")).getBoolean("success"))
        app.pump()
        assertEquals(before, shadowOf(app.webView).lastHapticFeedbackPerformed())
        app.call("NativeHaptics", "perform", JSONObject().put("kind", "confirm"))
        app.pump()
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(app.webView).lastHapticFeedbackPerformed())
    }
}
