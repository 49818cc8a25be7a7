/*
 * Robolectric tests of where SplashActivity sends the user on start-up. Each test starts from
 * TestSupport.reset() and ends by checking the class of the next activity the splash started, or
 * that it started none. Most tests first call returning() and then change only the sign-in state,
 * the published version document or the network before calling launch().
 */
package net.valvizo.ask.scene.splash

import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.TextView
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.account.RegisterUserInfoActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.scene.tutorial.TutorialActivity
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /** Starts the splash and waits until it has left, or until a dialog of its own is up. */
    private fun launch(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Both stop conditions are needed because the permission, update and network paths halt at
        // a dialog while the splash stays open, so waiting on isFinishing alone would never end
        // there.
        TestSupport.settle { splash.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
        return splash
    }

    /**
     * Sets up a returning user: tutorial already seen, permission dialog already confirmed and
     * location granted, so the splash skips both first-run steps and goes straight to routing.
     */
    private fun returning() {
        SharedPreferencesUtil.setShowTutorial(false)
        SharedPreferencesUtil.setPermissionDialogConfirm(true)
        TestSupport.grantLocation()
    }

    @Test
    fun firstLaunchAsksOnceForLocationThenShowsTheTutorial() {
        // Location is granted but the permission dialog is not confirmed yet, so the splash still
        // shows its own dialog, and only the click on its button lets it go on to the tutorial.
        TestSupport.grantLocation()
        val splash = launch()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.permissionDialog_Button).performClick()
        TestSupport.settle { splash.isFinishing }

        assertEquals(TutorialActivity::class.java, TestSupport.nextStarted(splash))
        assertTrue(SharedPreferencesUtil.isPermissionDialogConfirm())
        // the start-up chores: study alarm armed, push token kept, server clock read
        val alarms = shadowOf(GlobalApplication.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertNotNull(alarms.nextScheduledAlarm)
        assertTrue(SharedPreferencesUtil.getPushToken().isNotEmpty())
        assertNotNull(GlobalApplication.instance.mServerTime)
    }

    @Test
    fun signedOutGoesToLogin() {
        returning()
        assertEquals(LoginActivity::class.java, TestSupport.nextStarted(launch()))
    }

    @Test
    fun signedInWithoutUserDocumentGoesToRegistration() {
        returning()
        // Per the test's name, the account exists but has no user document, and that is what sends
        // the splash to registration instead of main.
        TestSupport.signUp(name = null)
        assertEquals(RegisterUserInfoActivity::class.java, TestSupport.nextStarted(launch()))
    }

    @Test
    fun signedInUserGoesToMainAndIsLogged() {
        returning()
        val uid = TestSupport.signUp()
        assertEquals(MainActivity::class.java, TestSupport.nextStarted(launch()))
        // The access log is written after main has been started, so the test waits for it
        // separately; single() also fails if more than one entry was written.
        TestSupport.settle { TestSupport.docs("user_access_log").isNotEmpty() }
        val log = TestSupport.docs("user_access_log").single()
        assertEquals(uid, log["userUID"])
        assertEquals(1, log["type"])
    }

    @Test
    fun newerPublishedVersionAsksForTheUpdate() {
        returning()
        // Per the test's name, a versionCode of 2 for android is newer than the app's own, so the
        // splash stops at the update dialog instead of routing.
        FirebaseFirestore.getInstance().collection("version").document("android").set(mapOf("versionCode" to 2))
        val splash = launch()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertEquals(splash.getString(R.string.app_update_title), dialog.findViewById<TextView>(R.id.dialogTitle_TextView).text.toString())
        // The left button finishes the splash and opens the store page for the app's package id.
        dialog.findViewById<Button>(R.id.dialogLeft_Button).performClick()
        assertTrue(splash.isFinishing)
        assertEquals("market://details?id=net.valvizo.ask", shadowOf(splash).nextStartedActivity.dataString)
    }

    @Test
    fun offlineShowsTheNetworkDialog() {
        returning()
        val cm = GlobalApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the device offline, so the splash shows the network dialog
        // and starts nothing.
        shadowOf(cm).setActiveNetworkInfo(null)
        val splash = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(splash.getString(R.string.network_fail), dialog.findViewById<TextView>(R.id.dialogTitle_TextView).text.toString())
        assertEquals(null, TestSupport.nextStarted(splash))
    }
}
