/*
 * Bridges the NativeBilling JS calls to the StoreBillingSource that BillingChannel supplies in
 * load, and disposes that source in handleOnDestroy. Each store-backed method reads its arguments
 * and, when an argument is missing or there is no source, resolves at once with a fixed empty,
 * false or unavailable answer. Otherwise it hands the source a callback, and the call is resolved
 * only when the source invokes that callback. The private resolve helpers turn those results into
 * JSObject replies. With the BillingChannel shown, source returns null, so every store-backed
 * method takes the fallback path.
 */
package ai.lordatec.app.billing

import android.util.Log
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The native bridge's contract version.
 */
const val NATIVE_BILLING_CONTRACT_VERSION = 5

private const val TAG = "NativeBilling"

/**
 * The native billing JS surface. Every call goes to the flavor's
 * [StoreBillingSource]; without one it answers conservatively (nothing offered,
 * nothing owned).
 */
@CapacitorPlugin(name = "NativeBilling")
class NativeBillingPlugin : Plugin() {
    /**
     * Null until load runs, and it stays null when there is no context or the flavor ships no
     * source; each store-backed method checks it first.
     */
    private var source: StoreBillingSource? = null

    override fun load() {
        // Without a context, load returns early and source is left null, so BillingChannel is
        // never asked.
        val context = context ?: return
        source = BillingChannel.source(context)
    }

    @PluginMethod
    fun products(call: PluginCall) {
        // An absent productIds array becomes an empty request, and entries that read as empty
        // strings are skipped.
        val requested = stringList(call.getArray("productIds"))
        val src = source
        if (src == null) {
            resolveProducts(call, emptyList())
            return
        }
        // Filtering keeps the offered order and any repeats, unlike confirmedProducts. For
        // example, requested [a, b] with offered [b, x, a] resolves [b, a].
        src.products(requested) { offered ->
            // Play controls what a market echoes back; share only the ids
            // that survive the intersection test.
            resolveProducts(call, offered.filter { it.productId in requested })
        }
    }

    @PluginMethod
    fun purchase(call: PluginCall) {
        val productId = call.getString("productId")
        val intentId = call.getString("intentId")
        val src = source
        val activity = activity
        // Empty strings count as missing here; any missing id, source or activity answers
        // unavailable without starting a purchase.
        if (productId.isNullOrEmpty() || intentId.isNullOrEmpty() || src == null || activity == null) {
            resolveOutcome(call, PurchaseResult.UNAVAILABLE)
            return
        }
        src.purchase(activity, productId, intentId) { result ->
            resolveOutcome(call, result)
        }
    }

    @PluginMethod
    fun restorePurchases(call: PluginCall) {
        val src = source
        if (src == null) {
            // With no source, the reply is an empty purchases array with dropped 0.
            resolveRestored(call, RestoreResult.NOTHING)
            return
        }
        src.restorePurchases { result ->
            resolveRestored(call, result)
        }
    }

    @PluginMethod
    fun consume(call: PluginCall) {
        val productId = call.getString("productId")
        val purchaseToken = call.getString("token")
        val src = source
        // A missing product id, token or source resolves consumed false rather than rejecting the
        // call.
        if (productId.isNullOrEmpty() || purchaseToken.isNullOrEmpty() || src == null) {
            resolveConsumed(call, false)
            return
        }
        src.consume(productId, purchaseToken) { consumed ->
            resolveConsumed(call, consumed)
        }
    }

    /**
     * The page reporting how many restore entries it could not read. Only
     * logs the count and resolves empty.
     */
    @PluginMethod
    fun reportRestoreDiagnostics(call: PluginCall) {
        // An absent malformed field reads as 0, so nothing is logged and the call still resolves.
        val malformed = call.getInt("malformed") ?: 0
        if (malformed > 0) {
            Log.w(TAG, "restore reply malformed: $malformed entr(ies) this bridge could not read")
        }
        call.resolve()
    }

    /** States the native contract version shipped in this binary. */
    @PluginMethod
    fun contractVersion(call: PluginCall) {
        call.resolve(JSObject().put("version", NATIVE_BILLING_CONTRACT_VERSION))
    }

    override fun handleOnDestroy() {
        // Releases the source before the base class runs its own destroy handling.
        source?.dispose()
        super.handleOnDestroy()
    }

    private fun resolveProducts(
        call: PluginCall,
        products: List<MarketProduct>,
    ) {
        // Each product becomes {productId, price} under products, so an empty list resolves
        // {products: []}.
        val array = JSArray()
        for (product in products) {
            array.put(
                JSObject()
                    .put("productId", product.productId)
                    .put("price", product.price),
            )
        }
        call.resolve(JSObject().put("products", array))
    }

    private fun resolveRestored(
        call: PluginCall,
        result: RestoreResult,
    ) {
        val array = JSArray()
        for (purchase in result.purchases) {
            array.put(
                JSObject().apply {
                    put("productId", purchase.productId)
                    put("token", purchase.token)
                    put("intentId", purchase.intentId)
                },
            )
        }
        call.resolve(
            JSObject().apply {
                put("purchases", array)
                // dropped is the source's count of entries left out of purchases, passed through
                // unchanged.
                put("dropped", result.dropped)
            },
        )
    }

    private fun resolveConsumed(
        call: PluginCall,
        consumed: Boolean,
    ) {
        call.resolve(JSObject().put("consumed", consumed))
    }

    private fun resolveOutcome(
        call: PluginCall,
        result: PurchaseResult,
    ) {
        call.resolve(
            JSObject().apply {
                put("outcome", result.outcome)
                // For outcomes without a token, the token key is left out rather than sent as
                // null. PurchaseResult.purchased maps an empty token to unavailable, so a
                // purchased result built through it always carries a token.
                if (result.token != null) put("token", result.token)
            },
        )
    }

    private fun stringList(array: JSArray?): List<String> {
        if (array == null) return emptyList()
        val out = ArrayList<String>(array.length())
        for (i in 0 until array.length()) {
            val value = array.optString(i, "")
            // For example, ["a", "", "b"] yields [a, b].
            if (value.isNotEmpty()) out.add(value)
        }
        return out
    }
}
