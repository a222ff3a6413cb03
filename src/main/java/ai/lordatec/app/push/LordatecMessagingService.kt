package ai.lordatec.app.push

import ai.lordatec.app.attribution.Attribution
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM data payloads and surfaces them as Android notifications.
 *
 * `onMessageReceived` fires only for data messages (foreground or background).
 *
 * Payload: data keys `title`, `body`, `recordingId`, `event` and `uiLocale`,
 * delivered as strings in `message.data`. `recordingId` identifies the
 * recording the notification refers to, and `event` selects the notification
 * wording via [pushNotificationTextFor]; `title`, `uiLocale` and `body` are
 * passed on to [PushNotifications.post].
 *
 * Token registration is not done here beyond a rotation: [onNewToken] hands
 * the new token to [PushRegistration] and [Attribution].
 */
class LordatecMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data

        // Uninstall probes are silent and must never produce a notification.
        if (Attribution.isUninstallProbe(data)) return

        // A missing or blank recordingId drops the push, since the notification has nothing to
        // refer to.
        val recordingId = data["recordingId"]?.takeIf { it.isNotBlank() } ?: return
        // A missing event becomes "", which goes through the same unknown-event path and posts
        // nothing.
        val event = data["event"].orEmpty()
        val text = pushNotificationTextFor(event)
            ?: return // unknown event type: no notification.

        val ctx = applicationContext
        // The user silenced the status channel: drop the push.
        if (!PushNotifications.canPostStatusNotification(ctx)) {
            Log.i(TAG, "status channel silenced — dropping push")
            return
        }
        // title, uiLocale and body are passed as they are and may be null when the payload omits
        // them.
        PushNotifications.post(ctx, recordingId, text, data["title"], data["uiLocale"], data["body"])
    }

    override fun onNewToken(token: String) {
        // Never log the token value. Re-register the rotated token.
        Log.i(TAG, "FCM token rotated")
        // The rotated token is registered before it is reported to Attribution.
        PushRegistration.register(applicationContext, token)
        Attribution.reportPushToken(applicationContext, token)
    }

    private companion object {
        const val TAG = "LordatecMessaging"
    }
}
