/*
 * Runs the SMS-code step of phone sign-in with Firebase Authentication. The launching intent
 * supplies the country text, phone number, verification id and resend token, and the screen shows
 * a 120-second countdown. The submit button turns on only once six characters are typed.
 * Submitting builds a credential from the stored verification id and the typed code. On success,
 * the user's login status picks either the main screen or the profile registration screen. Resends
 * report back through one shared callbacks object, whose onCodeSent replaces the id and token and
 * restarts the countdown.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_login_phone_verification_code.*

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.data.source.UserLoginStatusInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.base.BaseLoginActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.widget.AskCustomDialog

class LoginPhoneVerificationCodeActivity : BaseLoginActivity() {
    /**
     * Seconds left on the countdown. Ticks write it, and the resend handler reads it to choose
     * between a token-based resend (still above 0) and a fresh request (reached 0).
     */
    var 	mLimitSec = 120
    private val countDownInterval = 1000L
    /**
     * Checked on every tick, so a tick delivered after a stop request cancels the timer instead of
     * updating the text.
     */
    private var isCancelled = false
    private var mTimer: CountDownTimer? = null
    lateinit var mFirebaseAuth: FirebaseAuth
    lateinit var mVerificationId: String
    lateinit var mResendToken: PhoneAuthProvider.ForceResendingToken
    lateinit var mCountryString: String
    lateinit var mPhoneNumber: String
    private val TAG = "VerificationCode"
    /**
     * Shared by both verifyPhoneNumber calls, so every new code, from either resend path, arrives
     * in onCodeSent.
     */
    private var mCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        override fun onVerificationCompleted(cridential: PhoneAuthCredential) {
            Log.d(TAG, "onVerificationCompleted:" + cridential);
        }
        override fun onVerificationFailed(e: FirebaseException) {
            Log.w(TAG, "onVerificationFailed", e);
            if (e is FirebaseAuthInvalidCredentialsException) {
            } else if (e is FirebaseTooManyRequestsException) {
            }
        }

        // Storing the new id and token makes the next submit and the next resend use the newest
        // code; the countdown then restarts from 120.
        override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken) {
            Log.d(TAG, "onCodeSent:" + verificationId!!);
            mVerificationId = verificationId
            mResendToken = token
            Toast.makeText(this@LoginPhoneVerificationCodeActivity, resources.getString(R.string.phoneVerificationCodeSuccess), Toast.LENGTH_SHORT).show()
            startCountDown()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_phone_verification_code)
        init()
    }

    private fun init() {
        mFirebaseAuth = FirebaseAuth.getInstance()
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // The intent must carry all four extras: they fill lateinit fields that initView and
            // the submit and resend handlers read.
            mCountryString = extras.getString("phone_country_text");
            mPhoneNumber = extras.getString("phone_number");
            mVerificationId = extras.getString("phone_verificationid");
            mResendToken = extras.getParcelable("phone_resendtoken")
        }
        initView()
    }

    fun initView() {
        var str = resources.getString(R.string.phoneVerificationReSend_str)
        loginPhoneEnterCodeReSend_TextView.text = CommonUtil.fromHtml(str)
        // trimMargin strips the indentation up to the bar, leaving the country text and the number
        // on two lines.
        val phone = """${mCountryString}
            |${mPhoneNumber}""".trimMargin()
        loginPhoneEnterCodePhone_TextView.text = phone

        startCountDown()

        loginPhoneEnterCodeCode_EditText.afterTextChanged {
            Log.e(TAG,"loginPhoneEnterCodeCode_EditText length"+it.length)
            // The button is on only when the text is exactly six characters long, so shorter or
            // longer input is never submitted.
            loginPhoneEnterCode_Button.isEnabled = it.length == 6
        }

    }

    fun loginPhoneEnterCodeBtnHandle(view: View) {
        when (view.id) {
            R.id.loginPhoneEnterCode_Button -> {
                // Pairs the typed code with the current verification id, which is either the one
                // from the intent or the latest one from onCodeSent.
                val credential = PhoneAuthProvider.getCredential(mVerificationId, loginPhoneEnterCodeCode_EditText.text.toString());
                signInWithPhoneAuthCredential(credential)
            }
            R.id.loginPhoneEnterCodeBack_ImageView -> {
                this.onBackPressed()
            }
        }
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The listener is bound to this activity, so Play services removes it when the activity
        // stops.
        mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, continue with the signed-in user
                        Log.d(TAG, "signInWithCredential:success")
                        val user: FirebaseUser? = mFirebaseAuth.currentUser
                        if(user!=null){
                            nextActivity()
                        }

                    } else {
                        // Sign in failed, display a message
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        // Connectivity is checked first, so an offline failure shows the network
                        // message rather than the wrong-code dialog.
                        if(!CommonUtil.isCurrNetwork()){
                            Toast.makeText(this@LoginPhoneVerificationCodeActivity, R.string.networkDisconnected, Toast.LENGTH_SHORT).show()
                        }else if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            onCodeErrorDialog()
                        }else{
                            Toast.makeText(this@LoginPhoneVerificationCodeActivity, R.string.phoneVerificationCodeError, Toast.LENGTH_SHORT).show()
                        }

                    }
                }
    }
    fun nextActivity() {
        UserSource.getLoginStatus(object : UserLoginStatusInterface {
            override fun onLogin() {
                // Every Activity below this one in its task is closed before the next screen
                // starts, so Back cannot return to the login screens.
                finishAffinity()
                val intent = Intent(this@LoginPhoneVerificationCodeActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP;
                startActivity(intent)
            }

            override fun onUserInfoRegister() {
                finishAffinity()
                val intent = Intent(this@LoginPhoneVerificationCodeActivity, RegisterUserInfoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP;
                startActivity(intent)
            }

            override fun onLogOut() {

            }

            override fun onFailure(errorMessage: String) {

            }
        })

    }

    /**
     * Builds, but does not start, a timer whose ticks and finish update this screen only while it
     * is not finishing.
     */
    private fun timer(millisInFuture: Long, countDownInterval: Long): CountDownTimer {
        return object : CountDownTimer(millisInFuture, countDownInterval) {
            override fun onTick(millisUntilFinished: Long) {
                if (this@LoginPhoneVerificationCodeActivity != null && !this@LoginPhoneVerificationCodeActivity!!.isFinishing) {
                    if (isCancelled) {
                        cancel()
                    } else {
                        // Rounding to the nearest second keeps the display steady despite late
                        // ticks, e.g. 119,960 ms gives 119.96, which rounds to 120.
                        var seconds: Double = millisUntilFinished.toDouble() / 1000
                        Log.e("time", "${Math.round(seconds)}")
                        mLimitSec = Math.round(seconds).toInt()
                        setLimitTimeText()
                    }
                }
            }

            override fun onFinish() {
                if (this@LoginPhoneVerificationCodeActivity != null && !this@LoginPhoneVerificationCodeActivity!!.isFinishing) {
                    // Setting 0 makes the next resend take the fresh-request path without the
                    // token.
                    mLimitSec = 0
                    Log.e("time", "${mLimitSec}")
                    setLimitTimeText()
                    onEndLimitTimeDialog()
                }
            }
        }
    }

    /**
     * A timer still running is cancelled before the new one starts, so only one counts down. The
     * flag is cleared after start().
     */
    private fun startCountDown() {
        mLimitSec = 120
        mTimer?.cancel()
        // Cancelling the old timer first keeps two timers from writing mLimitSec; 120 * 1000 * 1L
        // yields 120000 ms.
        mTimer = timer(mLimitSec * 1000 * 1L, countDownInterval).start()
        isCancelled = false
    }

    /**
     * Raises the flag and cancels the running timer at once.
     */
    private fun stopCountDown() {
        isCancelled = true
        mTimer?.cancel()
    }

    fun setLimitTimeText() {

        // Splits the seconds into whole minutes and leftover seconds, e.g. 95 gives 95000 ms, 1
        // minute, and 95 - 60 = 35 seconds.
        val millis = mLimitSec * 1000 * 1L
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))

        var str = resources.getString(R.string.emailVerificationFl) + " " + minutes + resources.getString(R.string.Minute) + " " + seconds + resources.getString(R.string.Second)
        loginPhoneError_TextView.text = str

    }

    /**
     * Only informs the user; resending is left to the resend control or the wrong-code dialog.
     */
    fun onEndLimitTimeDialog() {
        AskCustomDialog.Builder(this)
                .setTitle(getString(R.string.enter_code_time_limit_error_title))
                .setContent(getString(R.string.enter_code_time_limit_error_msg))
                .setRightButtonText(getString(R.string.confirm))
                .setIsRoundDialog(true)
                .build()
                .show()
    }


    fun onCodeErrorDialog() {
        // Declared before it is built so that the click listener below can dismiss the same
        // dialog.
        var dialog: AskCustomDialog? = null
        dialog = AskCustomDialog.Builder(this)
                .setTitle(getString(R.string.enter_code_error_title))
                .setContent(getString(R.string.enter_code_error_msg))
                .setLeftButtonText(getString(R.string.sms_send))
                .setLeftButtonOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Reuses the resend handler with a null view, which the handler never
                        // reads.
                        loginPhoneEnterCodeReSendHandle(null)
                        dialog!!.dismiss()
                    }
                })
                .setRightButtonText(getString(R.string.re_enter))
                .setIsRoundDialog(true)
                .build()

        dialog!!.show()
    }

    /**
     * stopCountDown leaves mLimitSec unchanged, so the check below sees the value from the last
     * tick. The countdown starts again only when onCodeSent delivers a new code.
     */
    fun loginPhoneEnterCodeReSendHandle(view: View?) {
        stopCountDown()
        if (mLimitSec > 0) {
            resendVerificationCode(mResendToken)
        } else {
            // Once the window has run out, a new request goes out without the token, with a
            // 120-second timeout and this activity as the callback scope.
            PhoneAuthProvider.getInstance().verifyPhoneNumber(mPhoneNumber, 120, TimeUnit.SECONDS,
                    this, mCallbacks
            )
        }
    }

    private fun resendVerificationCode(token: PhoneAuthProvider.ForceResendingToken) {
        // The force-resending token asks Firebase to send a new SMS for the same number rather
        // than treating this as a duplicate request.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                mPhoneNumber,
                120,
                TimeUnit.SECONDS,
                this,
                mCallbacks,
                token
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping here keeps later ticks from touching the views of a destroyed screen.
        stopCountDown()
    }
}
