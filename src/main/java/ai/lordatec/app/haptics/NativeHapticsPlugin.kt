package ai.lordatec.app.haptics

import android.os.Build
import android.util.Log
import android.view.HapticFeedbackConstants
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

const val NATIVE_HAPTICS_CONTRACT_VERSION: Int = 1

/**
 * Which HapticFeedbackConstants value backs each platform-neutral pattern; null for unknown kinds.
 * REJECT and CONFIRM need Android 11 (API 30); below that LONG_PRESS and VIRTUAL_KEY stand in.
 * For example, ("reject", 29) gives LONG_PRESS, ("reject", 30) gives REJECT, and a null or unknown
 * kind gives null.
 */
fun hapticConstant(kind: String?, sdk: Int): Int? = when (kind) {
    "reject" -> if (sdk >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS
    "tick" -> HapticFeedbackConstants.CLOCK_TICK
    "press" -> HapticFeedbackConstants.VIRTUAL_KEY
    "confirm" -> if (sdk >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY
    else -> null
}

// Plays the platform haptic for a pattern kind on the web view; kinds without a constant resolve silently.
@CapacitorPlugin(name = "NativeHaptics")
class NativeHapticsPlugin : Plugin() {
    @PluginMethod
    fun perform(call: PluginCall) {
        val constant = hapticConstant(call.getString("kind"), Build.VERSION.SDK_INT)
        if (constant != null) {
            // The haptic touches the web view, so it runs on the main thread; a missing bridge or
            // view skips it silently.
            bridge?.executeOnMainThread {
                try {
                    bridge?.webView?.performHapticFeedback(constant)
                } catch (error: RuntimeException) {
                    Log.w(TAG, "haptic failed: ${error.javaClass.simpleName}")
                }
            }
        }
        // Resolves right away, before the haptic runs and even for unknown kinds, so the JS caller
        // never waits or fails.
        call.resolve()
    }

    @PluginMethod
    fun contractVersion(call: PluginCall) {
        call.resolve(JSObject().put("version", NATIVE_HAPTICS_CONTRACT_VERSION))
    }

    companion object {
        private const val TAG = "NativeHaptics"
    }
}
