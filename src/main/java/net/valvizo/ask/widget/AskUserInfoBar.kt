/*
 * Shows a user's level badge, name and a status line for time or membership in a layout this view
 * inflates into itself. The no-argument setUserMembershipInfo reads the current user from
 * UserSource and LearningListSource. It picks the badge, text and colour by membership code. For
 * code "N" with time left, it hands the seconds to the Int overload, which writes them as hour,
 * minute and second parts.
 */
package net.valvizo.ask.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmOverloads
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.main.MainActivity

class AskUserInfoBar : LinearLayout {
    private var userSec: Int = 0

    var memberShipClickHandle: OnClickListener? = null
    var iCounDownCallback: ICounDownCallback? = null
    private val countDownInterval = 1000L

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        // attachToRoot is true, so the layout's views become children of this LinearLayout, and
        // the later findViewById calls search them directly.
        LayoutInflater.from(context).inflate(R.layout.ask_user_info_layout, this, true)
    }

    fun setUserLevelImage(levelRes:Int){
        findViewById<ImageView>(R.id.userInfoBarUserLevel_ImageView).setImageResource(levelRes)
    }

    fun setUserName(userName:String){
        val userNameTextView = findViewById<TextView>(R.id.userInfoBarUserName_TextView)
        userNameTextView.text = userName
    }

    /**
     * Splits whole seconds into parts and formats each with a localized unit label; for example
     * 3725 gives millis 3725000, hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3720 = 5.
     */
    fun setUserMembershipInfo(secTime:Int){
        userSec = secTime
        val millis = secTime * 1000L

        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        // Subtracting the minutes already counted as whole hours leaves only the minute remainder,
        // 0 to 59; the seconds line does the same with whole minutes.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))

        val styleCode_Hour_Min_Sec = resources.getString(R.string.styleCode_hour_min_sec)

        var counterText:String = ""

        // A part equal to zero is left out, so 3600 shows only the hour part and 0 leaves the text
        // empty.
        if (hours > 0)
            counterText += String.format(styleCode_Hour_Min_Sec, hours, resources.getString(R.string.counterDownFormatHour) + " ")
        if (minutes > 0)
            counterText += String.format(styleCode_Hour_Min_Sec, minutes, resources.getString(R.string.counterDownFormatMinute) + " ")
        if (seconds > 0)
            counterText += String.format(styleCode_Hour_Min_Sec, seconds, resources.getString(R.string.counterDownFormatSecond) + " ")

        // The joined parts go through CommonUtil.fromHtml, so the format string may carry markup.
        findViewById<TextView>(R.id.userInfoBarTime_TextView).text = CommonUtil.fromHtml(counterText)
    }


    fun setUserMembershipInfo(){

        // The !! throws if no user model has been loaded, so this must run after UserSource is
        // filled.
        val mUserModel = UserSource.getMUserModel()!!
        // a missing membership code is treated as "N"
        when (mUserModel.membership?.toUpperCase() ?: "N") {
            "N" -> {

                setUserLevelImage(R.drawable.bg_iconmonstr_id_card_2)

                // no time left: offer the membership purchase
                val userLearningModel = LearningListSource.getUserLearningModel()!!

                // Zero remaining time turns the line into a red, clickable purchase prompt instead
                // of a counter.
                if (userLearningModel.user.leftTime == 0) {

                    findViewById<TextView>(R.id.userInfoBarTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.ask_holo_red_dark))

                    findViewById<TextView>(R.id.userInfoBarTime_TextView).text = resources.getText(R.string.purchaseText)

                    // The click casts the view's context to MainActivity, so tapping it throws
                    // ClassCastException if the bar is hosted anywhere else.
                    findViewById<TextView>(R.id.userInfoBarTime_TextView).setOnClickListener(object:OnClickListener{
                        override fun onClick(view: View?) {
                            // to buy
                            (context as MainActivity).moveMemberShip()
                        }

                    })

                }else{

                    // Time remains, so the line turns green and shows the remaining seconds
                    // through the Int overload.
                    findViewById<TextView>(R.id.userInfoBarTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.ask_green))

                    val userLearningModel = LearningListSource.getUserLearningModel()!!
                    setUserMembershipInfo(userLearningModel.user.leftTime)
                }

            }

            "F" -> {

                setUserLevelImage(R.drawable.bg_iconmonstr_id_card_8)


                // sprintf dDay
                val dDayString = resources.getString(R.string.dDayText)

                val userTimeTextView = findViewById<TextView>(R.id.userInfoBarTime_TextView)
                // The day count from UserSource.getDDay is inserted into the localized dDayText
                // format.
                userTimeTextView.text = String.format(dDayString, UserSource.getDDay())

                findViewById<TextView>(R.id.userInfoBarTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.ask_membership_text))

            }

            "S" -> {

                // Code "S" uses the same badge as "F" but shows fixed unlimited-use text rather
                // than a day count.
                setUserLevelImage(R.drawable.bg_iconmonstr_id_card_8)

                val userTimeTextView = findViewById<TextView>(R.id.userInfoBarTime_TextView)
                userTimeTextView.text = resources.getText(R.string.unlimitText)

                findViewById<TextView>(R.id.userInfoBarTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.ask_membership_text))

            }

            "A" -> {

                // Code "A" gets its own badge and a fixed special-user text in the membership
                // colour.
                setUserLevelImage(R.drawable.general_user)

                val userTimeTextView = findViewById<TextView>(R.id.userInfoBarTime_TextView)
                userTimeTextView.text = resources.getText(R.string.specialUserText)

                findViewById<TextView>(R.id.userInfoBarTime_TextView).setTextColor(ContextCompat.getColor(context, R.color.ask_membership_text))

            }
        }



    }

    // timer callback
    interface ICounDownCallback

}
