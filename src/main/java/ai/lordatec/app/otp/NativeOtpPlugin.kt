package ai.lordatec.app.otp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

const val NATIVE_OTP_CONTRACT_VERSION = 1

/**
 * OTP receive channel built on the Play Services SMS user-consent API.
 *
 * The flow is receiver-first, then consent. `startListening()` registers a
 * dynamic `SMS_RETRIEVED` receiver, holds the plugin call, and arms the
 * user-consent API. When a message arrives, `onReceive()` launches the system
 * consent dialog (`EXTRA_CONSENT_INTENT`); the user's confirmation returns the
 * message in the activity callback, which extracts the 6-digit code in-process
 * and fires the `otpCode` event. The raw message body never leaves the device.
 *
 * The consent API is one-shot (it never re-arms itself), so every terminal
 * outcome re-arms while the receiver is registered.
 */
@CapacitorPlugin(name = "NativeOtp")
class NativeOtpPlugin : Plugin() {

    private var receiver: BroadcastReceiver? = null
    private var pending: PluginCall? = null

    @PluginMethod
    fun startListening(call: PluginCall) {
        // Re-entrant start replaces any previous listener first.
        stopReceiver()

        // No context: resolve without listening.
        val ctx = context ?: return call.resolve()

        val new = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                if (intent?.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent.extras ?: return
                // A broadcast without a Status extra is ignored and does not re-arm.
                val status = statusFrom(extras) ?: return
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val consent = consentIntent(extras)
                        val held = pending
                        // With no held call (stopListening has run), the message is ignored and no
                        // dialog is shown.
                        if (consent != null && held != null) {
                            // The callback name must match the @ActivityCallback method name
                            // handleConsent below; the held call carries the consent result back
                            // there.
                            startActivityForResult(held, consent, "handleConsent")
                        }
                    }
                    // TIMEOUT or any error: the consent API has stopped
                    // listening — re-arm so a later code still lands.
                    else -> armConsent()
                }
            }
        }

        // Must be registered before the consent API starts listening, or the
        // first message can be broadcast into the void. The receiver is
        // exported and gated by the Play Services SEND permission.
        ContextCompat.registerReceiver(
            ctx,
            new,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        // Stored only after registration succeeds, so stopReceiver never tries to unregister a
        // receiver that was never registered.
        receiver = new

        // Hold the call so the async consent result can be launched against it.
        call.setKeepAlive(true)
        // Saved with keep-alive so the bridge keeps the call after resolve() below; stopReceiver
        // undoes both with setKeepAlive(false) and releaseCall.
        bridge.saveCall(call)
        pending = call

        armConsent()
        // Resolves at once: startListening only confirms the listener is armed, and codes arrive
        // later through the otpCode event.
        call.resolve()
    }

    private fun armConsent() {
        val ctx = context ?: return
        // A null sender accepts a consent prompt for a message from any number.
        SmsRetriever.getClient(ctx).startSmsUserConsent(null)
    }

    @PluginMethod
    fun stopListening(call: PluginCall) {
        stopReceiver()
        call.resolve()
    }

    @PluginMethod
    fun contractVersion(call: PluginCall) {
        val result = JSObject()
        result.put("version", NATIVE_OTP_CONTRACT_VERSION)
        call.resolve(result)
    }

    @ActivityCallback
    private fun handleConsent(call: PluginCall?, result: ActivityResult?) {
        // Returns before the try, so the finally re-arm does not run for a null call.
        if (call == null) return
        try {
            if (result == null || result.resultCode != Activity.RESULT_OK) {
                // The user dismissed or declined the prompt — the API is spent;
                // re-arm below.
                return
            }
            val message = result.data
                ?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
                ?: return
            // The raw body is parsed in-process and never leaves it. Only the
            // fixed-length digit code crosses to TS via the event listener.
            val code = extractOtpCode(message) ?: return
            val payload = JSObject()
            payload.put("code", code)
            notifyListeners(EVENT_NAME, payload)
        } finally {
            // Re-arm on every outcome unless stopListening has torn down the
            // receiver, so a later code still lands.
            if (receiver != null) armConsent()
        }
    }

    private fun stopReceiver() {
        val old = receiver
        val held = pending
        // Fields are cleared before unregistering, so a handleConsent finally that runs afterwards
        // sees receiver == null and stops re-arming, and a second stop finds nothing to release.
        receiver = null
        pending = null
        if (held != null) {
            held.setKeepAlive(false)
            bridge?.releaseCall(held)
        }
        if (old != null) {
            try {
                // With no context the receiver is dropped without being unregistered.
                context?.unregisterReceiver(old)
            } catch (_: IllegalArgumentException) {
                // Already unregistered (double-stop) — teardown stays idempotent.
            }
        }
    }

    override fun handleOnDestroy() {
        // Release the receiver and the held call together so neither leaks
        // across a plugin teardown.
        stopReceiver()
        // Our teardown runs before the superclass, while the bridge and context are still
        // reachable.
        super.handleOnDestroy()
    }

    // The typed Parcelable getter is API 33+; older devices take the
    // deprecated untyped path.
    @Suppress("DEPRECATION")
    private fun <T : Parcelable> parcelable(extras: Bundle, key: String, type: Class<T>): T? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelable(key, type)
        } else {
            extras.getParcelable(key) as? T
        }

    private fun consentIntent(extras: Bundle): Intent? =
        parcelable(extras, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)

    private fun statusFrom(extras: Bundle): Status? =
        parcelable(extras, SmsRetriever.EXTRA_STATUS, Status::class.java)

    companion object {
        // Event name the web layer subscribes to via
        // `nativeOtp.addListener("otpCode", ...)`.
        const val EVENT_NAME = "otpCode"
    }
}
