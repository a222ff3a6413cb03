package ai.lordatec.app.push

import ai.lordatec.app.MainActivity
import ai.lordatec.app.R
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.Locale

// Posts the recording-status notifications on their own channel, worded in the UI locale.
object PushNotifications {
    const val STATUS_CHANNEL_ID = "lordatec.status"
    const val ANNOUNCEMENTS_CHANNEL_ID = "lordatec.announcements"
    private const val NOTIFICATION_ID = 4301

    // Both channels are (re)created on every use; creating an existing channel keeps the user's choices.
    private fun createChannels(ctx: Context) {
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        for ((id, name, description) in listOf(
            Triple(STATUS_CHANNEL_ID, R.string.push_channel_status_name, R.string.push_channel_status_description),
            Triple(
                ANNOUNCEMENTS_CHANNEL_ID,
                R.string.push_channel_announcements_name,
                R.string.push_channel_announcements_description,
            ),
        )) {
            val channel = NotificationChannel(id, ctx.getString(name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = ctx.getString(description)
            manager.createNotificationChannel(channel)
        }
    }

    // False when the app may not post at all or the user silenced the status channel.
    fun canPostStatusNotification(ctx: Context): Boolean {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return false
        createChannels(ctx)
        val channel = ctx.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel(STATUS_CHANNEL_ID) ?: return false
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    // One notification per recording: a later status for the same recording replaces the earlier one.
    fun post(
        ctx: Context,
        recordingId: String,
        text: PushNotificationText,
        title: String?,
        uiLocale: String?,
        body: String? = null,
    ) {
        createChannels(ctx)
        val t = localizedContext(ctx, uiLocale)
        val openApp = PendingIntent.getActivity(
            ctx,
            recordingId.hashCode(),
            Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(ctx, STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lordatec)
            .setColor(ContextCompat.getColor(ctx, R.color.notification_accent))
            .setContentTitle(title?.takeIf { it.isNotBlank() } ?: t.getString(R.string.push_brand))
            .setContentText(body?.takeIf { it.isNotBlank() } ?: t.getString(text.textRes))
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // A refused post (e.g. the permission was revoked meanwhile) is dropped.
        runCatching { NotificationManagerCompat.from(ctx).notify(recordingId, NOTIFICATION_ID, notification) }
    }

    // As RecorderService does: resources under the UI locale, or the context's own without one.
    private fun localizedContext(ctx: Context, uiLocale: String?): Context {
        val tag = uiLocale ?: return ctx
        return runCatching {
            val configuration = Configuration(ctx.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(tag))
            ctx.createConfigurationContext(configuration)
        }.getOrDefault(ctx)
    }
}
