/*
 * Checks the login chooser screen. No sign-in method may start before the terms box is ticked.
 * Each button must open its own screen or external sign-in. Each flow stores its login type
 * through SharedPreferencesUtil: "E", "P", "G" or "F". setUp rebuilds the login field after
 * TestSupport.reset, so every test gets a fresh screen with the box unchecked. The Google and
 * Facebook flows are driven by reading the activity started for a result, answering it with
 * receiveResult, and then settling until the next screen starts.
 */
package net.valvizo.ask.scene.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.scene.more.cs.CSWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * lateinit because the activity can only be built in setUp, after the reset.
     */
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /**
     * Every test that expects a sign-in to proceed goes through here, so it never falls into the
     * needAgreeTerm toast path.
     */
    private fun agreeAndTap(buttonId: Int) {
        login.findViewById<CheckBox>(R.id.terms_CheckBox).isChecked = true
        login.findViewById<View>(buttonId).performClick()
    }

    @Test
    fun everySignInWaitsForTheTermsAndTheTermsLinkOpensThePage() {
        // Each button is tapped with the box unchecked; nextStartedActivity removes what it
        // returns, so each pass of the loop checks only its own tap.
        for (id in listOf(R.id.loginGoogleLogin_TextView, R.id.loginFacebookLogin_TextView, R.id.loginPhoneLogin_Button, R.id.loginEmailLogin_Button)) {
            login.findViewById<View>(id).performClick()
            assertEquals(login.getString(R.string.needAgreeTerm), TestSupport.lastToast())
            assertNull(shadowOf(login).nextStartedActivity)
        }
        login.findViewById<View>(R.id.terms_TextView).performClick()
        // The terms link works without the box ticked and opens the in-app web page, with the
        // terms address in the "url" extra.
        val page = shadowOf(login).nextStartedActivity
        assertEquals(CSWebActivity::class.java.name, page.component!!.className)
        assertEquals("https://terms-host.example/board/policy/EN/terms", page.getStringExtra("url"))
    }

    @Test
    fun emailAndPhoneButtonsOpenTheirScreens() {
        agreeAndTap(R.id.loginEmailLogin_Button)
        assertEquals(LoginEmailActivity::class.java, TestSupport.nextStarted(login))
        // The login type is read back after each tap, so the phone tap below must overwrite the
        // "E" stored by the email tap.
        assertEquals("E", SharedPreferencesUtil.getLoginType())
        agreeAndTap(R.id.loginPhoneLogin_Button)
        assertEquals(LoginPhoneActivity::class.java, TestSupport.nextStarted(login))
        assertEquals("P", SharedPreferencesUtil.getLoginType())
    }

    @Test
    fun googleSignInOfANewAccountGoesToRegistration() {
        agreeAndTap(R.id.loginGoogleLogin_TextView)
        val picker = shadowOf(login).nextStartedActivityForResult
        // The picker must be started for a result with this request code; the answer below is
        // delivered against the same intent.
        assertEquals(9001, picker.requestCode)
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, picker.intent.action)
        // the account picker (the host) answers with the chosen account
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra("id", "g-77").putExtra("email", "g77@example.com").putExtra("idToken", "gid:g-77:g77@example.com"))
        // No user document is written for this Google account, unlike in the Facebook test below,
        // and this flow ends in registration rather than in main.
        TestSupport.settle { shadowOf(login).peekNextStartedActivity() != null }

        assertEquals(RegisterUserInfoActivity::class.java, TestSupport.nextStarted(login))
        assertEquals("g77@example.com", FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals("G", SharedPreferencesUtil.getLoginType())
    }

    @Test
    fun cancelledGoogleSignInLeavesTheScreenAsItWas() {
        agreeAndTap(R.id.loginGoogleLogin_TextView)
        val picker = shadowOf(login).nextStartedActivityForResult
        // A cancelled picker returns no data intent at all.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        TestSupport.settle { true }
        // A cancelled picker starts neither a screen nor a Firebase session.
        assertNull(TestSupport.nextStarted(login))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun facebookSignInOfAKnownUserGoesToMain() {
        // a first Facebook sign-in made the account; it has its user document
        val uid = FirebaseAuth.getInstance().signInWithCredential(com.google.firebase.auth.FacebookAuthProvider.getCredential("fb:1001")).result!!.user.uid
        // This user document is what sets this case apart from the Google test, which has none and
        // goes to registration.
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("user").document(uid).set(mapOf("userUID" to uid, "name" to "Fabi"))
        // Signing out means the login screen must sign the same account in again; the uid compared
        // below proves that the account is reused rather than a new one created.
        FirebaseAuth.getInstance().signOut()

        agreeAndTap(R.id.loginFacebookLogin_TextView)
        val page = shadowOf(login).nextStartedActivityForResult
        assertEquals(LoginManager.ACTION_LOGIN, page.intent.action)
        // The "access_token" extra carries the same token the account was first created with.
        shadowOf(login).receiveResult(page.intent, Activity.RESULT_OK, Intent().putExtra("access_token", "fb:1001"))
        TestSupport.settle { shadowOf(login).peekNextStartedActivity() != null }

        assertEquals(MainActivity::class.java, TestSupport.nextStarted(login))
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("F", SharedPreferencesUtil.getLoginType())
    }
}
