package ai.lordatec.app.push

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Native device registration, independent of the WebView. Authenticates with the WebView session cookie
// read from the shared CookieManager storage. Every failure is swallowed and logged: registration must
// never crash the caller.
object PushRegistration {
    private const val TAG = "LordatecPushReg"
    private const val PREFS_NAME = "lordatec_push"
    private const val KEY_API_BASE = "apiBase"
    private const val TIMEOUT_MS = 30_000

    // Persists the API base so later registrations without an explicit base can find it.
    fun rememberApiBase(ctx: Context, apiBase: String) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_API_BASE, apiBase).apply()
        } catch (t: Throwable) {
            Log.w(TAG, "apiBase persist failed: ${t.javaClass.simpleName}")
        }
    }

    private fun apiBase(ctx: Context): String? = try {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_API_BASE, null)
    } catch (_: Throwable) {
        null
    }

    fun register(ctx: Context, token: String, base: String? = null): Boolean {
        // An explicit base wins over the persisted one. With neither, nothing is sent and the call
        // reports false.
        val apiBase = base ?: apiBase(ctx) ?: run {
            Log.w(TAG, "no apiBase known — skipping device registration")
            return false
        }
        val body = JSONObject().put("token", token).put("platform", "ANDROID")
        return send("POST", "$apiBase/api/v1/me/push-devices", body)
    }

    fun unregister(ctx: Context, token: String): Boolean {
        // Unregister only ever uses the persisted base.
        val base = apiBase(ctx) ?: return false
        val body = JSONObject().put("token", token)
        return send("DELETE", "$base/api/v1/me/push-devices", body)
    }

    private fun send(method: String, url: String, body: JSONObject): Boolean {
        // The cookie is looked up for this exact URL, so only cookies scoped to it are sent. A
        // CookieManager failure is treated as having no session.
        val cookie = try { CookieManager.getInstance().getCookie(url) } catch (_: Throwable) { null }
        if (cookie.isNullOrBlank()) {
            // No web session yet: registration is deferred to the next foreground.
            Log.i(TAG, "no session cookie — deferring registration to the next foreground")
            return false
        }
        var conn: HttpURLConnection? = null
        return try {
            // The body is encoded to UTF-8 bytes first, because the fixed streaming length must be
            // the byte count, not the character count.
            val data = body.toString().toByteArray(Charsets.UTF_8)
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.doOutput = true
            conn.doInput = true
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            // Redirects are not followed, so a 3xx falls outside 200..299 and counts as a failure.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Cookie", cookie)
            conn.setFixedLengthStreamingMode(data.size)
            conn.outputStream.use { it.write(data) }
            val code = conn.responseCode // force the request to complete and check the status
            Log.i(TAG, "device registration -> $code")
            code in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "device registration failed: ${e.javaClass.simpleName}")
            false
        } finally {
            // This runs on success and failure alike, so the connection is always released.
            conn?.disconnect()
        }
    }
}
