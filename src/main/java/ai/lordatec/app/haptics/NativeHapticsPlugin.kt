package ai.lordatec.app.haptics

import android.os.Build
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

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
