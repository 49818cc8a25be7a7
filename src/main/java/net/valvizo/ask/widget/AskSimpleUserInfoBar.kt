/*
 * A LinearLayout bar that shows the user's name and a membership or remaining-time label, and for
 * "N" and "F" members runs a one-second countdown. setUserMembershipInfo() chooses the label by
 * membership letter and seeds userSec. startCountDown turns userSec into an AskCountDownTimer.
 * Each tick writes the remaining seconds into the shared user model and, for "N", redraws and
 * periodically persists them. startFlag and isCancelled tie the timer to onPause and onResume, and
 * only the timer held in countDownTimer acts on its callbacks.
 */
package net.valvizo.ask.widget

import android.content.Context
import android.os.CountDownTimer
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource

class AskSimpleUserInfoBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private var countDownTimer: CountDownTimer?= null
    private val countDownInterval: Long = 1000

    /**
     * Set by stopCountDown; the running timer reads it on its next tick and cancels itself, so a
     * stop takes effect up to one interval later.
     */
    private var isCancelled = false

    /**
     * Remaining seconds. It sets the length of the next timer, is rewritten on every tick, and is
     * zeroed in onFinish.
     */
    internal var userSec = 0
    /**
     * Keeps startCountDown from creating a second timer while one is counting.
     */
    private var startFlag: Boolean = false

    var memberShipClickHandle: View.OnClickListener? = null
    var iCounDownCallback: ICounDownCallback? = null
        /**
         * Renaming the generated setter keeps it from clashing on the JVM with the explicit
         * setICounDownCallback below.
         */
        @JvmName("iCounDownCallback") set
    fun setICounDownCallback(callback: ICounDownCallback?) { iCounDownCallback = callback }

    var TAG = AskSimpleUserInfoBar::class.java.simpleName;

    init {
        LayoutInflater.from(context).inflate(R.layout.vw_small_user_info_bar, this, true)
    }

    fun setUserName(userName: String) { findViewById<TextView>(R.id.smallUserBarUserName_TextView).setText(userName) }

    /**
     * A null membership counts as "N". "F" sets 86400 seconds (24 hours) to count down. "A" and
     * "S" leave userSec unchanged and are never counted down; any other letter changes nothing.
     */
    fun setUserMembershipInfo() {
        val mUserModel = UserSource.getMUserModel()!!
        val membership = mUserModel.membership?.toUpperCase() ?: "N"
        when (membership) {
            "N" -> setUserMembershipInfo(LearningListSource.getUserLearningModel()!!.user.leftTime)
            "F" -> {
                findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setText(String.format(resources.getString(R.string.str_free_member), UserSource.getDDay()))
                userSec = 86400
            }
            "A" ->  findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setText(context.getString(R.string.str_admin_member))
            "S" ->  findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setText(context.getString(R.string.str_super_member))
        }
    }

    /**
     * Splits seconds into units and leaves out zero units. For example, 3725 gives 1 hour, 62-60=2
     * minutes and 3725-3720=5 seconds, 3600 shows only the hour, and 0 gives empty text.
     */
    fun setUserMembershipInfo(secTime: Int) {
        userSec = secTime
        val milliseconds = (userSec * 1000).toLong()
        val hours = TimeUnit.MILLISECONDS.toHours(milliseconds)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))

        var tempString: String = ""

        val unitString = resources.getString(R.string.str_html_unit)
        if(hours > 0) {
            tempString = String.format(unitString, hours, "${resources.getString(R.string.str_hour)} ")
        }
        if(minutes > 0) {
            tempString += String.format(unitString, minutes, "${resources.getString(R.string.str_minute)} ")
        }
        if(seconds > 0) {
            tempString += String.format(unitString, seconds, "${resources.getString(R.string.str_second)} ")
        }

        findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setText(CommonUtil.fromHtml("$tempString"))

        // Persist the remaining time every 30 seconds
        if (secTime % 30 == 0) {
            val mUserModel = UserSource.getMUserModel()!!
            val membership = mUserModel.membership?.toUpperCase() ?: "N"

            if(membership == "N") {
                UserSource.updateUserLeftTime(secTime)
            }
        }
    }

    /**
     * An explicit label wins and is shown in green. Otherwise zero seconds shows the expired label
     * in red and makes it clickable, and any other value falls through to the time format.
     */
    fun setUserMembershipInfo(secTime: Int, memberShipText: String?, memberShipClickHandle: View.OnClickListener?) {
        if (memberShipText != null) {
            findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.color_00c29a))
            findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setText(memberShipText)
        } else if (secTime == 0) {
            findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.color_ff6e69))
            findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setText(resources.getString(R.string.str_premium_expire_small))
            findViewById<TextView>(R.id.smallUserBarUserTime_TextView).setOnClickListener(memberShipClickHandle)

        } else {
            setUserMembershipInfo(secTime)
        }
    }

    fun onPause() {
        if(startFlag)
            stopCountDown()
    }

    /**
     * This is a no-op when a timer is already running or no time is left.
     */
    fun onResume() {
        startCountDown()
    }

    fun startCountDown() {
        val mUserModel = UserSource.getMUserModel()!!
        val membership = mUserModel.membership?.toUpperCase() ?: "N"

        // Counting resumes from userSec as last updated by a tick, so a pause and resume continues
        // from the last shown value.
        if ((membership == "N" || membership == "F") && !startFlag && userSec > 0) {
            timer((userSec * 1000).toLong(), countDownInterval).start()

            isCancelled = false
            startFlag = true
        }
    }

    /**
     * The running timer is not cancelled here. A restart right after this replaces countDownTimer,
     * and the old timer's callbacks then do nothing because of the identity check.
     */
    fun stopCountDown() {
        startFlag = false
        isCancelled = true
    }

    /**
     * Storing the new timer lets callbacks compare themselves against it and ignore stale timers.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        countDownTimer = AskCountDownTimer(millisInFuture, countDownInterval)
        return countDownTimer!!
    }

    inner class AskCountDownTimer(millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {
            if (this!= null && isAttachedToWindow && this === countDownTimer) {
                if (!isCancelled) {
                    // Ticks arrive slightly before whole seconds, so the value is rounded rather
                    // than truncated. For example, 29980 ms becomes 30, which still triggers the
                    // every-30-seconds save.
                    userSec = Math.round(millisUntilFinished.toDouble() / 1000).toInt()

                    Log.e("time", userSec.toString())

                    // This update happens for both "F" and "N", but only "N" redraws below.
                    UserSource.getMUserModel()!!.leftTime = userSec

                    val mUserModel = UserSource.getMUserModel()!!
                    val membership = mUserModel.membership?.toUpperCase() ?: "N"
                    if(membership == "N") {
                        setUserMembershipInfo(userSec)
                    }

                    // On expiry the data is refetched and counting restarts: stop, relabel from
                    // the refreshed model, then start a new timer that replaces countDownTimer.
                    if(UserSource.checkExpired()) {
                        Log.e("checkExpired", "checkExpired")
                        LearningListSource.getRefreshLearningListData(object: LearningListSourceInterface {
                            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                                if (this!= null && isAttachedToWindow) {
                                    userSec = userLearningResponseModel!!.user.leftTime
                                    Log.e("checkExpired", "onSuccess")
                                    stopCountDown()
                                    setUserMembershipInfo()
                                    startCountDown()
                                }
                            }
                            override fun onFailure(error: String?) {}
                            override fun onHideProgress() {}
                        })
                    }
                } else {
                    // This is where a stop requested through isCancelled actually ends the timer.
                    cancel()
                }
            }
        }

        /**
         * For "F" this only clears state. For "N" it shows the expired label through the
         * zero-second branch, saves 0 and notifies the callback.
         */
        override fun onFinish() {
            if (this!= null && this@AskSimpleUserInfoBar.isAttachedToWindow && this === countDownTimer) {
                userSec = 0
                Log.e("time", userSec.toString())
                startFlag = false
                val mUserModel = UserSource.getMUserModel()!!
                val membership = mUserModel.membership?.toUpperCase() ?: "N"
                if(membership == "N") {
                    setUserMembershipInfo(userSec, null, null)
                    UserSource.updateUserLeftTime(userSec)
                    iCounDownCallback?.onEnd()
                }
            }
        }
    }

    /**
     * Called when an "N" member's countdown reaches its end.
     */
    interface ICounDownCallback {
        fun onEnd()
    }
}
