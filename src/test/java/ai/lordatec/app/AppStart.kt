package ai.lordatec.app

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start outside a phone (see README): launches MainActivity and posts each bridge call
 * of the file named by -Dcalls (one JSON object a line: pluginId, methodName, options), printing
 * every reply and event that comes back to the page, in order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class AppStart {
    @Test
    fun start() {
        val calls = File(System.getProperty("calls") ?: "start-calls.jsonl")
        val app = AppHarness()
        app.newScripts().forEach(::println)
        for (line in calls.readLines().filter { it.isNotBlank() }) {
            val call = JSONObject(line)
            val id = app.post(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options") ?: JSONObject())
            println("> $id ${call.getString("pluginId")}.${call.getString("methodName")}")
            app.await(call.optLong("waitMs", 5_000)) { it.optString("callbackId") == id }
            app.run(SETTLE_MS)
            app.newScripts().forEach(::println)
        }
        app.finish()
    }

    private companion object {
        const val SETTLE_MS = 200L
    }
}
