/*
 * Checks NativeBilling in a build with no store. Product lookup returns nothing, purchase reports
 * unavailable, restore finds no purchases and drops none, consume reports false, and diagnostics
 * are still accepted.
 */
package ai.lordatec.app.billing

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import com.getcapacitor.JSArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class BillingTest {
    @Test
    fun flavorWithoutAStoreOffersNothingAndOwnsNothing() {
        val app = AppHarness()
        // A rejected call's reply has no data object, so getJSONObject throws and the test fails.
        fun data(method: String, options: JSONObject = JSONObject()) =
            app.call("NativeBilling", method, options).getJSONObject("data")
        assertEquals(0, data("products", JSONObject().put("productIds", JSArray().put("pro.monthly"))).getJSONArray("products").length())
        assertEquals(
            "unavailable",
            data("purchase", JSONObject().put("productId", "pro.monthly").put("intentId", "i1")).getString("outcome"),
        )
        val restored = data("restorePurchases")
        assertEquals(0, restored.getJSONArray("purchases").length())
        assertEquals(0, restored.getInt("dropped"))
        assertFalse(data("consume", JSONObject().put("productId", "pro.monthly").put("token", "t")).getBoolean("consumed"))
        // This call is checked only for success, and any returned data is ignored.
        assertTrue(app.call("NativeBilling", "reportRestoreDiagnostics", JSONObject().put("malformed", 2)).getBoolean("success"))
    }
}
