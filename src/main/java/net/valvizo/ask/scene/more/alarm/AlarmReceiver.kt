/*
 * Handles a fired alarm broadcast: it first schedules the next alarm through AlarmUtil, then posts
 * a tap-to-open notification if the alarm preference is on. showNotification builds one pending
 * intent to NotificationByPassActivity and uses one fixed notification id. It then takes one of
 * two paths by API level: on Android O and later it registers a channel and uses the platform
 * builder, and on earlier versions it uses NotificationCompat with the default notification sound.
 * The reschedule runs before the preference check, so the alarm chain continues even while
 * notifications are switched off.
 */
package net.valvizo.ask.scene.more.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import net.valvizo.ask.R
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.AlarmUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.notification.NotificationByPassActivity

class AlarmReceiver : BroadcastReceiver() {
    /**
     * context is force-unwrapped on the next call, so a null context throws before either the
     * reschedule or the notification happens.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.e("AlarmReceiver onReceive()")

        //alarm next
        AlarmUtil.startAlarm(context!!)
        // The preference gates only the notification; the next alarm has already been scheduled
        // either way.
        if (SharedPreferencesUtil.isAlarm()) {
            showNotification(context)
        }
    }

    private fun showNotification(context: Context) {
        val resultIntent = Intent(context, NotificationByPassActivity::class.java)
        val requestCode = 21415
        // FLAG_UPDATE_CURRENT reuses any pending intent that already exists for this request code
        // and target and replaces its extras, so repeated alarms do not pile up separate pending
        // intents.
        val resultPIntent = PendingIntent.getActivity(context, requestCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val title = context.getString(R.string.app_name)
        val message = context.getString(R.string.more_29)
        // A fixed id means each new alarm notification replaces one that is still showing instead
        // of adding another.
        val notificationId = 24456

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "studyTime"
            val channelName = context.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // From Android O a notification must name a channel; creating a channel whose id
            // already exists does not add a second one, so this can run on every alarm.
            var mChannel = NotificationChannel(channelId, channelName, importance)
            mNotificationManager.createNotificationChannel(mChannel)

            val builder = Notification.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setLights(-0x10000, 1000, 1000)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(resultPIntent)
                .setAutoCancel(true)

            mNotificationManager.notify(notificationId, builder.build())
        } else {
            // Before O there are no channels, so sound and ticker text are set directly on the
            // builder.
            val builder = NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setTicker(title + " " + message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(-0x10000, 1000, 1000)
                .setContentIntent(resultPIntent)
                .setAutoCancel(true)

            // This later setSmallIcon call overrides the one in the chain above, so API 21 and
            // newer end up with the ic_notification_icon_r drawable.
            if (21 <= Build.VERSION.SDK_INT) {
                builder.setSmallIcon(R.drawable.ic_notification_icon_r)
            } else {
                builder.setSmallIcon(R.drawable.ic_notification_icon)
            }
            mNotificationManager.notify(notificationId, builder.build())
        }


    }
}
