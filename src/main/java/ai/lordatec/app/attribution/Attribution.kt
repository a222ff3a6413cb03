package ai.lordatec.app.attribution

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceConfig
import io.adtrace.sdk.LogLevel

/**
 * Wires the Adtrace attribution SDK into this binary: configuration, session
 * tracking through activity callbacks, and the FCM push token.
 */
object Attribution {
    const val APP_TOKEN = "YOUR_ADTRACE_APP_TOKEN"
    private const val TAG = "LordatecAttribution"

    /**
     * Starts Adtrace for this process.
     *
     * Best-effort: any exception from the SDK disables attribution for this
     * process instead of crashing the app.
     */
    fun start(app: Application) {
        try {
            // Infix `and` binds tighter than `!=`, so this reads as (flags and FLAG_DEBUGGABLE) !=
            // 0.
            val debuggable = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            val config =
                AdTraceConfig(app, APP_TOKEN, environment(debuggable)).apply {
                    setLogLevel(logLevel(debuggable))
                }
            // A null tracker leaves the SDK's default tracker unset.
            AttributionChannel.DEFAULT_TRACKER?.let { config.setDefaultTracker(it) }
            AdTrace.onCreate(config)
            // Registered only after AdTrace.onCreate returned, so resume and pause never reach an
            // SDK whose setup threw.
            app.registerActivityLifecycleCallbacks(SessionCallbacks)
        } catch (e: Exception) {
            Log.w(TAG, "attribution disabled for this process: ${e.javaClass.simpleName}")
            // Returning here also skips the push-token request.
            return
        }

        // Outside the try, so it is reached only when setup succeeded.
        requestPushToken(app)
    }

    /**
     * Hands Adtrace the FCM push token. Failures are logged and ignored.
     */
    fun reportPushToken(
        context: Context,
        token: String,
    ) {
        try {
            AdTrace.setPushToken(token, context)
        } catch (e: Exception) {
            Log.w(TAG, "push token not handed to Adtrace: ${e.javaClass.simpleName}")
        }
    }

    /**
     * True for Adtrace's uninstall-detection push payload; false if the SDK
     * throws.
     */
    fun isUninstallProbe(data: Map<String, String>): Boolean =
        try {
            AdTrace.isAdTraceUninstallDetectionPayload(data)
        } catch (e: Exception) {
            false
        }

    @Suppress("TooGenericExceptionCaught")
    private fun requestPushToken(app: Application) {
        // Shares the FCM token with Adtrace; a failure here is only logged.
        try {
            // The token arrives asynchronously and only the success listener reports it, so a
            // failed task is dropped without a log. The catch covers only exceptions thrown while
            // making the request.
            FirebaseMessaging
                .getInstance()
                .token
                .addOnSuccessListener { reportPushToken(app, it) }
        } catch (e: Exception) {
            Log.i(TAG, "no FCM token for Adtrace: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Forwards every activity's resume and pause to Adtrace's session tracking.
     */
    private object SessionCallbacks : Application.ActivityLifecycleCallbacks {
        /**
         * Only resume and pause are forwarded. The other callbacks stay empty on purpose to
         * satisfy the interface.
         */
        override fun onActivityCreated(
            activity: Activity,
            savedInstanceState: Bundle?,
        ) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityResumed(activity: Activity) {
            AdTrace.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            AdTrace.onPause()
        }

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle,
        ) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /** Sandbox for debuggable builds, production otherwise. */
    fun environment(debuggable: Boolean): String = if (debuggable) "sandbox" else "production"

    /**
     * Verbose on debuggable builds, fully suppressed elsewhere.
     */
    fun logLevel(debuggable: Boolean): LogLevel = if (debuggable) LogLevel.VERBOSE else LogLevel.SUPRESS
}
