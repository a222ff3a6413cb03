package ai.lordatec.app.push

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** What FCM hands a registered device, its token, without Firebase settings or a network. */
@Implements(FirebaseMessaging::class)
class FcmDevice {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token)

    companion object {
        var token = "fcm-token-1"

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging {
            // Built without Firebase's settings; the instance carries this shadow as Robolectric's own would.
            val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
            val instance = (unsafe.get(null) as sun.misc.Unsafe).allocateInstance(FirebaseMessaging::class.java)
            FirebaseMessaging::class.java.getDeclaredField("__robo_data__").apply { isAccessible = true }
                .set(instance, FcmDevice())
            return instance as FirebaseMessaging
        }
    }
}
