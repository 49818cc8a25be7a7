/*
 * Lets a signed-in user view and edit their profile, which holds name, email, gender and birthday,
 * and shows which login method the account uses. On start it checks the network, loads the user
 * through UserSource, and then fills the views from the cached UserSource.mUserModel. Button
 * handlers validate the name and email, collect the edited fields into a map, and send it to
 * UserSource.updateUser. A successful save closes the screen and posts a refresh event on the bus.
 */
package net.valvizo.ask.scene.more.account

import android.app.DatePickerDialog
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth

import java.util.Calendar
import java.util.LinkedHashMap

import kotlinx.android.synthetic.main.activity_edit_user_info.*

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.base.BaseInfoActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.event.BusEvent
import net.valvizo.ask.scene.event.BusProvider
import net.valvizo.ask.scene.event.EventType

class EditUserInfoActivity : BaseInfoActivity() {
    private val TAG = "EditUserInfoActivity"
    /**
     * Holds the tag of the gender button that was picked last, and stays null until a button is
     * picked. When it is null, the save leaves "sex" out of the update map.
     */
    private var mGender: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_user_info)

        init()
    }

    fun init() {
        getData()
    }

    /**
     * If the device is offline, the popup's listener calls this method again, so loading keeps
     * retrying until a network is present.
     */
    fun getData() {
        if (CommonUtil.isCurrNetwork())
            getUserData()
        else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    /**
     * The success callback ignores its userModel argument, because initView reads
     * UserSource.mUserModel instead.
     */
    private fun getUserData() {
        showLoading()
        UserSource.getUser(object : UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                // Every callback checks isFinishing so that it does not touch the views of an
                // activity that is already closing.
                if (this@EditUserInfoActivity != null && !this@EditUserInfoActivity!!.isFinishing) {
                    initView()
                    hideLoading()
                }
            }

            override fun onFailure(error: String?) {

                if (this@EditUserInfoActivity != null && !this@EditUserInfoActivity!!.isFinishing) {
                    hideLoading()
                    // The failure reason is a plain string, and only the exact value
                    // "network_error" opens the retry popup.
                    if ("network_error" == error) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                getData()
                            }
                        })
                    } else {
                        Toast.makeText(this@EditUserInfoActivity, R.string.SERVER_ERROR, Toast.LENGTH_SHORT).show()
                        // After a server error it shows a toast and reloads after a pause.
                        retryAfterAPause { getData() }
                    }
                }
            }
        })

    }

    fun initView() {
        if (this != null && !this!!.isFinishing) {
            val firebaseAuth = FirebaseAuth.getInstance()
            val user = firebaseAuth.currentUser

            // Nothing is filled in when the cached model is null, and the fields then keep their
            // layout defaults.
            UserSource.mUserModel?.let {
                // An empty email is skipped, so the field keeps whatever text the layout gives it.
                it.email?.let {
                    if (it.isNotEmpty()) {
                        editUserInfoEmail_EditText.setText(it)
                        editUserInfoEmail_EditText.setSelection(editUserInfoEmail_EditText.length())
                    }
                }
                editUserInfoName_EditText.setText(it.name)
                editUserInfoName_EditText.setSelection(editUserInfoName_EditText.length())
                // callOnClick runs the matching gender button's click handling as if it had been
                // tapped, so a stored "m" highlights the male button. Any value other than M, F or
                // E selects nothing.
                if (!it.sex.isNullOrEmpty()) {
                    when (it.sex!!.toUpperCase()) {
                        "M" -> editUserInfoMale_Button.callOnClick()
                        "F" -> editUserInfoFeMale_Button.callOnClick()
                        "E" -> editUserInfoGenderEtc_Button.callOnClick()
                    }
                }
                if (!it.birthDay.isNullOrEmpty())
                    editUserInfoBirth_TextView.text = it.birthDay

                // Login type codes: E = email, G = Google, F = Facebook, P = phone
                when (it.loginType!!.toUpperCase()) {
                    "E" -> {
                        joinIcon_ImageView.setImageResource(R.drawable.icon_email)
                        // The address shown here comes from the FirebaseAuth user, not from the
                        // profile model, and it falls back to an empty string when there is no
                        // signed-in user.
                        joinInfo_TextView.text = user?.email ?: ""
                        joinTypeInfo_TextView.setText(R.string.JOIN_EMAIL)
                    }
                    "G" -> {
                        joinIcon_ImageView.setImageResource(R.drawable.icon_google)
                        joinInfo_TextView.text = user?.email ?: ""
                        joinTypeInfo_TextView.setText(R.string.JOIN_GOOGLE)
                    }
                    "F" -> {
                        joinIcon_ImageView.setImageResource(R.drawable.icon_facebook)
                        joinInfo_TextView.text = user?.email ?: ""
                        joinTypeInfo_TextView.setText(R.string.JOIN_FACEBOOK)
                    }
                    "P" -> {
                        joinIcon_ImageView.setImageResource(R.drawable.icon_phone)
                        joinInfo_TextView.text = user?.phoneNumber ?: ""
                        joinTypeInfo_TextView.setText(R.string.JOIN_PHONE)
                        // Phone logins are the only login type that hides editUserInfoEtc_Layout.
                        editUserInfoEtc_Layout.visibility = View.GONE
                    }
                }
            }

            // The error state clears only once the name is longer than two characters, matching
            // the submit rule below. For example, "Jo" keeps the error and "Joe" clears it.
            editUserInfoName_EditText.afterTextChanged {
                if (it.length > 2) {
                    editUserInfoName_EditText.setBackgroundResource(R.drawable.input_round_default_bg)
                    editUserInfoErrorName_TextView.visibility = View.INVISIBLE
                }
            }

            editUserInfoEmail_EditText.afterTextChanged {
                if (CommonUtil.validateEmail(it)) {
                    editUserInfoEmail_EditText.setBackgroundResource(R.drawable.input_round_default_bg)
                    editUserInfoErrorEmail_TextView.visibility = View.INVISIBLE
                }
            }

        }
    }

    // Button ClickEvent
    fun editUserInfoClickHandle(view: View) {
        // Both checks always run, so both error messages can appear together before the method
        // returns.
        var isValueCheck = true

        // A name needs at least three characters, so a two-letter name fails here.
        if (editUserInfoName_EditText.text.toString().length < 3) {
            editUserInfoErrorName_TextView.visibility = View.VISIBLE
            editUserInfoName_EditText.setBackgroundResource(R.drawable.input_round_error_bg)
            isValueCheck = false
        }

        if (editUserInfoEmail_EditText.text.toString().isEmpty() || !CommonUtil.validateEmail(editUserInfoEmail_EditText.text.toString())) {
            editUserInfoErrorEmail_TextView.visibility = View.VISIBLE
            editUserInfoEmail_EditText.setBackgroundResource(R.drawable.input_round_error_bg)
            isValueCheck = false
        }

        if (isValueCheck)
            editUser()
    }

    fun editUser() {
        // The save does nothing unless a profile was loaded first.
        if (UserSource.mUserModel == null) return
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.currentUser!!

        // A LinkedHashMap keeps the fields in the order they are inserted: name, then sex if set,
        // then birthDay, then email.
        val userMap = LinkedHashMap<String, String>()
        userMap.put("name", editUserInfoName_EditText.text.toString())
        if (mGender != null)
            userMap.put("sex", mGender!!)
        // birthDay is always sent as whatever text the view shows at this moment.
        userMap.put("birthDay", editUserInfoBirth_TextView.text.toString())
        userMap.put("email", editUserInfoEmail_EditText.text.toString())

        UserSource.updateUser(true, user, userMap, object : UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                if (this@EditUserInfoActivity != null && !this@EditUserInfoActivity!!.isFinishing) {
                    // The refresh event is posted after finish() so that other screens listening
                    // on the bus can reload the updated user.
                    finish()
                    BusProvider.BUS.post(BusEvent(EventType.EVENT_TYPE_REFRESH))
                }
            }

            override fun onFailure(error: String?) {
                if (this@EditUserInfoActivity != null && !this@EditUserInfoActivity!!.isFinishing) {
                    // The network is checked again at failure time, and this decides which of the
                    // two toasts the user sees.
                    if (!CommonUtil.isCurrNetwork()) {
                        Toast.makeText(this@EditUserInfoActivity, R.string.NETWORK_ERROR, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this@EditUserInfoActivity, R.string.SERVER_ERROR, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Each tap first resets all three buttons to the unselected drawable and gray text, then
     * highlights only the tapped one. This keeps exactly one button highlighted.
     */
    fun checkGenderHandle(view: View) {
        editUserInfoMale_Button.setBackgroundResource(R.drawable.sign_select_gender_male)
        editUserInfoFeMale_Button.setBackgroundResource(R.drawable.sign_select_gender_male)
        editUserInfoGenderEtc_Button.setBackgroundResource(R.drawable.sign_select_gender_male)

        editUserInfoMale_Button.setTextColor(ContextCompat.getColor(this, R.color.colorGray2))
        editUserInfoFeMale_Button.setTextColor(ContextCompat.getColor(this, R.color.colorGray2))
        editUserInfoGenderEtc_Button.setTextColor(ContextCompat.getColor(this, R.color.colorGray2))

        val btnMale = view as Button
        btnMale.setBackgroundResource(R.drawable.sign_select_gender_female)
        btnMale.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))

        // The gender code comes from the button's tag, which is the value later sent as "sex".
        mGender = btnMale.tag.toString()
    }

    // Button ClickEvent
    fun editUserInfoBirthClickHandle(view: View) {
        // The picker opens on today's date, not on the stored birthday.
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val date = year.toString() + "." + (monthOfYear + 1) + "." + dayOfMonth
                    // Calendar months start at zero, so the code adds 1 to the month and pads
                    // nothing. For example, picking 5 January 1990 gives monthOfYear 0, and the
                    // text becomes "1990.1.5".
                    editUserInfoBirth_TextView.text = date
                }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }
}
