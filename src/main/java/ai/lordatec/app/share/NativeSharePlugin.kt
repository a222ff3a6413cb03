package ai.lordatec.app.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.IntentCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Version of the `NativeShare` bridge contract, reported by `contractVersion`. Bump it when the
 * plugin's wire shape changes.
 */
const val NATIVE_SHARE_CONTRACT_VERSION = 1

/**
 * Out-share and in-share. Out-share ([shareText]) opens the system chooser. In-share
 * ([handleOnNewIntent] + first-launch [load]) copies a shared audio file into the cache off the
 * main thread and stages it; JS then pulls it with [takePendingShare] after the
 * [EVENT_NAME] event. Each intent is stamped with [HANDLED_EXTRA] so `onNewIntent` (warm) and
 * `load` (cold) can never both handle one share.
 */
@CapacitorPlugin(name = "NativeShare")
class NativeSharePlugin : Plugin() {

  private data class Share(val path: String, val name: String, val mimeType: String)

  override fun load() {
    /**
     * Copies notify through live, because the instance that started a copy may already be
     * destroyed.
     */
    live = this
    sweepOrphans() // Discard any share files we don't still need (e.g. an app-death leftover).
    handle(activity?.intent) // Cold start: handle the launching intent.
  }

  override fun handleOnNewIntent(intent: Intent) {
    super.handleOnNewIntent(intent)
    handle(intent) // Warm: a new share intent arriving while the app is alive.
  }

  override fun handleOnDestroy() {
    // Cleared only if still current, so a newer instance is not unset.
    if (live === this) live = null
    super.handleOnDestroy()
  }

  /** Pull the staged share (if any) out of native: {share: {path, name, mimeType}} or {share: null}. */
  @PluginMethod
  fun takePendingShare(call: PluginCall) {
    // Take-and-clear under the lock, so each share is handed over once. The JS then owns the file
    // until releaseShare.
    val share = synchronized(lock) { pending.also { pending = null } }
    call.resolve(
      JSObject().apply {
        if (share == null) put("share", JSONObject.NULL)
        else put(
          "share",
          JSObject().apply {
            put("path", share.path)
            put("name", share.name)
            put("mimeType", share.mimeType)
          },
        )
      },
    )
  }

  /** Release a file the JS is done with; only files inside the share directory are deleted. */
  @PluginMethod
  fun releaseShare(call: PluginCall) {
    val path = call.getString("path")
    // A missing path or a path outside the share directory resolves without deleting anything.
    if (path != null && SharedAudio.isInside(shareDir(context).absolutePath, path)) File(path).delete()
    call.resolve()
  }

  /** Open the system chooser with a text share sheet (optional title) and resolve as soon as the
   * chooser is launched; the user's eventual target selection is not observed. */
  @PluginMethod
  fun shareText(call: PluginCall) {
    val text = call.getString("text")
    if (text.isNullOrBlank()) {
      call.reject("text is required")
      return
    }
    val act = activity ?: run {
      call.reject("no activity")
      return
    }
    val send = Intent(Intent.ACTION_SEND)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_TEXT, text)
      .apply { call.getString("title")?.let { putExtra(Intent.EXTRA_TITLE, it) } }
    act.runOnUiThread {
      try {
        act.startActivity(Intent.createChooser(send, call.getString("title")))
        call.resolve()
      } catch (e: Exception) {
        call.reject("share failed", e)
      }
    }
  }

  /** Reports the wire contract version this build was compiled against. */
  @PluginMethod
  fun contractVersion(call: PluginCall) {
    call.resolve(JSObject().apply { put("version", NATIVE_SHARE_CONTRACT_VERSION) })
  }

  private fun handle(intent: Intent?) {
    if (intent == null || !SharedAudio.accepts(intent.action, intent.type)) return
    if (intent.getBooleanExtra(HANDLED_EXTRA, false)) return // Already handled (warm + cold both fired).
    if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return // Recents, not a fresh share.

    // The stamp is set before copying starts, so a redelivered intent is skipped even if the copy
    // fails.
    intent.putExtra(HANDLED_EXTRA, true)
    // Falls back to the first clipData item when EXTRA_STREAM is absent.
    val uri: Uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
      ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
      ?: run {
        Log.w(TAG, "share ignored: no stream")
        return
      }
    // The application context outlives this plugin and its activity while the copy is queued.
    val appContext = context.applicationContext
    val declaredType = intent.type

    // The counter is raised before queuing, so a sweep in between sees the copy in flight.
    synchronized(lock) { copying++ }
    executor.execute { copy(appContext, uri, declaredType) }
  }

  /** Copy the shared audio to a staged file, then notify JS to fetch it. All I/O here, off main. */
  private fun copy(appContext: Context, uri: Uri, declaredType: String?) {
    var staged: File? = null
    try {
      val resolver = appContext.contentResolver
      val mimeType = resolver.getType(uri)?.takeIf { it.startsWith("audio/") }
        ?: declaredType?.takeIf { it != "audio/*" }.orEmpty()
      val raw = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      }
      val name = SharedAudio.safeName(raw, mimeType)

      val dir = shareDir(appContext).apply { mkdirs() }
      // Timestamp prefix keeps staged file names unique.
      val file = File(dir, "${System.currentTimeMillis()}-$name")
      // Recorded before writing, so a partly written file is deleted on failure.
      staged = file
      (resolver.openInputStream(uri) ?: throw IllegalStateException("no stream")).use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
      }

      val old = synchronized(lock) { pending.also { pending = Share(file.absolutePath, name, mimeType) } }
      // A newer share replaces an untaken one, and the replaced file is deleted.
      old?.let { File(it.path).delete() }

      // With no live instance the share stays pending for takePendingShare.
      live?.notifyListeners(EVENT_NAME, JSObject())
    } catch (e: Exception) {
      // Log only the exception class, never the message: the message can carry a content URI or a
      // sandboxed path.
      Log.w(TAG, "share copy failed: ${e::class.java.simpleName}")
      staged?.delete()
    } finally {
      synchronized(lock) { copying-- }
    }
  }

  /** Delete any staged file the JS hasn't taken, except the pending one. Skipped entirely while a
   * share is being copied (`copying > 0`). */
  private fun sweepOrphans() {
    val keep = synchronized(lock) {
      // This return leaves sweepOrphans entirely, so nothing is swept during a copy.
      if (copying > 0) return
      pending?.path
    }
    // listFiles is null when the directory does not exist yet, and then nothing is deleted.
    shareDir(context).listFiles()?.forEach { if (it.absolutePath != keep) it.delete() }
  }

  companion object {
    const val EVENT_NAME = "shareReceived"
    private const val TAG = "NativeShare"
    private const val SHARE_DIR = "shared-audio"

    // Stamped onto the Activity intent once handled so warm + cold can't double-fire.
    private const val HANDLED_EXTRA = "ai.lordatec.app.share.HANDLED"

    /**
     * One thread, so copies and pending swaps happen in arrival order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val lock = Any()
    private var pending: Share? = null
    private var copying = 0

    @Volatile
    private var live: NativeSharePlugin? = null // The currently loaded plugin instance, if any.

    private fun shareDir(context: Context) = File(context.cacheDir, SHARE_DIR)
  }
}
