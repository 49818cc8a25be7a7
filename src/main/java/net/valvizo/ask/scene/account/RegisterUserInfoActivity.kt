/*
 * Collects profile details for the user currently signed in to Firebase and saves them as a
 * UserModel through UserSource. initView pre-fills name and email from the Firebase user, then
 * attaches text listeners that recheck each field and call isValid. isValid enables the register
 * button only when both the name flag and the email flag are true. Gender and birthday come from
 * separate click handlers and are never checked. On submit, registerUser reads the fields into a
 * UserModel, opens WelcomeActivity on a non-null success result and shows a toast on failure.
 */
package net.valvizo.ask.scene.account

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth

import java.util.Calendar

import net.valvizo.ask.R
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.base.BaseLoginActivity

class RegisterUserInfoActivity : BaseLoginActivity() {
    private val TAG = RegisterUserInfoActivity::class.java.simpleName

    /**
     * isValid reads these flags, and both start false, so the button stays disabled until pre-fill
     * or typing sets each one.
     */
    private var isValidName = false
    private var isValidEmail = false
    /**
     * Holds the tag of the last pressed gender button; it stays null if none was pressed, and that
     * null is saved as sex.
     */
    private var mGender :String? = null

    fun setValidName(isValid : Boolean){
        this.isValidName = isValid
    }

