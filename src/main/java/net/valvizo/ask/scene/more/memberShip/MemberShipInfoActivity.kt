/*
 * Builds the membership screen for the signed-in user from the shared UserSource.mUserModel,
 * choosing texts, colours, icons and row visibility from the status and tier codes. onCreate
 * inflates the layout and runs initView once, so later changes to the model are not redrawn,
 * except the status row after a rejected request is cleared. memberShipInfoBtnHandle sends the
 * user to an upgrade screen, first asking for confirmation when the tier is "F" or "S".
 * memberShipStatusChangeHandle offers to reset an "R" status to "N" through UserSource.updateUser
 * and updates the status row when that succeeds. Nearly every read uses !! on mUserModel, so the
 * model must be loaded before this screen starts.
 */
package net.valvizo.ask.scene.more.memberShip

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue

import java.text.SimpleDateFormat
import java.util.Date

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.base.BaseInfoActivity
import net.valvizo.ask.widget.AskCustomDialog

class MemberShipInfoActivity : BaseInfoActivity() {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000. The L suffix makes the value a
     * Long, so multiplying it by a day count stays in Long range; 30 days gives 2,592,000,000,
     * which is past Int's maximum of 2,147,483,647.
     */
    private val dayTime = 24 * 60 * 60 * 1000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_ship_info)

        // init only forwards to initView, so all screen setup happens once per creation.
        init()
    }

    /**
     * Adds nothing beyond the superclass teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    private fun init() {
        initView()
    }

    private fun initView() {
        // The title bar's left area acts as a back button.
        findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener { onBackPressed() }

        // Throws if either the user model or its name is null.
        findViewById<TextView>(R.id.userName_TextView).text = UserSource.mUserModel!!.name!!

        // The status code is upper-cased and a null code counts as "N". Codes other than N, A and
        // R match no branch, so the status text and colour keep their layout defaults.
        when (UserSource.mUserModel!!.membershipStatus?.toUpperCase() ?: "N") {
            "N" -> {
                findViewById<TextView>(R.id.memberShipStatus_TextView).setTextColor(ContextCompat.getColor(this, R.color.membership_status_text))
                findViewById<TextView>(R.id.memberShipStatus_TextView).text = getString(R.string.membership_status_n)
            }
            "A" -> {
                findViewById<TextView>(R.id.memberShipStatus_TextView).setTextColor(ContextCompat.getColor(this, R.color.membership_status_text))
                findViewById<TextView>(R.id.memberShipStatus_TextView).text = getString(R.string.membership_status_a)
            }
            "R" -> {
                findViewById<TextView>(R.id.memberShipStatus_TextView).setTextColor(ContextCompat.getColor(this, R.color.membership_status_reject_text))
                findViewById<TextView>(R.id.memberShipStatus_TextView).text = getString(R.string.membership_status_r)

                // Only the "R" branch makes the status row clickable here, which lets a rejected
                // user reach memberShipStatusChangeHandle; that handler checks the status again on
                // its own.
                findViewById<RelativeLayout>(R.id.memberShipStatus_Layout).isClickable = true
            }
        }

        // change date
        val sdf = SimpleDateFormat("yyyy.MM.dd")
        // A missing change date is shown as the current day, in year.month.day form with
        // zero-padded fields.
        val changeDate = UserSource.mUserModel!!.membershipChangeDate ?: Date(System.currentTimeMillis())
        findViewById<TextView>(R.id.memberShipDate_TextView).text = sdf.format(changeDate)

        // purchase
        if (UserSource.mUserModel!!.purchaseFlag) {
            // The purchase row and its divider line are shown or hidden together.
            findViewById<LinearLayout>(R.id.memberShipPurchase_Layout).visibility = View.VISIBLE
            findViewById<View>(R.id.memberShipPurchase_Line).visibility = View.VISIBLE

            findViewById<LinearLayout>(R.id.memberShipPurchase_Layout).setOnClickListener {
                val intent = Intent(this, PurchaseListActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already in
                // the task instead of stacking a second copy; every navigation in this class uses
                // the same pair.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        } else {
            findViewById<LinearLayout>(R.id.memberShipPurchase_Layout).visibility = View.GONE
            findViewById<View>(R.id.memberShipPurchase_Line).visibility = View.GONE
        }

        // The tier code is upper-cased with null treated as "N". An unknown code leaves every row
        // and button as the layout defines it. The branches go from fewest rows and most upgrade
        // buttons ("N") to all rows and no buttons ("A").
        when (UserSource.mUserModel!!.membership?.toUpperCase() ?: "N") {
            "N" -> {
                // Tier "N" hides every detail row and offers both the personal and the academy
                // upgrade.
                findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.membership_icon_n)

                findViewById<RelativeLayout>(R.id.memberShipInfo_Layout).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipAcademy_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipAcademy_Line).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipManager_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipManager_Line).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipBenefit_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipBenefit_Line).visibility = View.GONE

                findViewById<TextView>(R.id.memberShipType_TextView).text = getString(R.string.membership_type_n)

                findViewById<Button>(R.id.memberShipPersonal_Button).visibility = View.VISIBLE
                findViewById<Button>(R.id.memberShipAcademy_Button).visibility = View.VISIBLE
            }
            "F" -> {
                // Tier "F" shows only the benefit row with its end date and offers only the
                // academy upgrade; "S" is the same except that the info row is also shown.
                findViewById<RelativeLayout>(R.id.memberShipInfo_Layout).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipAcademy_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipAcademy_Line).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipManager_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipManager_Line).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipBenefit_Layout).visibility = View.VISIBLE
                findViewById<View>(R.id.memberShipBenefit_Line).visibility = View.VISIBLE

                findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.membership_icon_fs)
                // The tier text passes through CommonUtil.fromHtml, so the string resource may
                // hold markup.
                findViewById<TextView>(R.id.memberShipType_TextView).text = CommonUtil.fromHtml(getString(R.string.membership_type_f))

                // end date from start date and day count
                val startDate = UserSource.mUserModel!!.benefit!!.startDate!!
                // End date = start + dayCount whole 24-hour blocks. For example, dayCount 30 adds
                // 2,592,000,000 ms to startDate.time. Both benefit and startDate are !!, so an "F"
                // user needs them set.
                val endDate = Date(startDate.time + (dayTime * UserSource.mUserModel!!.benefit!!.dayCount))
                findViewById<TextView>(R.id.memberShipBenefit_TextView).text = sdf.format(endDate)
                // The end-date suffix is appended after a space, after the formatted date has been
                // set as the text.
                findViewById<TextView>(R.id.memberShipBenefit_TextView).append(" " + getString(R.string.membership_f_end_suffix))

                findViewById<Button>(R.id.memberShipPersonal_Button).visibility = View.GONE
                findViewById<Button>(R.id.memberShipAcademy_Button).visibility = View.VISIBLE
            }
            "S" -> {
                findViewById<RelativeLayout>(R.id.memberShipInfo_Layout).visibility = View.VISIBLE

                findViewById<RelativeLayout>(R.id.memberShipAcademy_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipAcademy_Line).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipManager_Layout).visibility = View.GONE
                findViewById<View>(R.id.memberShipManager_Line).visibility = View.GONE

                findViewById<RelativeLayout>(R.id.memberShipBenefit_Layout).visibility = View.VISIBLE
                findViewById<View>(R.id.memberShipBenefit_Line).visibility = View.VISIBLE

                findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.membership_icon_fs)
                findViewById<TextView>(R.id.memberShipType_TextView).text = CommonUtil.fromHtml(getString(R.string.membership_type_s))

                // end date from start date and day count
                val startDate = UserSource.mUserModel!!.benefit!!.startDate!!
                // Same end-date computation as the "F" branch: startDate.time + 86,400,000 ×
                // dayCount. It also requires benefit and its startDate.
                val endDate = Date(startDate.time + (dayTime * UserSource.mUserModel!!.benefit!!.dayCount))
                findViewById<TextView>(R.id.memberShipBenefit_TextView).text = sdf.format(endDate)
                // Uses the "S" suffix string rather than the "F" one.
                findViewById<TextView>(R.id.memberShipBenefit_TextView).append(" " + getString(R.string.membership_s_end_suffix))

                findViewById<Button>(R.id.memberShipPersonal_Button).visibility = View.GONE
                findViewById<Button>(R.id.memberShipAcademy_Button).visibility = View.VISIBLE
            }
            "A" -> {
                // Tier "A" shows every row and hides both upgrade buttons.
                findViewById<RelativeLayout>(R.id.memberShipInfo_Layout).visibility = View.VISIBLE

                findViewById<RelativeLayout>(R.id.memberShipAcademy_Layout).visibility = View.VISIBLE
                findViewById<View>(R.id.memberShipAcademy_Line).visibility = View.VISIBLE

                findViewById<RelativeLayout>(R.id.memberShipManager_Layout).visibility = View.VISIBLE
                findViewById<View>(R.id.memberShipManager_Line).visibility = View.VISIBLE

                findViewById<RelativeLayout>(R.id.memberShipBenefit_Layout).visibility = View.VISIBLE
                findViewById<View>(R.id.memberShipBenefit_Line).visibility = View.VISIBLE

                findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.membership_icon_a)
                findViewById<TextView>(R.id.memberShipType_TextView).text = getString(R.string.membership_type_a)

                // benefit
                findViewById<TextView>(R.id.memberShipBenefit_TextView).text = getString(R.string.membership_academy_benefit)

                // academy info
                findViewById<TextView>(R.id.memberShipAcademy_TextView).text = UserSource.mUserModel!!.academyName ?: "-"

                // manager contact
                if (UserSource.mUserModel!!.academyEmail == null && UserSource.mUserModel!!.academyPhoneNumber == null)
                    // "-" appears alone only when both contact fields are null.
                    findViewById<TextView>(R.id.memberShipManager_TextView).text = "-"
                else {
                    // When only one contact field is present, the other shows as "-". Email only
                    // gives "email", a line break, then "-".
                    val email = UserSource.mUserModel!!.academyEmail ?: "-"
                    val phone = UserSource.mUserModel!!.academyPhoneNumber ?: "-"

                    findViewById<TextView>(R.id.memberShipManager_TextView).text = StringBuilder().append(email).append("\n").append(phone).toString()
                }

                findViewById<Button>(R.id.memberShipPersonal_Button).visibility = View.GONE
                findViewById<Button>(R.id.memberShipAcademy_Button).visibility = View.GONE
            }
        }
    }

    /**
     * Routes taps on the two upgrade buttons by view id and ignores other ids. It reads the
     * membership tier again at tap time instead of relying on initView.
     */
    fun memberShipInfoBtnHandle(view: View) {
        when (view.id) {
            R.id.memberShipAcademy_Button -> {
                // Check State
                when (UserSource.mUserModel!!.membership?.toUpperCase() ?: "N") {
                    "F" -> {
                        // The dialog variable is declared before it is built so the button
                        // listener can capture it and dismiss it. The listener runs only after a
                        // tap, and by then the variable holds the built dialog.
                        var dialog: AskCustomDialog? = null
                        val builder = AskCustomDialog.Builder(this)
                                .setTitle(getString(R.string.academy_upgrade_dialog_title))
                                .setContent(getString(R.string.academy_upgrade_dialog_msg))
                                .setLeftButtonText(getString(R.string.academy_upgrade_dialog_cancel))
                                .setRightButtonText(getString(R.string.academy_upgrade_dialog_ok))

                        dialog = builder.setRightButtonOnClickListener(View.OnClickListener {
                            dialog!!.dismiss()

                            val intent = Intent(this, MemberShipUpgradeAcademyActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                        }).build()
                        // Returning here makes the confirm button, not this tap, the only route to
                        // the academy upgrade for tier "F".
                        dialog!!.show()
                        return
                    }
                    "S" -> {
                        // Same confirmation flow as "F", but with the second set of dialog
                        // strings.
                        var dialog: AskCustomDialog? = null
                        val builder = AskCustomDialog.Builder(this)
                                .setTitle(getString(R.string.academy_upgrade_dialog_title2))
                                .setContent(getString(R.string.academy_upgrade_dialog_msg2))
                                .setLeftButtonText(getString(R.string.academy_upgrade_dialog_cancel2))
                                .setRightButtonText(getString(R.string.academy_upgrade_dialog_ok2))

                        dialog = builder.setRightButtonOnClickListener(View.OnClickListener {
                            dialog!!.dismiss()

                            val intent = Intent(this, MemberShipUpgradeAcademyActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                        }).build()
                        dialog!!.show()
                        return
                    }
                }

                // Tiers without a confirmation dialog ("N", or an unknown code) open the academy
                // upgrade straight away. For "A" the button is hidden in initView.
                val intent = Intent(this, MemberShipUpgradeAcademyActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            R.id.memberShipPersonal_Button -> {
                // The personal upgrade has no tier check and no dialog.
                val intent = Intent(this, MemberShipUpgradeUserActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
    }

    fun memberShipStatusChangeHandle(view: View) {
        // Skips the dialog while the activity is finishing, since showing one then would have no
        // live window.
        if (isFinishing) return

        // Acts only when the stored status is "R" in either case, as initView reads it. Any other
        // value, including a missing user model, does nothing.
        if (UserSource.mUserModel != null && "R" == UserSource.mUserModel!!.membershipStatus?.toUpperCase()) {
            // Uses the same capture pattern as the upgrade dialogs, so the update callbacks can
            // dismiss this dialog.
            var customDialog: AskCustomDialog? = null
            val builder = AskCustomDialog.Builder(this)
                    .setTitle(getString(R.string.membership_reject_dialog_title))
                    .setContent(getString(R.string.membership_reject_dialog_content))
                    .setLeftButtonText(getString(R.string.membership_reject_dialog_left))

            // Only the left button gets a listener, and tapping it starts the reset.
            customDialog = builder.setLeftButtonOnClickListener(View.OnClickListener {
                // reset membership status
                val map = mutableMapOf<String, Any>()
                // The write sets membershipStatus back to "N". modDate uses
                // FieldValue.serverTimestamp(), so Firestore sets the time on the server instead
                // of using the device clock.
                map["membershipStatus"] = "N"
                map["modDate"] = FieldValue.serverTimestamp()

                // Throws if no Firebase user is signed in at tap time.
                val currentUser = FirebaseAuth.getInstance().currentUser!!

                UserSource.updateUser(true, currentUser, map, object : UserSourceInterface {
                    override fun onSuccess(userModel: UserModel) {
                        // The callback can arrive after the user has left the screen, so views are
                        // not touched then.
                        if (isFinishing) return

                        findViewById<TextView>(R.id.memberShipStatus_TextView).setTextColor(ContextCompat.getColor(this@MemberShipInfoActivity, R.color.membership_status_text))
                        findViewById<TextView>(R.id.memberShipStatus_TextView).text = getString(R.string.membership_status_n)

                        // On success the row takes the "N" look from initView and stops reacting
                        // to taps.
                        findViewById<RelativeLayout>(R.id.memberShipStatus_Layout).isClickable = false
                        customDialog!!.dismiss()
                    }

                    override fun onFailure(errorCode: String) {
                        if (isFinishing) return

                        // On failure only the dialog closes. The row keeps its "R" look and stays
                        // clickable, so the user can try again.
                        customDialog!!.dismiss()
                    }
                })
            }).build()
            customDialog!!.show()
        }
    }
}
