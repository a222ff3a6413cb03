/*
 * Replaces SmsRetriever.getClient under Robolectric with a client whose tasks complete at once
 * with a null result, and counts every startSmsUserConsent call in consentArmed.
 */
package ai.lordatec.app.otp

import android.content.Context
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Play services' SMS user-consent client as the device has it: it counts each arming. */
@Implements(SmsRetriever::class)
class PlayServicesSms {
    companion object {
        /**
         * This counter is static and never reset here; tests zero it themselves.
         */
        var consentArmed = 0

        @JvmStatic
        @Implementation
        fun getClient(context: Context): SmsRetrieverClient = Client(context)
    }

    private class Client(context: Context) : SmsRetrieverClient(context) {
        /**
         * The plain retriever completes too but is not counted.
         */
        override fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)

        override fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> {
            consentArmed++
            return Tasks.forResult(null)
        }
    }
}
