package ai.lordatec.app

import ai.lordatec.app.media.MediaPlaybackService
import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.media3.session.MediaSessionService
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Launches [MainActivity] under Robolectric and plays the page's part: bridge calls go to
 * Capacitor's MessageHandler as the page posts them, and every script the native side evaluates
 * in the WebView (replies, events) is kept in order. It also does the device's part that
 * Robolectric lacks: a WebView package, the service-worker hook, and delivering the services the
 * app starts (and, through [bindService], binds).
 */
class AppHarness(launch: Intent? = null) {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launch)
    val activity: MainActivity get() = controller.get()
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0
    private var nextCallback = 0
    private var read = 0

    init {
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "130.0.6723.102"
            },
        )
        CapturingWebView.scripts.clear()
        bindable(
            Intent(MediaSessionService.SERVICE_INTERFACE)
                .setClassName(RuntimeEnvironment.getApplication(), MediaPlaybackService::class.java.name),
        )
        controller.setup()
        pump()
    }

    val webView: WebView get() = activity.bridge.webView

    private val messageHandler: MessageHandler
        get() = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler

    /** Posts a call as the page does and returns its callbackId. */
    fun post(pluginId: String, methodName: String, options: JSONObject = JSONObject()): String {
        val callbackId = "cb${++nextCallback}"
        messageHandler.postMessage(
            JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString(),
        )
        return callbackId
    }

    /** Posts a call and returns its first reply (`success`, `data` or `error`). */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMs: Long = 10_000): JSONObject {
        val id = post(pluginId, methodName, options)
        return await(timeoutMs) { it.optString("callbackId") == id }
            ?: throw AssertionError("no reply to $pluginId.$methodName")
    }

    /** Subscribes to a plugin event as the page's addListener does; returns its callbackId. */
    fun listen(pluginId: String, eventName: String): String =
        post(pluginId, "addListener", JSONObject().put("eventName", eventName))

    /** Every reply the native side sent to the page so far, in order. */
    fun replies(): List<JSONObject> = CapturingWebView.scripts.toList().mapNotNull(::replyOf)

    /** The data of each event delivered to the listener [callbackId]. */
    fun events(callbackId: String): List<JSONObject> =
        replies().filter { it.optString("callbackId") == callbackId }.mapNotNull { it.optJSONObject("data") }

    /** Pumps until a reply matching [match] arrives, or null after [timeoutMs]. */
    fun await(timeoutMs: Long = 10_000, match: (JSONObject) -> Boolean): JSONObject? {
        var found: JSONObject? = null
        until(timeoutMs) { found = replies().firstOrNull(match); found != null }
        return found
    }

    /** Runs the app, device time passing as real time does, until [condition] holds; false when it still fails after [timeoutMs]. */
    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        pump()
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            run(STEP_MS)
        }
        return true
    }

    /** Runs the app for [ms] of device time, stepping the clock as the background threads work. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            pump()
            left -= STEP_MS
        }
    }

    /** Scripts evaluated since the last call, in order. */
    fun newScripts(): List<String> {
        val all = CapturingWebView.scripts.toList()
        return all.drop(read).also { read = all.size }
    }

    /** Runs the main looper and delivers started and stopped services, as the device would. */
    fun pump() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = app.nextStartedService ?: break
                service<Service>(intent).withIntent(intent).startCommand(0, ++startId)
            }
            while (true) {
                val intent = app.nextStoppedService ?: break
                services.remove(Class.forName(intent.component!!.className))?.destroy()
            }
            for ((type, service) in services.entries.toList()) {
                if (shadowOf(service.get()).isStoppedBySelf) services.remove(type)?.destroy()
            }
        }
    }

    /** The running instance of a service, created on first use as the device would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(intent: Intent): ServiceController<T> {
        val type = Class.forName(intent.component!!.className)
        return services.getOrPut(type) {
            Robolectric.buildService(type as Class<Service>, intent).create()
        } as ServiceController<T>
    }

    /**
     * Lets the app bind [intent]'s service as the device would: the service is created, if it
     * is not running yet, when the binding connects, and its own binder answers.
     */
    fun bindable(intent: Intent) {
        val binder = object : Binder() {
            private val real by lazy { service<Service>(intent).get().onBind(intent)!! }

            override fun queryLocalInterface(descriptor: String): IInterface? = real.queryLocalInterface(descriptor)

            override fun getInterfaceDescriptor(): String? = real.interfaceDescriptor

            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
                real.transact(code, data, reply, flags)
        }
        shadowOf(RuntimeEnvironment.getApplication())
            .setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, binder)
    }

    fun <T : Service> running(type: Class<T>): T? = services[type]?.get()?.let(type::cast)

    fun finish() {
        controller.pause().stop().destroy()
        services.values.toList().forEach { it.destroy() }
        services.clear()
    }

    companion object {
        const val STEP_MS = 20L

        private const val PREFIX = "window.Capacitor.fromNative("

        /** A device with no cookies yet, whose WorkManager runs through its test driver, each job at once. */
        fun resetCookiesAndWorkManager() {
            ShadowCookieManager.resetCookies()
            WorkManagerTestInitHelper.initializeTestWorkManager(
                RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
        }

        fun replyOf(script: String): JSONObject? =
            if (script.startsWith(PREFIX)) JSONObject(script.removePrefix(PREFIX).removeSuffix(")")) else null
    }
}

/** Keeps every script evaluated in a WebView, where Robolectric keeps only the last. */
@Implements(WebView::class)
class CapturingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }
}

/** The device's service-worker controller, which Capacitor hooks to serve the page's workers. */
@Implements(ServiceWorkerController::class)
class DeviceServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = Controller

        private object Controller : ServiceWorkerController() {
            var client: ServiceWorkerClient? = null
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {
                this.client = client
            }
        }
    }
}
