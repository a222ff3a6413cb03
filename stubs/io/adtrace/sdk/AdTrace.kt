// Stand-in for the AdTrace attribution SDK, an ad service this project cannot ship: it keeps in
// memory what the app hands it (config, sessions, push token) and answers from that. It reaches
// no server.
package io.adtrace.sdk

import android.content.Context
import java.util.UUID

object AdTrace {
    /** The config handed to [onCreate], or null before it. */
    @Volatile
    var config: AdTraceConfig? = null
        private set

    /** Sessions begun by [onResume] since [onCreate]. */
    @Volatile
    var sessions = 0
        private set

    /** True between an [onResume] and the next [onPause]. */
    @Volatile
    var resumed = false
        private set

    @Volatile
    var pushToken: String? = null
        private set

    @Volatile
    private var adid: String? = null

    @JvmStatic
    fun onCreate(config: AdTraceConfig) {
        this.config = config
        sessions = 0
        resumed = false
    }

    /** A session before [onCreate] is not tracked; the first tracked one assigns this install's adid. */
    @JvmStatic
    fun onResume() {
        if (config == null) return
        sessions++
        resumed = true
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "")
    }

    @JvmStatic
    fun onPause() {
        resumed = false
    }

    @JvmStatic
    fun setPushToken(token: String, context: Context) {
        pushToken = token
    }

    /** Null until a session has been tracked. */
    @JvmStatic
    fun getAdid(): String? = adid

    /** A probe names, under [UNINSTALL_PROBE_KEY], the push token this install was handed. */
    @JvmStatic
    fun isAdTraceUninstallDetectionPayload(data: Map<String, String>): Boolean =
        pushToken != null && data[UNINSTALL_PROBE_KEY] == pushToken

    /** Forgets everything it was handed, as a fresh install would start. */
    fun resetForTest() {
        config = null
        sessions = 0
        resumed = false
        pushToken = null
        adid = null
    }

    const val UNINSTALL_PROBE_KEY = "adtrace_uninstall_probe"
}

class AdTraceConfig(val context: Context, val appToken: String, val environment: String) {
    var logLevel: LogLevel? = null
        private set
    var defaultTracker: String? = null
        private set

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setDefaultTracker(tracker: String) {
        defaultTracker = tracker
    }
}

enum class LogLevel { VERBOSE, SUPRESS }