    fun setValidEmail(isValid : Boolean){
        this.isValidEmail = isValid
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user_info)
        init()
    }

    fun init(){
        initView()
    }

    fun initView(){
        val auth = FirebaseAuth.getInstance()
        // The !! throws if nobody is signed in, so this screen must only be reached after Firebase
        // sign-in.
        val currentUser = auth.currentUser!!
        val userEmail = currentUser.email
        val userName = currentUser.displayName

        // A provider-supplied email is shown read-only and counted valid without going through
        // validateEmail.
        if(!userEmail.isNullOrEmpty()){
            val email = findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
            email.setText(userEmail)
            val emailET = findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
            emailET.isEnabled = false
            isValidEmail = true
        }

        // A pre-filled name is counted valid without the length check below, because the listener
        // is attached only after this setText.
        if (!userName.isNullOrEmpty()){
            val name = findViewById<EditText>(R.id.registerUserInfoName_EditText)
            name.setText(userName)
            isValidName = true
        }

        val name = findViewById<EditText>(R.id.registerUserInfoName_EditText)
        name.afterTextChanged {
            // The name needs at least three characters: "Al" (2) shows the error, "Ali" (3)
            // passes.
            if (it.length > 2 ){
                val et = findViewById<EditText>(R.id.registerUserInfoName_EditText)
                et.setBackgroundResource(R.drawable.edit_valid_bg_register)

                val error = findViewById<TextView>(R.id.registerUserInfoErrorName_TextView)
                error.visibility = View.INVISIBLE

                setValidName(true)
            }
            else{
                val et = findViewById<EditText>(R.id.registerUserInfoName_EditText)
                et.setBackgroundResource(R.drawable.edit_error_bg)

                val error = findViewById<TextView>(R.id.registerUserInfoErrorName_TextView)
                error.visibility = View.VISIBLE

                setValidName(false)
            }

            isValid()
        }

        val email = findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
        email.afterTextChanged {
            if (CommonUtil.validateEmail(it)){
                val et = findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
                et.setBackgroundResource(R.drawable.edit_valid_bg_register)

                val error = findViewById<TextView>(R.id.registerUserInfoErrorEmail_TextView)
                error.visibility = View.INVISIBLE

                setValidEmail(true)
            }
            else{
                val et = findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
                et.setBackgroundResource(R.drawable.edit_error_bg)

                val error = findViewById<TextView>(R.id.registerUserInfoErrorEmail_TextView)
                error.visibility = View.VISIBLE

                setValidEmail(false)
            }

            isValid()
        }
        // Sets the initial button state from the pre-fill flags, since the listeners were attached
        // after setText and did not run for it.
        isValid()
    }

    /**
     * Gender and birthday are not part of this check, so the user can register without choosing
     * either.
     */
    fun isValid(){
        val btn = findViewById<Button>(R.id.registerUserInfo_Button)
        if(isValidEmail && isValidName){
            btn.isEnabled = true
        }
        else{
            btn.isEnabled = false
        }
    }

    /**
     * The View parameter lets this serve as a click handler; the clicked view itself is ignored.
     */
    fun registerUserInfoClickHandle(view: View) {
        registerUser()
    }

    fun registerUser(){
        val auth = FirebaseAuth.getInstance()

        val userModel = UserModel()
        userModel.userUID = auth.currentUser!!.uid
        // Both identifiers are set to the same Firebase uid.
        userModel.userId = auth.currentUser!!.uid
        val userName = findViewById<EditText>(R.id.registerUserInfoName_EditText)
        userModel.name = userName.text.toString()
        userModel.sex = mGender
        val userBirthDay = findViewById<TextView>(R.id.registerUserInfoBirth_TextView)
        // The birthday is stored as the displayed text, in the year.month.day form written by the
        // date picker, or whatever the TextView already shows if no date was picked.
        userModel.birthDay = userBirthDay.text.toString()
        val userEmail = findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
        userModel.email = userEmail.text.toString()

        userModel.loginType = SharedPreferencesUtil.getLoginType()
        userModel.countryCode = GlobalApplication.instance.mIntCountry

        // The !! throws if no login type is stored; only "P", in either case, also copies the
        // Firebase phone number, and other types leave it unset.
        when(userModel.loginType!!.toUpperCase()){
            "P" ->{
                userModel.phoneNumber = auth.currentUser!!.phoneNumber
            }
            else -> {
            }
        }

        UserSource.setUser(userModel, object : UserSourceInterface{
            override fun onSuccess(result: UserModel?) {
                // The isFinishing check keeps navigation and toasts from running once the screen
                // has started closing.
                if(this != null && !this@RegisterUserInfoActivity.isFinishing){
                    // A null result on success does nothing, so the user stays on this screen.
                    if(result != null){
                        val intent = Intent(this@RegisterUserInfoActivity, WelcomeActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }
                }
            }

            override fun onFailure(error: String?) {
                if(this != null && !this@RegisterUserInfoActivity.isFinishing){
                    // The toast text depends on network state: the offline message when there is
                    // no connection, otherwise the generic failure message.
                    if(!CommonUtil.isCurrNetwork()){
                        Toast.makeText(this@RegisterUserInfoActivity, R.string.network_offline_toast, Toast.LENGTH_SHORT).show()
                    }
                    else{
                        Toast.makeText(this@RegisterUserInfoActivity, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    /**
     * Works like a radio group: all three buttons are reset to the unselected look, then the
     * pressed one is highlighted and its tag becomes the gender.
     */
    fun checkGenderHandle(view: View) {
        //male, female, etc 버튼 배경, 글자 색 unCheck로 초기화 시키기 위해 선언
        val maleBtn = findViewById<Button>(R.id.registerUserInfoMale_Button)
        val femaleBtn = findViewById<Button>(R.id.registerUserInfoFeMale_Button)
        val etcBtn = findViewById<Button>(R.id.registerUserInfoGenderEtc_Button)

        maleBtn.setBackgroundResource(R.drawable.gender_button_off)
        femaleBtn.setBackgroundResource(R.drawable.gender_button_off)
        etcBtn.setBackgroundResource(R.drawable.gender_button_off)
        maleBtn.setTextColor(ContextCompat.getColor(this, R.color.gender_unselected_text))
        femaleBtn.setTextColor(ContextCompat.getColor(this, R.color.gender_unselected_text))
        etcBtn.setTextColor(ContextCompat.getColor(this, R.color.gender_unselected_text))

        //현재 success, 관련 background는 이벤트 처리된 것만 적용
        val btn = view as Button
        btn.setBackgroundResource(R.drawable.gender_button_on)
        btn.setTextColor(ContextCompat.getColor(this, R.color.gender_selected_text))

        mGender = btn.tag.toString()
    }

    fun registerUserInfoBirthClickHandle(view: View) {
        val calendar = Calendar.getInstance()

        // Example: picking January 5, 1990 gives monthOfYear 0 and the text "1990.1.5", with no
        // zero padding.
        val listener = object : DatePickerDialog.OnDateSetListener{
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                //monthOfYear 값이 1만큼 덜 들어와서 실제 월 값 표기시 1 더하기 처리
                val birthDate = "$year.${monthOfYear + 1}.$dayOfMonth"
                val birthTV = findViewById<TextView>(R.id.registerUserInfoBirth_TextView)
                birthTV.text = birthDate
            }

        }

        // The dialog always opens on today's date, not on a date picked earlier.
        val datePickerDialog = DatePickerDialog(this,
            listener,
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH))

        datePickerDialog.show()
    }
}
