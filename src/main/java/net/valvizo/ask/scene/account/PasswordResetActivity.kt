/*
 * Checks an email address as it is typed and asks Firebase Authentication to send a password reset
 * mail to it. Every edit of the email field runs isValid, which sets the field background, the
 * error text and whether the send button is enabled. The send handler reads the same field and
 * reports the answer in a dialog or in that error text. Both paths write to the same error view,
 * so whichever ran last decides what it shows.
 */
package net.valvizo.ask.scene.account

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.scene.base.BaseLoginActivity
import net.valvizo.ask.widget.AskCustomDialog

class PasswordResetActivity : BaseLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_reset)
        init()
    }

    private fun init() {
        initView()
    }

    private fun initView() {
        // Only onTextChanged does work, so the check runs once per edit. Nothing in this class
        // runs it before the first keystroke, so until then the button keeps whatever state the
        // layout gives it.
        findViewById<EditText>(R.id.userEmail_EditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isValid()
            }
        })
    }

    /**
     * @param view メール送信ボタンを押したときの処理
     */
    fun sendEmailClickHandle(view: View) {

        // The address is read from the field again at send time rather than taken from isValid.
        // The completion callback runs once Firebase answers, so the dialog or the error appears
        // only then.
        FirebaseAuth
                .getInstance()
                .sendPasswordResetEmail(this.findViewById<EditText>(R.id.userEmail_EditText).text.toString())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // 成功
                        var dialog: AskCustomDialog? = null
                        // The click listener captures the variable dialog, not its current null
                        // value. It is assigned before show is called, so the dialog!! in the
                        // handler is non-null by the time its button can be pressed.
                        var builder = AskCustomDialog.Builder(this).setTitle(getString(R.string.password_reset_dialog_title))
                                .setContent(getString(R.string.password_reset_dialog_description))
                                .setLeftButtonText(getString(R.string.confirm))
                                .setLeftButtonOnClickListener { dialog!!.dismiss() }
                        builder = builder.setIsRoundDialog(true)
                        dialog = builder.build()
                        dialog!!.show()
                    } else {
                        // 失敗
                        findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_error_bg)
                        // This replaces the validation message in the shared error view. The next
                        // edit runs isValid again and hides or overwrites it.
                        findViewById<TextView>(R.id.userEmailError_TextView).text = getString(R.string.password_reset_fail)
                        findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.VISIBLE
                    }
                }
    }

    /** ------------------------------------------------------------------------------------- */
    /** 入力チェック                                                                            */
    /** ------------------------------------------------------------------------------------- */
    fun isValid(): Boolean {
        // The empty test comes first, so a blank field gets its own message rather than the
        // invalid-address one. Each failing branch disables the button and returns false. Only the
        // fall-through path enables it and returns true.
        if (findViewById<EditText>(R.id.userEmail_EditText).text.length == 0) {
            findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userEmailError_TextView).text = getString(R.string.email_empty_error)
            findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.VISIBLE
            findViewById<Button>(R.id.sendEmail_Button).isEnabled = false
            return false
        }

        if (!CommonUtil.isValidEmail(findViewById<EditText>(R.id.userEmail_EditText).text)) {
            findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_error_bg)
            findViewById<TextView>(R.id.userEmailError_TextView).text = getString(R.string.email_invalid_error)
            findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.VISIBLE
            findViewById<Button>(R.id.sendEmail_Button).isEnabled = false
            return false
        };

        findViewById<EditText>(R.id.userEmail_EditText).setBackgroundResource(R.drawable.edit_valid_bg)
        // INVISIBLE rather than GONE keeps the message's space in the layout, so the form does not
        // shift as the error comes and goes.
        findViewById<TextView>(R.id.userEmailError_TextView).visibility = View.INVISIBLE
        findViewById<Button>(R.id.sendEmail_Button).isEnabled = true
        return true

    }
}
