/*
 * Robolectric tests for the NativeShare bridge. They cover an audio ACTION_SEND at cold start and
 * while the app runs, staging its stream under a cleaned-up name, handing it to the page once,
 * releasing staged copies, and sending text out through a chooser. Before each test, setUp writes
 * the source bytes and registers a fake sending provider. The provider reads the file through the
 * companion field because Robolectric builds the provider itself.
 */
package ai.lordatec.app.share

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CapturingWebView::class, DeviceServiceWorkerController::class])
class ShareTest {
    /** The sending app's content provider, serving one audio file under a hostile display name. */
    class SenderFiles : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "audio/mp4"
        /**
         * One row whose display name holds parent-directory segments and a leading dot; the
         * cold-share test expects this to come out as "memo.m4a".
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("../../.memo.m4a")) }
        /**
         * Reads whatever file setUp last stored in the companion field, so the stream matches the
         * current test's bytes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Bytes count up and wrap (0..127, then -128..-1, repeated), so a truncated or shifted copy
     * fails the array comparison.
     */
    private val audio = ByteArray(4096) { it.toByte() }
    private val uri = Uri.parse("content://sender.files/memo")

    @Before
    fun setUp() {
        // The source sits in the app's own filesDir, which lets the cold test check that releasing
        // a path outside the staging area keeps it.
        source = File(RuntimeEnvironment.getApplication().filesDir, "sent.m4a").apply { writeBytes(audio) }
        // Registered under the same authority as the uri, so content resolution of EXTRA_STREAM
        // reaches SenderFiles.
        Robolectric.buildContentProvider(SenderFiles::class.java).create(ProviderInfo().apply { authority = "sender.files" })
    }

    private fun share(type: String) = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)

    /**
     * Each call consumes the pending share; "share" is JSON null when nothing is waiting.
     */
    private fun take(app: AppHarness): JSONObject = app.call("NativeShare", "takePendingShare").getJSONObject("data")

    @Test
    fun coldShareIsStagedUnderASafeNameAndHandedOverOnce() {
        // Passing the intent to the harness starts the activity with it, which is the cold-share
        // path.
        val app = AppHarness(share("audio/mp4"))
        app.run(200)
        val staged = take(app).getJSONObject("share")
        assertEquals("memo.m4a", staged.getString("name"))
        assertEquals("audio/mp4", staged.getString("mimeType"))
        // The staged path points at a copy, compared byte for byte with the source.
        val file = File(staged.getString("path"))
        assertArrayEquals(audio, file.readBytes())
        // A second take finds nothing, so a share is handed over only once.
        assertTrue(take(app).isNull("share"))

        // Releasing a file that was never staged still reports success, and the file survives.
        assertTrue(app.call("NativeShare", "releaseShare", JSONObject().put("path", source.absolutePath)).getBoolean("success"))
        assertTrue(source.exists())
        // Releasing the staged copy deletes it.
        app.call("NativeShare", "releaseShare", JSONObject().put("path", file.absolutePath))
        assertFalse(file.exists())
    }

    @Test
    fun warmShareNotifiesThePageAndANonAudioShareIsIgnored() {
        val app = AppHarness()
        val received = app.listen("NativeShare", "shareReceived")
        // A text/plain send is delivered to the running activity but leaves no pending share.
        app.controller.newIntent(share("text/plain"))
        app.run(200)
        assertTrue(take(app).isNull("share"))

        app.controller.newIntent(share("audio/mp4"))
        // Waits for the event carrying the listener's callback id.
        app.await { it.optString("callbackId") == received }
        // Exactly one shareReceived event for one share.
        assertEquals(1, app.events(received).size)
        assertEquals("memo.m4a", take(app).getJSONObject("share").getString("name"))
    }

    @Test
    fun shareTextOpensTheChooserAndBlankTextRejects() {
        val app = AppHarness()
        val reply = app.call("NativeShare", "shareText", JSONObject().put("text", "Listen to this").put("title", "Memo"))
        assertTrue(reply.getBoolean("success"))
        // The chooser is the next activity the shadow recorded.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Memo", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Listen to this", sent.getStringExtra(Intent.EXTRA_TEXT))
        // Whitespace-only text counts as blank and is rejected with success false.
        assertFalse(app.call("NativeShare", "shareText", JSONObject().put("text", "  ")).getBoolean("success"))
    }

    companion object {
        /**
         * Static so the provider, which the test cannot construct, can reach the file.
         */
        lateinit var source: File
    }
}
