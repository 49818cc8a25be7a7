/*
 * Takes a phone number and a country calling code, asks Firebase phone auth to send an SMS code,
 * and on success passes the verification id, resend token, full number and country name to
 * LoginPhoneVerificationCodeActivity. onCreate sets the layout, and init sets the Korean defaults
 * before initView wires the text watcher and the country spinner. The spinner listener keeps
 * mPhonePreFix and mCountryText in step with the chosen row. loginPhoneBtnHandle starts
 * verification with mCallbacks, and its onCodeSent fills the lateinit id and token before it calls
 * nextActivity.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_loginphone.*

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.scene.base.BaseLoginActivity

class LoginPhoneActivity : BaseLoginActivity() {

    /**
     * The prefix is joined straight to the typed digits with no separator, so "+84" and
     * "912345678" become "+84912345678"; the spinner listener always sets it together with
     * mCountryText.
     */
    lateinit var mPhonePreFix : String
    lateinit var mCountryText : String

    private val TAG = "LoginPhoneActivity"
    /**
     * Stays unset until onCodeSent runs, so reading it or mResendToken before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mVerificationId: String
    lateinit var mResendToken: PhoneAuthProvider.ForceResendingToken

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loginphone)
        init()
    }

    private fun init(){
        mPhonePreFix = "+82"
        mCountryText = resources.getString(R.string.korea)

        initView()
    }

    /**
     * The last accepted spinner position; it starts at 0, the header row.
     */
    private var mPrevPhonePrefixIndex : Int  = 0
    fun initView(){
        loginPhone_EditText.afterTextChanged {
            // The button is enabled only above 6 characters: 7 characters enables it and hides the
            // error, 6 disables it and shows the error.
            if (it.length > 6) {
                loginPhone_EditText.setBackgroundResource(R.drawable.bg_line_ac0a80_2dp)
                loginPhone_Button.isEnabled = true
                loginPhoneError_TextView.visibility = View.INVISIBLE
            }else {
                loginPhone_Button.isEnabled = false
                loginPhone_EditText.setBackgroundResource(R.drawable.bg_line_bbbbbb_2dp)
                loginPhoneError_TextView.visibility = View.VISIBLE
            }
        }

        // The order of this array must match the positions handled in onItemSelected, where rows 1
        // to 11 map to the calling codes assigned there.
        val phonePrefixArray = resources.getStringArray(R.array.country_arrays)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, phonePrefixArray)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)

        loginPhonePreFix_Spinner.adapter = adapter
        loginPhonePreFix_Spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
                loginPhonePreFix_TextView.setBackgroundResource(R.drawable.combo_arr)
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when(position){
                    // the first entry is a header and can't be chosen; restore the previous choice
                    0 -> {
                        // The return skips saving the position and updating the label, so both
                        // keep the previous choice.
                        loginPhonePreFix_Spinner.setSelection(mPrevPhonePrefixIndex)
                        return
                    }
                    1 -> {
                        mPhonePreFix = "+82"
                        mCountryText = resources.getString(R.string.korea)
                    }

                    2 -> {
                        mPhonePreFix = "+84"
                        mCountryText = resources.getString(R.string.vietnam)
                    }

                    3 -> {
                        mPhonePreFix = "+62"
                        mCountryText = resources.getString(R.string.indonesia)
                    }

                    4 -> {
                        mPhonePreFix = "+855"
                        mCountryText = resources.getString(R.string.kamboja)
                    }

                    5 -> {
                        mPhonePreFix = "+856"
                        mCountryText = resources.getString(R.string.laos)
                    }

                    6 -> {
                        mPhonePreFix = "+7"
                        mCountryText = resources.getString(R.string.russia)
                    }

                    7 -> {
                        mPhonePreFix = "+996"
                        mCountryText = resources.getString(R.string.kyrgyzstan)
                    }

                    8 -> {
                        mPhonePreFix = "+63"
                        mCountryText = resources.getString(R.string.philippines)
                    }

                    9 -> {
                        mPhonePreFix = "+92"
                        mCountryText = resources.getString(R.string.pakistan)
                    }

                    10 -> {
                        mPhonePreFix = "+977"
                        mCountryText = resources.getString(R.string.nepal)
                    }

                    11 -> {
                        mPhonePreFix = "+880"
                        mCountryText = resources.getString(R.string.bangladesh)
                    }
                }

                // Saved so that a later pick of the header row can jump back here.
                mPrevPhonePrefixIndex = position

                // The label shows the array entry at the same index as the chosen row, for example
                // row 2 shows the Vietnam entry.
                loginPhonePreFix_TextView.text = phonePrefixArray[position]
                loginPhonePreFix_TextView.setBackgroundResource(R.drawable.combo_opt)
            }

        })
    }

    fun loginPhoneBtnHandle(view: View){
        Log.e(TAG, mPhonePreFix + loginPhonePreFix_TextView.text)
        // The number is built the same way as in nextActivity. The request times out after 120
        // seconds, and results arrive through mCallbacks bound to this activity.
        PhoneAuthProvider.getInstance()
            .verifyPhoneNumber(mPhonePreFix + loginPhone_EditText.text, 120L, TimeUnit.SECONDS, this, mCallbacks)
    }

    fun nextActivity(){
        val phoneNum = mPhonePreFix + loginPhone_EditText.text

        val intent = Intent(this, LoginPhoneVerificationCodeActivity::class.java)
        intent.putExtra("phone_country_text", mCountryText)
        intent.putExtra("phone_verificationid", mVerificationId)
        intent.putExtra("phone_resendtoken", mResendToken)
        intent.putExtra("phone_number", phoneNum)
        // With CLEAR_TOP plus SINGLE_TOP, an instance of the verification screen already in the
        // task is reused and the activities above it are removed, so no second copy is created.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * The property is initialized when the activity is constructed, so it is ready before any
     * button tap even though it is declared below its use.
     */
    private val mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        // Automatic verification is only logged here, and no screen change follows from this path.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            Log.d(TAG, "onVerificationCompleted:" + credential)


            // 이 부분에서 PhoneAuthCredential 정보를 받아올 수 있다. (ex: getSmsCode())
        }

        // The network check comes first, so any failure while offline shows check_network whatever
        // the exception type. Invalid credentials show the invalid-number message, and every other
        // failure asks the user to try again.
        override fun onVerificationFailed(e: FirebaseException) {
            Log.w(TAG, "onVerificationFailed", e)

            // 현재 네트워크 연결 상태가 아닌 경우 (일반적으로 Airmode가 켜져 있는 경우)
            if(!CommonUtil.isCurrNetwork())
            {
                Toast.makeText(this@LoginPhoneActivity, R.string.check_network, Toast.LENGTH_SHORT).show()
            }
            else if (e is FirebaseAuthInvalidCredentialsException) {
                showErrorMsg()
            } else if (e is FirebaseTooManyRequestsException) {
                Toast.makeText(this@LoginPhoneActivity, R.string.please_try_again, Toast.LENGTH_SHORT).show()
            }
            else {
                Toast.makeText(this@LoginPhoneActivity, R.string.please_try_again, Toast.LENGTH_SHORT).show()
            }
        }

        override fun onCodeSent(verificationId: String?,  token: PhoneAuthProvider.ForceResendingToken)
        {
            Toast.makeText(this@LoginPhoneActivity, resources.getString(R.string.sms_sent_successfully), Toast.LENGTH_SHORT).show()
            // The !! throws if the id is null, and it does so before either field is assigned.
            Log.d(TAG, "onCodeSent:" + verificationId!!)

            mVerificationId = verificationId
            mResendToken = token

            // Called only after both lateinit fields are set, because nextActivity reads them into
            // the intent.
            nextActivity()
        }
    }

    /**
     * Reached from onVerificationFailed when Firebase rejects the number as an invalid credential.
     */
    fun showErrorMsg(){
        Toast.makeText(this, resources.getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show()
    }
}
