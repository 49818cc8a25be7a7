/*
 * Drives the email account screens under Robolectric: sign-in, registration and password reset are
 * each built as a real activity, filled in through the private type helper and clicked. Every test
 * starts from TestSupport.reset. Any account a test needs is made with TestSupport.signUp before
 * its screen is built. After each click that reaches Firebase, TestSupport.settle is called before
 * asserting. It is given the condition the test waits for, a started activity or a shown dialog,
 * or simply true when only a failure is expected and nothing new will appear.
 */
package net.valvizo.ask.scene.account

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.scene.main.MainActivity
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
class EmailAccountTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * setText runs the EditText's text-change listeners, which is how the asserts that follow each
     * call see the updated error texts and button states without any click.
     */
    private fun type(activity: android.app.Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun emailSignInRoutesAndAWrongPasswordIsShown() {
        TestSupport.signUp("mina@example.com", "secret12")
        // The account is signed out right after it is made, so the screen opens with no current
        // user; the assertNull below then proves that the wrong password did not sign anyone in.
        FirebaseAuth.getInstance().signOut()
        val screen = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
        type(screen, R.id.userEmail_EditText, "mina@example.com")
        type(screen, R.id.userPassword_EditText, "wrong12")
        screen.findViewById<Button>(R.id.loginEmail_Button).performClick()
        // True is passed because a refused sign-in starts no activity and shows no dialog that
        // could be waited for.
        TestSupport.settle { true }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.userPasswordError_TextView).visibility)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // The same screen is reused and only the password changes, so the email typed for the
        // first attempt still counts.
        type(screen, R.id.userPassword_EditText, "secret12")
        screen.findViewById<Button>(R.id.loginEmail_Button).performClick()
        TestSupport.settle { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java, TestSupport.nextStarted(screen))
    }

    @Test
    fun emailSignInLeadsToRegistrationAndPasswordReset() {
        val screen = Robolectric.buildActivity(LoginEmailActivity::class.java).setup().get()
        // An address with no @ or domain shows the email error at once, and the sign-in button
        // stays disabled even though no password was typed.
        type(screen, R.id.userEmail_EditText, "not-an-email")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.userEmailError_TextView).visibility)
        assertFalse(screen.findViewById<Button>(R.id.loginEmail_Button).isEnabled)
        // The registration button and the password-search link work without valid input; each
        // started screen is checked before the next click.
        screen.findViewById<View>(R.id.registEmail_Button).performClick()
        assertEquals(RegistEmailActivity::class.java, TestSupport.nextStarted(screen))
        screen.findViewById<View>(R.id.searchPassword_TextView).performClick()
        assertEquals(PasswordResetActivity::class.java, TestSupport.nextStarted(screen))
    }

    @Test
    fun registrationValidatesCreatesTheAccountAndRefusesAnExistingOne() {
        val screen = Robolectric.buildActivity(RegistEmailActivity::class.java).setup().get()
        val next = screen.findViewById<Button>(R.id.loginEmailContinue_Button)
        // "new@" has no domain, so it must give exactly the invalid-email text, not just any
        // visible error.
        type(screen, R.id.userEmail_EditText, "new@")
        assertEquals(screen.getString(R.string.email_invalid_error), screen.findViewById<TextView>(R.id.userEmailError_TextView).text.toString())
        type(screen, R.id.userEmail_EditText, "new@example.com")
        // A three-character password gets the short-password text; "abcd1234" typed next is long
        // enough to pass.
        type(screen, R.id.userPassword_EditText, "abc")
        assertEquals(screen.getString(R.string.password_short_error), screen.findViewById<TextView>(R.id.userPasswordError_TextView).text.toString())
        type(screen, R.id.userPassword_EditText, "abcd1234")
        // The confirmation differs from the password only in its last character, which is enough
        // to disable continue and show the confirmation error.
        type(screen, R.id.userPasswordConfirm_EditText, "abcd1235")
        assertFalse(next.isEnabled)
        assertEquals(screen.getString(R.string.password_confirm_error), screen.findViewById<TextView>(R.id.userPasswordConfirmError_TextView).text.toString())
        type(screen, R.id.userPasswordConfirm_EditText, "abcd1234")
        assertTrue(next.isEnabled)
        // the password edited again no longer matches its confirmation
        type(screen, R.id.userPassword_EditText, "abcd1239")
        assertFalse(next.isEnabled)
        type(screen, R.id.userPassword_EditText, "abcd1234")
        assertTrue(next.isEnabled)
        // This click creates the account; once the next screen starts, the current user must carry
        // the new address.
        next.performClick()
        TestSupport.settle { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(RegisterUserInfoActivity::class.java, TestSupport.nextStarted(screen))
        assertEquals("new@example.com", FirebaseAuth.getInstance().currentUser!!.email)

        // Signing out and opening a fresh screen turns the second attempt into a plain
        // registration of an address that already exists.
        FirebaseAuth.getInstance().signOut()
        val again = Robolectric.buildActivity(RegistEmailActivity::class.java).setup().get()
        type(again, R.id.userEmail_EditText, "new@example.com")
        type(again, R.id.userPassword_EditText, "abcd1234")
        type(again, R.id.userPasswordConfirm_EditText, "abcd1234")
        again.findViewById<Button>(R.id.loginEmailContinue_Button).performClick()
        TestSupport.settle { true }
        assertEquals(again.getString(R.string.email_in_use_toast), TestSupport.lastToast())
        // A refused registration starts nothing, so the only trace of it is the toast checked
        // above.
        assertNull(shadowOf(again).nextStartedActivity)
    }

    @Test
    fun passwordResetMailsAKnownAddressAndRefusesAnUnknownOne() {
        // Only this address is registered, so the unknown one typed first must fail.
        TestSupport.signUp("mina@example.com", "secret12")
        val screen = Robolectric.buildActivity(PasswordResetActivity::class.java).setup().get()
        type(screen, R.id.userEmail_EditText, "nobody@example.com")
        screen.findViewById<Button>(R.id.sendEmail_Button).performClick()
        TestSupport.settle { true }
        // The reset failure is reported in the email error field, not as a toast or a dialog.
        assertEquals(screen.getString(R.string.password_reset_fail), screen.findViewById<TextView>(R.id.userEmailError_TextView).text.toString())

        type(screen, R.id.userEmail_EditText, "mina@example.com")
        screen.findViewById<Button>(R.id.sendEmail_Button).performClick()
        // Success is awaited as the latest dialog being shown, and that dialog is then identified
        // by its title text.
        TestSupport.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(screen.getString(R.string.password_reset_dialog_title),
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle_TextView).text.toString())
    }
}
