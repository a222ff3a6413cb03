package ai.lordatec.app.push

import android.util.Log
import androidx.work.Data
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Version of the NativePush JS contract, reported by [NativePushPlugin.contractVersion]. */
const val NATIVE_PUSH_CONTRACT_VERSION = 1

/**
 * The page's way to device registration ([PushRegistration]) and to the native status poll
 * ([StatusPollScheduler]). Registration runs off the main thread with the current FCM token; one
 * that finds no web session yet is tried again on the next foreground.
 */
@CapacitorPlugin(name = "NativePush")
class NativePushPlugin : Plugin() {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Set while a registration waits for a web session; the next foreground retries it. */
    @Volatile
    private var deferred = false

    @PluginMethod
    fun register(call: PluginCall) {
        val apiBase = call.getString("apiBase")
        if (apiBase.isNullOrBlank()) {
            call.reject("apiBase is required", "invalid_args")
            return
        }
        PushRegistration.rememberApiBase(context, apiBase)
        withToken(call) { token ->
            val registered = PushRegistration.register(context, token)
            deferred = !registered
            call.resolve(JSObject().put("registered", registered))
        }
    }

    @PluginMethod
    fun unregister(call: PluginCall) {
        deferred = false
        withToken(call) { token ->
            call.resolve(JSObject().put("unregistered", PushRegistration.unregister(context, token)))
        }
    }

    @PluginMethod
    fun armStatusPoll(call: PluginCall) {
        val data = Data.Builder()
        for (key in REQUIRED_POLL_KEYS) {
            val value = call.getString(key)
            if (value.isNullOrBlank()) {
                call.reject("$key is required", "invalid_args")
                return
            }
            data.putString(key, value)
        }
        call.getString(StatusPollWorker.KEY_UI_LOCALE)?.let { data.putString(StatusPollWorker.KEY_UI_LOCALE, it) }
        StatusPollScheduler.arm(context, data.build(), call.getString(StatusPollWorker.KEY_RECORDING_ID)!!)
        call.resolve()
    }

    @PluginMethod
    fun cancelStatusPoll(call: PluginCall) {
        val recordingId = call.getString("recordingId")
        if (recordingId.isNullOrBlank()) {
            call.reject("recordingId is required", "invalid_args")
            return
        }
        StatusPollScheduler.cancel(context, recordingId)
        call.resolve()
    }

    @PluginMethod
    fun cancelAllStatusPolls(call: PluginCall) {
        StatusPollScheduler.cancelAll(context)
        call.resolve()
    }

    @PluginMethod
    fun contractVersion(call: PluginCall) {
        call.resolve(JSObject().put("version", NATIVE_PUSH_CONTRACT_VERSION))
    }

    override fun handleOnResume() {
        super.handleOnResume()
        if (!deferred) return
        fetchToken({ token -> deferred = !PushRegistration.register(context, token) }, {})
    }

    override fun handleOnDestroy() {
        executor.shutdown()
        super.handleOnDestroy()
    }

    /** Runs [block] on the executor with the FCM token; rejects the call when there is none. */
    private fun withToken(call: PluginCall, block: (String) -> Unit) =
        fetchToken(block) { call.reject("no FCM token", "token_unavailable") }

    private fun fetchToken(onToken: (String) -> Unit, onMissing: () -> Unit) {
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token -> executor.execute { onToken(token) } }
                .addOnFailureListener {
                    Log.w(TAG, "FCM token unavailable: ${it.javaClass.simpleName}")
                    onMissing()
                }
        } catch (e: Exception) {
            // No Firebase settings in this build: there is no token to register.
            Log.w(TAG, "FCM unavailable: ${e.javaClass.simpleName}")
            onMissing()
        }
    }

    companion object {
        private const val TAG = "NativePush"
        private val REQUIRED_POLL_KEYS = listOf(
            StatusPollWorker.KEY_RECORDING_ID,
            StatusPollWorker.KEY_OWNER_ID,
            StatusPollWorker.KEY_OWNER_CHECK_URL,
            StatusPollWorker.KEY_STATUS_URL,
            StatusPollWorker.KEY_NOTIFIED_URL,
        )
    }
}
