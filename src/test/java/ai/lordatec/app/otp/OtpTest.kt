/*
 * Tests the NativeOtp bridge's SMS user-consent flow against PlayServicesSms, which counts each
 * arming of the consent listener. Helpers play Play services and the user. smsArrives sends the
 * retrieved-SMS broadcast carrying a consent intent, and userAnswers finds that intent started for
 * a result and returns the user's choice with the message text. Each answer is expected to re-arm
 * the listener, and only an accepted message yields an otpCode event.
 */
package ai.lordatec.app.otp

import ai.lordatec.app.AppHarness
import ai.lordatec.app.CapturingWebView
import ai.lordatec.app.DeviceServiceWorkerController
import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [CapturingWebView::class, DeviceServiceWorkerController::class, PlayServicesSms::class],
    instrumentedPackages = ["com.google.android.gms.auth.api.phone"],
)
class OtpTest {
    private val consentScreen = Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT")

    /** What Play services broadcasts when a message arrives: the consent screen to open. */
    private fun smsArrives(app: AppHarness) {
        // Play services holds the permission its broadcast is gated by.
        shadowOf(app.activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        app.activity.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentScreen),
        )
        app.pump()
    }

    private fun userAnswers(app: AppHarness, result: Int, message: String? = null) {
        val opened = shadowOf(app.activity).nextStartedActivityForResult
        // The consent screen must have been opened for a result, or the answer could not be
        // delivered to it.
        assertEquals(consentScreen.action, opened.intent.action)
        shadowOf(app.activity).receiveResult(
            opened.intent, result, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message),
        )
        app.pump()
    }

    @Test
    fun consentedMessageFiresItsCodeAndDeclineRearmsWithoutOne() {
        // consentArmed is shared companion state, so it is zeroed before counting arms.
        PlayServicesSms.consentArmed = 0
        val app = AppHarness()
        val codes = app.listen("NativeOtp", "otpCode")
        assertTrue(app.call("NativeOtp", "startListening").getBoolean("success"))
        assertEquals(1, PlayServicesSms.consentArmed)

        smsArrives(app)
        userAnswers(app, Activity.RESULT_CANCELED)
        assertTrue(app.events(codes).isEmpty())
        assertEquals(2, PlayServicesSms.consentArmed)

        smsArrives(app)
        // The message's digits are written in another script, while the expected code is in ASCII
        // digits.
        userAnswers(app, Activity.RESULT_OK, "Your code is ۱۲۳۴۵۶")
        assertEquals("123456", app.events(codes).single().getString("code"))
        // The listener re-arms after an accepted message too, not only after a decline.
        assertEquals(3, PlayServicesSms.consentArmed)
    }

    @Test
    fun afterStopListeningAMessageIsIgnored() {
        val app = AppHarness()
        app.call("NativeOtp", "startListening")
        app.call("NativeOtp", "stopListening")
        smsArrives(app)
        // No consent screen opened, so the broadcast after stopListening reached nothing.
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
    }
}
