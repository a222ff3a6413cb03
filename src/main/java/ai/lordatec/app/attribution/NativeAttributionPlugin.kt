/*
 * Exposes the Adtrace adid and a contract version to the Capacitor web layer as the
 * NativeAttribution plugin. Both methods resolve their call and never reject it, so the page gets
 * a null adid, not an error, when the SDK has no adid or throws.
 */
package ai.lordatec.app.attribution

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import io.adtrace.sdk.AdTrace

/**
 * Version of the NativeAttribution JS contract.
 */
const val NATIVE_ATTRIBUTION_CONTRACT_VERSION = 1

@CapacitorPlugin(name = "NativeAttribution")
class NativeAttributionPlugin : Plugin() {
    /**
     * Resolves with the Adtrace adid, or null if the SDK has none or fails.
     */
    @PluginMethod
    fun getAdid(call: PluginCall) {
        var adid: String? = null
        try {
            // A null, empty or whitespace-only adid becomes null here, so the page sees a single
            // kind of absent value.
            adid = AdTrace.getAdid().takeUnless { it.isNullOrBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "adid unavailable: ${e.javaClass.simpleName}")
        }
        call.resolve(
            JSObject().apply { put("adid", adid ?: JSObject.NULL) },
        )
    }

    @PluginMethod
    fun contractVersion(call: PluginCall) {
        call.resolve(JSObject().put("version", NATIVE_ATTRIBUTION_CONTRACT_VERSION))
    }

    companion object {
        private const val TAG = "NativeAttribution"
    }
}
