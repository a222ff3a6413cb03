package ai.lordatec.app

import ai.lordatec.app.attribution.Attribution
import android.app.Application

/**
 * The process entry point. Starts attribution before the first Activity exists.
 */
class LordatecApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process and before any Activity exists, so the session callbacks catch the
        // first resume.
        Attribution.start(this)
    }
}
