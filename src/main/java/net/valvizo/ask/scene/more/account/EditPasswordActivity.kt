/*
 * Lets a signed-in Firebase user change their password on a three-field form: current password,
 * new password and confirmation. Each field's text listener runs its own check, which sets that
 * field's background and error label. Each check then calls validCheck. No fields hold the form's
 * state: validCheck reads whether each error label is visible to decide if the continue button is
 * enabled. When the handler is invoked, it re-authenticates with the current password before
 * calling updatePassword. A rejected current password is shown through the same error label, so
 * the button stays disabled until that field is edited again.
 */
package net.valvizo.ask.scene.more.account

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil.afterTextChanged
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.scene.base.BaseInfoActivity

class EditPasswordActivity : BaseInfoActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_edit_password)
        init()
    }

    private fun init() {
        initView()
    }

    private fun initView(){
        val ctx = this@EditPasswordActivity ?: return
        // Listeners are not attached when the activity is already closing.
        if (ctx.isFinishing()) {
            return
        }

        val userPrevPassword_EditText = findViewById(R.id.userPrevPassword_EditText) as EditText
        // These checks run on every edit, so the error labels always reflect the latest text.
        userPrevPassword_EditText.afterTextChanged {
            prevPasswordValidCheck()
        }


        val userPassword_EditText = findViewById(R.id.userPassword_EditText) as EditText
        userPassword_EditText.afterTextChanged {
            newPasswordValidCheck()
            // A confirmation already typed is compared again with the edited password.
            if ((findViewById(R.id.userPasswordConfirm_EditText) as EditText).text.isNotEmpty()) newPasswordConfirmValidCheck()
        }


        val userPasswordConfirm_EditText = findViewById(R.id.userPasswordConfirm_EditText) as EditText
        userPasswordConfirm_EditText.afterTextChanged {
            newPasswordConfirmValidCheck()
        }
    }

    /**
     * The View parameter is not read. The handler re-authenticates with the account email and the
     * typed current password, and only inside that callback does it request the password update.
     */
    fun passwordEditClick(view: View){
        val currentUser = FirebaseAuth.getInstance().currentUser!!
        val email = currentUser!!.email!!
        val prevPwd = findViewById(R.id.userPrevPassword_EditText) as EditText

        val credential : AuthCredential = EmailAuthProvider.getCredential(email, prevPwd.text.toString())

        // Re-authenticate with the current password before changing it
        currentUser.reauthenticate(credential)
                .addOnCompleteListener(OnCompleteListener<Void> { task ->
                    if (task.isSuccessful) {
                        // The user is fetched again inside the callback. If it is null, nothing
                        // happens and no message is shown.
                        val user = FirebaseAuth.getInstance().currentUser

                        if (user != null) {
                            // The new password is read when re-authentication completes, not when
                            // the handler is invoked.
                            val newPwd = findViewById(R.id.userPassword_EditText) as EditText

                            user.updatePassword(newPwd.text.toString()).addOnCompleteListener(OnCompleteListener<Void> { task ->
                                if (task.isSuccessful) {
                                    // Closing the screen is the only success feedback.
                                    this@EditPasswordActivity.finish()
                                } else {
                                    Toast.makeText(this@EditPasswordActivity, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                    } else {
                        // Connectivity is tested first, so an invalid-credentials error is only
                        // reported as a wrong current password while the device is online.
                        Logger.d("signInWithEmail:failure", task.exception!!)
                        if(!CommonUtil.isCurrNetwork()){
                            Toast.makeText(this@EditPasswordActivity, R.string.failed_login_network, Toast.LENGTH_SHORT).show()
                        }else if(task.exception is FirebaseAuthInvalidCredentialsException){
                            prevPasswordLoginFailed()
                        }else{
                            Toast.makeText(this@EditPasswordActivity, R.string.failed_login, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
    }

    /**
     * Marks the current-password field as wrong after the server rejects it. Because the error
     * label is now visible, validCheck disables the button until prevPasswordValidCheck clears the
     * label on a later edit.
     */
    internal fun prevPasswordLoginFailed(){
        val prevPasswordEditText = findViewById(R.id.userPrevPassword_EditText) as EditText
        prevPasswordEditText.setBackgroundResource(R.drawable.input_x)

        val prevPasswordErrorTextView = findViewById(R.id.userPrevPasswordError_TextView) as TextView
        prevPasswordErrorTextView.visibility = View.VISIBLE
        prevPasswordErrorTextView.text = getString(R.string.prev_password_invalid_auth_msg)

        validCheck()
    }

    private fun prevPasswordValidCheck(){
        // The length test runs before isValidPassword. For example, "abc12" (5 characters) gets
        // the too-simple message, and only text of 6 or more characters reaches the validity rule.
        if(findViewById<EditText>(R.id.userPrevPassword_EditText)?.let { (it as EditText).text.length }!!<6){
            (findViewById(R.id.userPrevPassword_EditText) as EditText).setBackgroundResource(R.drawable.input_x)
            (findViewById(R.id.userPrevPasswordError_TextView) as TextView).text = getString(R.string.password_simple_msg)
            (findViewById(R.id.userPrevPasswordError_TextView) as TextView).visibility = View.VISIBLE

        }else if(!CommonUtil.isValidPassword((findViewById(R.id.userPrevPassword_EditText) as EditText).text)){
            (findViewById(R.id.userPrevPassword_EditText) as EditText).setBackgroundResource(R.drawable.input_x)
            (findViewById(R.id.userPrevPasswordError_TextView) as TextView).text = getString(R.string.password_not_valid_msg)
            (findViewById(R.id.userPrevPasswordError_TextView) as TextView).visibility = View.VISIBLE

        }else{
            (findViewById(R.id.userPrevPassword_EditText) as EditText).setBackgroundResource(R.drawable.input)
            (findViewById(R.id.userPrevPasswordError_TextView) as TextView).visibility = View.INVISIBLE
        }
        validCheck()
    }

    private fun newPasswordValidCheck(){
        // Applies the same length-then-validity rules as the current-password check, but to the
        // new-password field.
        if(findViewById<EditText>(R.id.userPassword_EditText)?.let { (it as EditText).text.length }!!<6){
            (findViewById(R.id.userPassword_EditText) as EditText).setBackgroundResource(R.drawable.input_x)
            (findViewById(R.id.userPasswordError_TextView) as TextView).text = getString(R.string.password_simple_msg)
            (findViewById(R.id.userPasswordError_TextView) as TextView).visibility = View.VISIBLE

        }else if(!CommonUtil.isValidPassword((findViewById(R.id.userPassword_EditText) as EditText).text)){
            (findViewById(R.id.userPassword_EditText) as EditText).setBackgroundResource(R.drawable.input_x)
            (findViewById(R.id.userPasswordError_TextView) as TextView).text = getString(R.string.password_not_valid_msg)
            (findViewById(R.id.userPasswordError_TextView) as TextView).visibility = View.VISIBLE

        }else{
            (findViewById(R.id.userPassword_EditText) as EditText).setBackgroundResource(R.drawable.input)
            (findViewById(R.id.userPasswordError_TextView) as TextView).visibility = View.INVISIBLE
        }
        validCheck()
    }

    private fun newPasswordConfirmValidCheck(){
        // Compares exact strings with no trimming. For example, "abc123" against "abc12" shows the
        // mismatch label, and any difference in case also counts as a mismatch.
        if(((findViewById(R.id.userPassword_EditText)) as EditText).text.toString() == ((findViewById(R.id.userPasswordConfirm_EditText)) as EditText).text.toString()){
            (findViewById(R.id.userPasswordConfirm_EditText) as EditText).setBackgroundResource(R.drawable.input)
            (findViewById(R.id.userPasswordConfirmError_TextView) as TextView).visibility = View.INVISIBLE
        }else{
            (findViewById(R.id.userPasswordConfirm_EditText) as EditText).setBackgroundResource(R.drawable.input_x)
            (findViewById(R.id.userPasswordConfirmError_TextView) as TextView).visibility = View.VISIBLE
        }
        validCheck()
    }

    /**
     * A field passes only if it is non-empty and its error label is INVISIBLE. An empty field
     * therefore keeps the button disabled even though its label is hidden. For example, a valid
     * current password and new password with an empty confirmation leave pass false.
     */
    private fun validCheck(){
        var prevPasswordVisibleCheck = false
        var userPasswordVisibleCheck = false
        var userPasswordConfirmVisibleCheck = false
        // Fields start as failing, so the length guard is the only way a field can pass.
        if((findViewById(R.id.userPrevPassword_EditText) as EditText).text.length > 0){
            prevPasswordVisibleCheck = (findViewById(R.id.userPrevPasswordError_TextView) as TextView).visibility == View.INVISIBLE
        }
        if((findViewById(R.id.userPassword_EditText) as EditText).text.length > 0){
            userPasswordVisibleCheck = (findViewById(R.id.userPasswordError_TextView) as TextView).visibility == View.INVISIBLE
        }
        if((findViewById(R.id.userPasswordConfirm_EditText) as EditText).text.length > 0){
            userPasswordConfirmVisibleCheck = (findViewById(R.id.userPasswordConfirmError_TextView) as TextView).visibility == View.INVISIBLE
        }
        val pass = prevPasswordVisibleCheck&&userPasswordVisibleCheck&&userPasswordConfirmVisibleCheck
        // Since pass is a plain Boolean, one of these two branches always runs, and every call
        // resets the button.
        if(pass==true){
            (findViewById(R.id.loginEmailContinue_Button) as Button).isEnabled = true
        }else if(pass==false){
            (findViewById(R.id.loginEmailContinue_Button) as Button).isEnabled = false
        }
    }
}
