/*
 * Signs a user in with email and password through FirebaseAuth, then asks UserSource for the login
 * status to pick the next screen. initView wires both text fields to validCheck, which redraws the
 * email error and the sign-in button state after each edit. The button calls login, and on success
 * nextActivity routes by the status callback. A failed sign-in is split into three cases: offline,
 * wrong credentials, and any other error.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.data.source.UserLoginStatusInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.base.BaseLoginActivity
import net.valvizo.ask.scene.main.MainActivity

/**
 * Email sign-in screen. From here the user can also create an email account or reset a password.
 */
class LoginEmailActivity : BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_email)
        // initView must follow setContentView, since it looks up views of that layout.
        initView()
    }

    private fun initView() {
        // A change in either field re-runs the whole check, so the button always reflects both
        // fields.
        findViewById<EditText>(R.id.userEmail_EditText).afterTextChanged { validCheck() }
        findViewById<EditText>(R.id.userPassword_EditText).afterTextChanged { validCheck() }
        findViewById<Button>(R.id.loginEmail_Button).setOnClickListener { login() }
        findViewById<View>(R.id.registEmail_Button).setOnClickListener {
            startActivity(Intent(this, RegistEmailActivity::class.java))
        }
        findViewById<View>(R.id.searchPassword_TextView).setOnClickListener {
            startActivity(Intent(this, PasswordResetActivity::class.java))
        }
    }

    /** The sign-in button is enabled once the email is valid and a password is typed. */
    private fun validCheck() {
        val email = findViewById<EditText>(R.id.userEmail_EditText).text
        val emailValid = CommonUtil.isValidEmail(email)
        findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(if (emailValid) R.drawable.edit_valid_bg else R.drawable.edit_error_bg)
        // The message is set even when the email is valid, because it is then hidden. An empty
        // field gets the empty error, and any other invalid text gets the format error.
        findViewById<TextView>(R.id.userEmailError_TextView).text = getString(if (email.isEmpty()) R.string.email_empty_error else R.string.email_invalid_error)
        findViewById<TextView>(R.id.userEmailError_TextView).visibility = if (emailValid) View.INVISIBLE else View.VISIBLE
        // The button is enabled only with a valid email and a non-empty password; the password's
        // content is not otherwise checked.
        findViewById<Button>(R.id.loginEmail_Button).isEnabled = emailValid && findViewById<EditText>(R.id.userPassword_EditText).text.isNotEmpty()
    }

    private fun login() {
        showLoading()
        FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(findViewById<EditText>(R.id.userEmail_EditText).text.toString(),
                        findViewById<EditText>(R.id.userPassword_EditText).text.toString())
                .addOnCompleteListener(this) { task ->
                    hideLoading()
                    if (task.isSuccessful) {
                        nextActivity()
                    } else if (!CommonUtil.isCurrNetwork()) {
                        Toast.makeText(this, R.string.network_offline_toast, Toast.LENGTH_SHORT).show()
                    } else if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        findViewById<TextView>(R.id.userPasswordError_TextView).text = getString(R.string.wrong_email_password)
                        findViewById<TextView>(R.id.userPasswordError_TextView).visibility = View.VISIBLE
                    } else {
                        Toast.makeText(this, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                    }
                }
    }

    /** Routes like the other sign-in screens: main screen, or user info registration. */
    private fun nextActivity() {
        // Both routes call finishAffinity before starting the next screen, so the sign-in screens
        // leave the back stack.
        UserSource.getLoginStatus(object : UserLoginStatusInterface {
            override fun onLogin() {
                this@LoginEmailActivity.finishAffinity()
                val intent = Intent(this@LoginEmailActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                this@LoginEmailActivity.startActivity(intent)
            }

            // On logout or failure the user stays on this screen with no message.
            override fun onLogOut() {}

            override fun onUserInfoRegister() {
                this@LoginEmailActivity.finishAffinity()
                val intent = Intent(this@LoginEmailActivity, RegisterUserInfoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                this@LoginEmailActivity.startActivity(intent)
            }

            override fun onFailure(error: String?) {}
        })
    }
}
