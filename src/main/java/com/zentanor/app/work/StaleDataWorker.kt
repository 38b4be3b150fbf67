/*
 * Checks once per run whether to remind the user about the player list. It reads the current
 * settings and stops early when notifications are switched off in the app or not allowed by the
 * system. Otherwise it creates the reminder channel and posts up to two notifications: a stale
 * notice that depends on a player count with a one-week cutoff, and a reminder that depends on
 * today's weekday. Both go through buildNotification, so a tap opens MainActivity with an extra
 * naming the screen to show.
 */
package com.zentanor.app.work

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zentanor.app.MainActivity
import com.zentanor.app.R
import com.zentanor.app.ZentaNorApp
import java.util.Calendar
import kotlinx.coroutines.flow.first

/**
 * Periodic reminder: posts the stale-players notification when some players were not updated for
 * STALE_AFTER_MILLIS, and the reminder on the stored check day and, with the Sunday reminder on, on
 * Sundays. Nothing is posted when the notifications setting is off or the system does not allow the
 * app to post.
 */
class StaleDataWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Every path returns success, the early exit included, so WorkManager never retries a run and
     * the periodic schedule simply runs it again next period.
     */
    override suspend fun doWork(): Result {
        // The container comes from the Application, so the worker uses the app's own repositories
        // and database rather than opening its own.
        val container = (applicationContext as ZentaNorApp).container
        // first() takes the settings value current at this moment and ends the collection, since
        // the worker needs one snapshot, not updates.
        val settings = container.settingsRepository.settings.first()
        if (!settings.notificationsEnabled || !canPostNotifications()) return Result.success()
        val notifications = NotificationManagerCompat.from(applicationContext)
        // The channel is created before any notify because from API 26 a notification posted to a
        // channel ID that does not exist is not shown; creating it again with the same ID on each
        // run is allowed.
        notifications.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(applicationContext.getString(R.string.notification_channel_name))
                .setDescription(applicationContext.getString(R.string.notification_channel_desc))
                .build()
        )

        // Worked example: with now at 1,000,000,000 ms the cutoff passed is 1,000,000,000 −
        // 604,800,000 = 395,200,000 ms, exactly one week earlier.
        val staleCount = container.playerRepository.countStale(System.currentTimeMillis() - STALE_AFTER_MILLIS)
        // A count of zero posts nothing and leaves any earlier stale notice as it is.
        if (staleCount > 0) {
            notifications.notify(
                STALE_NOTIFICATION_ID,
                buildNotification(
                    title = applicationContext.getString(R.string.notification_stale_title),
                    text = applicationContext.getString(R.string.notification_stale_text, staleCount),
                    destination = "players_stale",
                    requestCode = STALE_NOTIFICATION_ID,
                ),
            )
        }

        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to Calendar.SATURDAY (7) in the device's time
        // zone, the scale checkDay.calendarDay is compared against.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // Both conditions lead to one notify with one ID, so a Sunday that is also the check day
        // still gives a single reminder; e.g. checkDay Wednesday (4) with the Sunday switch on
        // posts on days 4 and 1.
        if (today == settings.checkDay.calendarDay || (settings.sundayReminderEnabled && today == Calendar.SUNDAY)) {
            notifications.notify(
                REMINDER_NOTIFICATION_ID,
                buildNotification(
                    title = applicationContext.getString(R.string.notification_sunday_title),
                    text = applicationContext.getString(R.string.notification_sunday_text),
                    destination = "players",
                    requestCode = REMINDER_NOTIFICATION_ID,
                ),
            )
        }
        return Result.success()
    }

    /** Like NotificationManagerCompat: the app switch, and the runtime permission from API 33. */
    private fun canPostNotifications(): Boolean {
        // The app-level switch in system settings is checked on every API level.
        if (!NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()) return false
        // Before API 33 there is no runtime permission for notifications, so the version check
        // alone passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** A tap opens MainActivity with the screen to show as its pending destination. */
    private fun buildNotification(title: String, text: String, destination: String, requestCode: Int) =
        NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext,
                    requestCode,
                    Intent(applicationContext, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_DESTINATION, destination),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .build()

    /**
     * The two notification IDs differ so the stale notice and the reminder never replace each
     * other; each is also its PendingIntent's request code, because intents that differ only in
     * extras would share one PendingIntent and FLAG_UPDATE_CURRENT would overwrite one destination
     * with the other.
     */
    companion object {
        /** Players not updated for a week count as stale. */
        const val STALE_AFTER_MILLIS: Long = 7L * 24 * 60 * 60 * 1000

        // The channel is created and the notifications are posted under this ID; a different value
        // would register a new channel in system settings.
        const val CHANNEL_ID = "zentanor_reminders"
        const val STALE_NOTIFICATION_ID = 1001
        const val REMINDER_NOTIFICATION_ID = 1002
    }
}
