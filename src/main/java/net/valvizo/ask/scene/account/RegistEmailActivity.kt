/*
 * Collects an email address, a password and its confirmation, checks each field as it changes, and
 * creates a Firebase Authentication account when the continue button is pressed. Each field check
 * paints its own field and error view, then calls validCheck. The visibility of the three error
 * views is the shared record that validCheck reads to decide whether the button is enabled. After
 * an account is created, nextActivity asks UserSource for the login status and replaces the task's
 * screens with the one that status selects.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.data.source.UserLoginStatusInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.base.BaseLoginActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.main.MainActivity

class RegistEmailActivity : BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist_email)
        init()
    }

    private fun init() {
        initView()
    }

    private fun initView() {
        // メールアドレス
        findViewById<EditText>(R.id.userEmail_EditText).afterTextChanged {
            this.emailValidCheck()
        }
        // パスワード
        findViewById<EditText>(R.id.userPassword_EditText).afterTextChanged {
            this.passwordValidCheck()
            // A confirmation already typed is compared again with the edited password.
            if (findViewById<EditText>(R.id.userPasswordConfirm_EditText).text.isNotEmpty()) this.passwordConfirmValidCheck()
        }
        // パスワード確認
        findViewById<EditText>(R.id.userPasswordConfirm_EditText).afterTextChanged {
            this.passwordConfirmValidCheck()
        }
    }

    /**
     * @param view 「次へ」ボタンを押したときの処理
     */
    fun registEmailClickHandle(view: View) {
        //メールアドレス登録
        FirebaseAuth
                .getInstance()
                .createUserWithEmailAndPassword(
                        findViewById<EditText>(R.id.userEmail_EditText).text.toString(),
                        findViewById<EditText>(R.id.userPassword_EditText).text.toString())
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // A successful create also signs the new user in, so the status lookup in
                        // nextActivity concerns that user. The listener was registered with this
                        // activity, so Firebase removes it if the activity stops before the answer
                        // arrives.
                        nextActivity()
                    } else {
                        // Connectivity is tested before the exception type. While offline the
                        // offline toast wins even for a collision, and only online failures are
                        // split into email in use and the generic message.
                        if (!CommonUtil.isCurrNetwork()) {
                            Toast.makeText(this, R.string.network_offline_toast, Toast.LENGTH_SHORT).show()
                            return@addOnCompleteListener
                        }
                        if (task.exception is FirebaseAuthUserCollisionException) {
                            // すでに登録されている状態
                            Toast.makeText(this, R.string.email_in_use_toast, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
    }

    /** ------------------------------------------------------------------------------------- */
    /** 入力チェック                                                                            */
    /** ------------------------------------------------------------------------------------- */

    /** メールアドレスチェック */
    private fun emailValidCheck() {
        // An empty field gets its own message before the CommonUtil format test runs. Only an
        // address passing both hides the error.
        if (findViewById<EditText>(R.id.userEmail_EditText).text.length == 0) {
            findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userEmailError_TextView).text = getString(R.string.email_empty_error)
            findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.VISIBLE
        } else if (!CommonUtil.isValidEmail(findViewById<EditText>(R.id.userEmail_EditText).text)) {
            findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userEmailError_TextView).text = getString(R.string.email_invalid_error)
            findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.VISIBLE
        } else {
            findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_valid_bg)
            findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.INVISIBLE
        }
        // validCheck runs after every branch, so the button state is recomputed whether this field
        // has just passed or failed.
        this.validCheck()
    }

    /** パスワードチェック */
    private fun passwordValidCheck() {
        // Length is tested before the rule check, so a five-character entry such as abc12 gets the
        // too-short message and isValidPassword is never asked about it.
        if (findViewById<EditText>(R.id.userPassword_EditText).text.length < 6) {
            findViewById<EditText>(R.id.userPassword_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userPasswordError_TextView).text = getString(R.string.password_short_error)
            findViewById<TextView>(R.id.userPasswordError_TextView).visibility = View.VISIBLE
        } else if (!CommonUtil.isValidPassword(findViewById<EditText>(R.id.userPassword_EditText).text)) {
            findViewById<EditText>(R.id.userPassword_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userPasswordError_TextView).text = getString(R.string.password_rule_error)
            findViewById<TextView>(R.id.userPasswordError_TextView).visibility = View.VISIBLE
        } else {
            findViewById<EditText>(R.id.userPassword_EditText).setBackgroundResource(R.drawable.edit_valid_bg)
            findViewById<TextView>(R.id.userPasswordError_TextView).visibility = View.INVISIBLE
        }
        this.validCheck()
    }

    /** パスワード確認チェック */
    private fun passwordConfirmValidCheck() {
        // Only equality is tested, and no message text is set here. Two empty fields count as
        // matching: clearing both hides this error, and the button stays disabled only because
        // validCheck also requires a non-empty confirmation.
        if (findViewById<EditText>(R.id.userPassword_EditText).text.toString() == findViewById<EditText>(R.id.userPasswordConfirm_EditText).text.toString()) {
            findViewById<EditText>(R.id.userPasswordConfirm_EditText).setBackgroundResource(R.drawable.edit_valid_bg)
            findViewById<TextView>(R.id.userPasswordConfirmError_TextView).visibility = View.INVISIBLE
        } else {
            findViewById<EditText>(R.id.userPasswordConfirm_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userPasswordConfirmError_TextView).visibility = View.VISIBLE
        }
        validCheck()
    }

    /** 入力チェック */
    private fun validCheck() {
        // A field not yet edited has no check result, and its error view only has the visibility
        // the layout starts it with. The non-empty tests therefore keep the button off until all
        // three fields have been typed in. The success branches must set exactly INVISIBLE for the
        // comparison to hold.
        if ((findViewById<EditText>(R.id.userEmail_EditText).text.isNotEmpty()
                        && findViewById<TextView>(R.id.userEmailError_TextView).visibility == View.INVISIBLE)
                && (findViewById<EditText>(R.id.userPassword_EditText).text.isNotEmpty()
                        && findViewById<TextView>(R.id.userPasswordError_TextView).visibility == View.INVISIBLE)
                && (findViewById<EditText>(R.id.userPasswordConfirm_EditText).text.isNotEmpty()
                        && findViewById<TextView>(R.id.userPasswordConfirmError_TextView).visibility == View.INVISIBLE)) {
            findViewById<Button>(R.id.loginEmailContinue_Button).isEnabled = true
        } else {
            findViewById<Button>(R.id.loginEmailContinue_Button).isEnabled = false
        }
    }

    /** ユーザ情報チェック後の画面遷移制御 */
    fun nextActivity() {
        // The answer arrives through one of the callbacks. Both navigating callbacks first finish
        // this activity and those below it with the same affinity, so Back cannot return to
        // registration.
        UserSource.getLoginStatus(object : UserLoginStatusInterface {
            override fun onLogin() {
                this@RegistEmailActivity.finishAffinity()
                val intent = Intent(this@RegistEmailActivity, MainActivity::class.java)
                // If the target already runs in the task, CLEAR_TOP closes what sits above it, and
                // SINGLE_TOP hands the intent to that instance instead of creating another.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                this@RegistEmailActivity.startActivity(intent)
            }

            // Logout does nothing. A failure offers the lookup again, or closing the screen.
            override fun onLogOut() {}

            // The same finish-and-start steps as onLogin, but the target is
            // RegisterUserInfoActivity.
            override fun onUserInfoRegister() {
                this@RegistEmailActivity.finishAffinity()
                val intent = Intent(this@RegistEmailActivity, RegisterUserInfoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                this@RegistEmailActivity.startActivity(intent)
            }

            // error is not read, so every failure goes to the popup. The popup's callback calls
            // nextActivity again, so the lookup repeats each time that callback fires, with a new
            // callback object each time.
            override fun onFailure(error: String?) {
                showNetworkPopup(object : NetworkErrorListener {
                    override fun onNetworkConnectFailed() {
                        nextActivity()
                    }
                })
            }
        })
    }
}
