/*
 * Reacts to a time-change broadcast by re-arming the alarm through AlarmUtil and then asking the
 * server for its current time. On success, the server time and its offset from the device clock
 * are stored on the GlobalApplication instance, where other code can read them. Every other
 * callback leaves those values as they were.
 */
package net.valvizo.ask.scene.more.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date

import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.AlarmUtil
import net.valvizo.ask.data.model.ResponseModel
import net.valvizo.ask.data.source.INetworkCallback
import net.valvizo.ask.data.source.NetworkSource

class TimeChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.e("TimeChangedReceiver", "TimeChangedReceiver")

        // The alarm is re-armed before and independently of the server request, so it is
        // rescheduled even if that request fails.
        AlarmUtil.startAlarm(context!!)

        NetworkSource.requestGetServerTime(object: INetworkCallback {
            override fun onSuccess(responseModel: ResponseModel) {
                // resultBody is read as epoch milliseconds by parsing its string form with toLong,
                // so a body that is not a plain integer makes this throw inside the callback.
                GlobalApplication.instance.mServerTime = Date("${responseModel.resultBody}".toLong())
                val currentDate = Date()
                val result = GlobalApplication.instance.mServerTime!!.compareTo(currentDate)

                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // The offset is server time minus device time in milliseconds. For example, server
                // 1,000,500 and device 1,000,000 give 500, meaning the device runs 500 ms behind;
                // a negative value means it runs ahead.
                GlobalApplication.instance.mServerTimeDiff = GlobalApplication.instance.mServerTime!!.time - currentDate.time
            }

            // The failure callbacks do nothing, so mServerTime and mServerTimeDiff keep whatever
            // values they held before.
            override fun onFailure() {
            }

            override fun onNetworkConnectFailed() {
            }

            override fun onServerError(responseModel: ResponseModel) {
            }

            override fun onUnAuthorization() {
            }
        })
    }
}
