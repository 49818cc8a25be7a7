/*
 * Schedules a single exact wake-up broadcast to AlarmReceiver at the hour and minute read from
 * SharedPreferencesUtil, first cancelling any alarm already set through the same PendingIntent.
 */
package net.valvizo.ask.common.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.scene.more.alarm.AlarmReceiver

object AlarmUtil {

    @JvmStatic
    fun startAlarm(context: Context) {
        Logger.e("startAlarm")

        val timeCal = Calendar.getInstance()

        timeCal.set(Calendar.HOUR_OF_DAY, SharedPreferencesUtil.getAlarmTimeHour())
        timeCal.set(Calendar.MINUTE, SharedPreferencesUtil.getAlarmTimeMinute())
        timeCal.set(Calendar.SECOND, 0)
        timeCal.set(Calendar.MILLISECOND, 0)

        val intent = Intent(context, AlarmReceiver::class.java)
        intent.action = "net.valvizo.ask.ALARM_START"
        // The fixed request code and action identify this alarm, so FLAG_CANCEL_CURRENT and the
        // cancel below replace the earlier alarm instead of adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(context, 76533, intent, PendingIntent.FLAG_CANCEL_CURRENT)

        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmMgr.cancel(pendingIntent)

        // If today's alarm time has already passed, schedule it for tomorrow
        var time = timeCal.timeInMillis
        // Example: with the alarm at 08:00 and the time now 09:30, time is today at 08:00, so it
        // moves to 08:00 tomorrow.
        if (System.currentTimeMillis() > time) {
            time += AlarmManager.INTERVAL_DAY
        }

        // From KitKat plain set is inexact, so the exact variants are used; only
        // setExactAndAllowWhileIdle also fires while the device is idle in Doze.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
        }
    }
}
