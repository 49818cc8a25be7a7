/*
 * Tests phone sign-in across two screens. LoginPhoneActivity joins the spinner's country prefix to
 * the typed digits and passes the full number to LoginPhoneVerificationCodeActivity in the intent
 * it starts. sendCode runs that first half and returns the intent, so the code screen is built
 * from exactly what the number screen sent. PhoneAuthProvider.sentCode reads back the code sent to
 * a number, so tests can type a deliberately wrong code or the right one. Idling the main looper
 * drives the two-minute countdown.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Looper
import java.time.Duration
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {

    @Before
    fun setUp() = TestSupport.reset()

    /** The number screen, with the country at that spinner position, sends the code and opens the code screen. */
    private fun sendCode(countryPosition: Int, number: String): Intent {
        val screen = Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get()
        screen.findViewById<Spinner>(R.id.loginPhonePreFix_Spinner).setSelection(countryPosition)
        TestSupport.settle { true }
        screen.findViewById<EditText>(R.id.loginPhone_EditText).setText(number)
        screen.findViewById<Button>(R.id.loginPhone_Button).performClick()
        TestSupport.settle { shadowOf(screen).peekNextStartedActivity() != null }
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun aShortNumberIsExplainedAndNotSent() {
        val screen = Robolectric.buildActivity(LoginPhoneActivity::class.java).setup().get()
        // Six digits are too few: the error appears and the send button stays disabled as soon as
        // the text is set, with no click.
        screen.findViewById<EditText>(R.id.loginPhone_EditText).setText("123456")
        val error = screen.findViewById<TextView>(R.id.loginPhoneError_TextView)
        assertTrue(error.isShown)
        assertEquals(screen.getString(R.string.invalid_phone_number), error.text.toString())
        assertFalse(screen.findViewById<Button>(R.id.loginPhone_Button).isEnabled)
    }

    @Test
    fun laosNumbersGetTheLaosPrefix() {
        // Spinner position 5 is Laos, so the prefix is put before the typed digits: "+856"
        // followed by "2055512345" gives "+8562055512345".
        val next = sendCode(5, "2055512345")
        assertEquals("+8562055512345", next.getStringExtra("phone_number"))
        assertEquals("Laos", next.getStringExtra("phone_country_text"))
    }

    @Test
    fun theCodeFromTheSmsSignsInAndAWrongOneIsRefused() {
        // Position 1 with "1012345678" is sent as "+821012345678", the number later used to read
        // back the sent code.
        val next = sendCode(1, "1012345678")
        assertEquals(LoginPhoneVerificationCodeActivity::class.java.name, next.component!!.className)
        val codeScreen = Robolectric.buildActivity(LoginPhoneVerificationCodeActivity::class.java, next).setup().get()
        val code = codeScreen.findViewById<EditText>(R.id.loginPhoneEnterCodeCode_EditText)
        val confirm = codeScreen.findViewById<Button>(R.id.loginPhoneEnterCode_Button)
        code.setText("12345")
        // Five digits are too few for confirm to be enabled.
        assertFalse(confirm.isEnabled)

        // the phone (the host) received this code
        val first = PhoneAuthProvider.sentCode("+821012345678")!!
        // Whichever of two six-digit codes differs from the sent one is typed, so the refusal
        // holds whatever code was sent.
        code.setText(if (first == "000000") "111111" else "000000")
        confirm.performClick()
        TestSupport.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(codeScreen.getString(R.string.enter_code_error_title),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle_TextView).text.toString())
        // A refused code leaves no user signed in.
        assertNull(FirebaseAuth.getInstance().currentUser)

        // "send again", from the dialog and then from the screen: only the newest code counts
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialogLeft_Button).performClick()
        // Three resends from the screen follow the one from the dialog; each is settled before the
        // next tap.
        repeat(3) {
            TestSupport.settle { true }
            codeScreen.findViewById<View>(R.id.loginPhoneEnterCodeReSend_TextView).performClick()
        }
        TestSupport.settle { true }
        // The success toast is checked only after the last resend has settled.
        assertEquals(codeScreen.getString(R.string.phoneVerificationCodeSuccess), TestSupport.lastToast())
        val sent = PhoneAuthProvider.sentCode("+821012345678")!!
        // The code read after the last resend is typed; accepting it leads to registration with
        // the phone number on the user.
        code.setText(sent)
        confirm.performClick()
        TestSupport.settle { shadowOf(codeScreen).peekNextStartedActivity() != null }
        assertEquals(RegisterUserInfoActivity::class.java, TestSupport.nextStarted(codeScreen))
        assertEquals("+821012345678", FirebaseAuth.getInstance().currentUser!!.phoneNumber)
    }

    @Test
    fun theCountdownRunsForTwoMinutesAndRestartsOnResend() {
        val codeScreen = Robolectric.buildActivity(LoginPhoneVerificationCodeActivity::class.java, sendCode(1, "1012345678")).setup().get()
        val left = codeScreen.findViewById<TextView>(R.id.loginPhoneError_TextView)
        // The countdown starts at two minutes and is shown as "Time left 2min 0sec".
        assertEquals("Time left 2min 0sec", left.text.toString())
        // Thirty seconds pass first; if the first countdown kept running, it would end at 120
        // seconds, which is 90 seconds into the 121 idled below, and would add a second time-limit
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // a resend starts the two minutes again, and only that countdown ends in the dialog
        codeScreen.findViewById<View>(R.id.loginPhoneEnterCodeReSend_TextView).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        // Dialogs are matched by title, so other dialogs are ignored and exactly one time-limit
        // dialog must have been shown.
        val limits = ShadowDialog.getShownDialogs().filter { it.findViewById<TextView>(R.id.dialogTitle_TextView)?.text.toString() ==
                codeScreen.getString(R.string.enter_code_time_limit_error_title) }
        assertEquals(1, limits.size)
    }
}
