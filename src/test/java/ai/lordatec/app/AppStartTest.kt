/*
 * Launches MainActivity through AppHarness and asks each bridge plugin for its contractVersion,
 * checking that the call succeeds and reports the number the page was built against.
 */
package ai.lordatec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class AppStartTest {
    @Test
    fun mainActivityComesUpAndEveryPluginAnswersContractVersion() {
        val app = AppHarness()
        // A plugin absent from the bridge gets no success reply, and a changed contract fails the
        // equality check, which names the plugin in its message.
        val expected = mapOf(
            "NativeRecorder" to 8, "NativeUpload" to 5, "NativeMedia" to 2, "NativeOtp" to 1,
            "NativePush" to 1, "NativeShare" to 1, "NativeAttribution" to 1, "NativeHaptics" to 1,
            "NativeBilling" to 5,
        )
        for ((plugin, version) in expected) {
            val reply = app.call(plugin, "contractVersion")
            assertTrue("$plugin: $reply", reply.getBoolean("success"))
            assertEquals(plugin, version, reply.getJSONObject("data").getInt("version"))
        }
        app.finish()
    }
}
