/*
 * Robolectric tests for the More tab and the screens reached from it: profile and study settings,
 * the study alarm and its receivers, logout and account deletion, profile and password editing,
 * and the support pages. Every test starts from a reset and a user signed up with sex F and nation
 * Korea. more() opens the tab and waits until the user name is filled in. child() reads the
 * fragment nested in the tab's content_more container, where account management and the customer
 * center appear. Results are checked against the user document, SharedPreferencesUtil, the shadow
 * AlarmManager and NotificationManager, and the activities each screen starts.
 */
package net.valvizo.ask.scene.more

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.notification.NotificationByPassActivity
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.scene.more.account.AccountManagementFragment
import net.valvizo.ask.scene.more.account.EditPasswordActivity
import net.valvizo.ask.scene.more.account.EditUserInfoActivity
import net.valvizo.ask.scene.more.alarm.AlarmReceiver
import net.valvizo.ask.scene.more.alarm.TimeChangedReceiver
import net.valvizo.ask.scene.more.cs.OpenSourceLicenseActivity
import net.valvizo.ask.scene.more.cs.CSCenterFragment
import net.valvizo.ask.scene.more.cs.CSWebActivity
import net.valvizo.ask.scene.splash.SplashActivity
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
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class MoreTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestSupport.reset()
        uid = TestSupport.signUp(fields = mapOf("sex" to "F", "nation" to "Korea"))
    }

    private fun more(): MainActivity {
        val main = TestSupport.mainAt(R.id.moreTab_Layout)
        TestSupport.settle { main.findViewById<TextView>(R.id.userName_TextView).text.isNotEmpty() }
        return main
    }

    private fun child(main: MainActivity) = TestSupport.fragment(main).childFragmentManager.findFragmentById(R.id.content_more)

    @Test
    fun profileStudyCountAndAlarmSettingsAreShownAndSaved() {
        val main = more()
        assertEquals("Mina", main.findViewById<TextView>(R.id.userName_TextView).text.toString())
        assertEquals(main.getString(R.string.auth_sex_female), main.findViewById<TextView>(R.id.userSex_TextView).text.toString())
        assertEquals(main.getString(R.string.member_none_name), main.findViewById<TextView>(R.id.userMemberShip_TextView).text.toString())

        val studyCount = main.findViewById<Spinner>(R.id.studyCount_spinner)
        // Spinner position 3 stores 20 words in both the user document and the local preference,
        // and position 1 stores 10.
        studyCount.setSelection(3)
        TestSupport.settle { TestSupport.userDoc(uid)!!["rememberWordNumber"] == 20 }
        assertEquals(20, SharedPreferencesUtil.getLearningWordCount())
        // back to the count the tab opened with
        studyCount.setSelection(1)
        TestSupport.settle { TestSupport.userDoc(uid)!!["rememberWordNumber"] == 10 }
        assertEquals(10, SharedPreferencesUtil.getLearningWordCount())

        // The alarm switch starts off, so one tap turns it on and shows the on label.
        main.findViewById<View>(R.id.pushOnOff_Layout).performClick()
        assertTrue(SharedPreferencesUtil.isAlarm())
        assertEquals(main.getString(R.string.word_alarm_setting_on), main.findViewById<TextView>(R.id.pushOnOff_TextView).text.toString())

        (TestSupport.fragment(main) as MoreFragment).setAlarm(7, 5)
        assertEquals("07:05", main.findViewById<TextView>(R.id.alarmTime_TextView).text.toString())
        val alarm = shadowOf(main.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(5, at.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
    }

    @Test
    fun theStudyAlarmPostsItsNotificationWhoseTapEntersTheApp() {
        val app = GlobalApplication.instance
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // With the alarm setting off, the receiver posts nothing but still schedules the next
        // alarm. Once the setting is on, it posts a single notification on the studyTime channel.
        AlarmReceiver().onReceive(app, Intent("net.valvizo.ask.ALARM_START"))
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm != null)

        SharedPreferencesUtil.setAlarm(true)
        AlarmReceiver().onReceive(app, Intent("net.valvizo.ask.ALARM_START"))
        val notification = notifications.allNotifications.single()
        assertEquals("studyTime", notification.channelId)
        // The notification's tap opens NotificationByPassActivity, which starts the splash screen
        // and finishes itself.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationByPassActivity::class.java.name, tap.component!!.className)
        val bypass = Robolectric.buildActivity(NotificationByPassActivity::class.java, tap).setup().get()
        assertEquals(SplashActivity::class.java, TestSupport.nextStarted(bypass))
        assertTrue(bypass.isFinishing)
    }

    @Test
    fun aClockChangeRearmsTheAlarmAndRereadsTheServerClock() {
        val app = GlobalApplication.instance
        // Clearing the server time first makes the later wait prove that the time-changed receiver
        // reads it again. The receiver also reschedules the alarm, and the stored offset from the
        // device clock stays under one minute.
        app.mServerTime = null
        TimeChangedReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm != null)
        TestSupport.settle { app.mServerTime != null }
        assertTrue(Math.abs(app.mServerTimeDiff) < 60000)
    }

    @Test
    fun aListTheServerRefusesIsAskedForAgainOnlyAfterAPause() {
        // Without its user document the tab's request is refused, and the dlg_error_desc message
        // is expected.
        FirebaseFirestore.getInstance().collection("user").document(uid).delete()
        TestSupport.assertRefusedListAskedAgainAfterAPause(R.string.dlg_error_desc) { TestSupport.openTab(R.id.moreTab_Layout) }
    }

    @Test
    fun logoutLogsTheExitAndReturnsToLogin() {
        val main = more()
        main.findViewById<View>(R.id.accountManagement_Layout).performClick()
        TestSupport.settle { child(main) is AccountManagementFragment && child(main)!!.view != null }
        // An email user sees the password row. Logout asks through a dialog whose right button
        // confirms. The main screen then finishes, login opens, the user is signed out and one
        // access log entry of type 3 is written.
        assertEquals(View.VISIBLE, child(main)!!.view!!.findViewById<View>(R.id.passwordEdit_Layout).visibility)
        child(main)!!.view!!.findViewById<View>(R.id.logout_Layout).performClick()
        TestSupport.awaitDialog().findViewById<Button>(R.id.dialogRight_Button).performClick()
        TestSupport.settle { main.isFinishing }
        assertEquals(LoginActivity::class.java, TestSupport.nextStarted(main))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(3, TestSupport.docs("user_access_log").single()["type"])
    }

    @Test
    fun accountDeletionRemovesTheDocumentAndTheAccount() {
        // a Google user is not offered a password change
        FirebaseFirestore.getInstance().collection("user").document(uid).update(mapOf("loginType" to "G"))
        val main = more()
        main.findViewById<View>(R.id.accountManagement_Layout).performClick()
        TestSupport.settle { child(main)?.view != null }
        // For loginType G the password row is GONE. Confirming deletion removes both the user
        // document and the account, so signing in with the old password fails.
        assertEquals(View.GONE, child(main)!!.view!!.findViewById<View>(R.id.passwordEdit_Layout).visibility)
        child(main)!!.view!!.findViewById<View>(R.id.userDelete_Layout).performClick()
        TestSupport.awaitDialog().findViewById<Button>(R.id.dialogRight_Button).performClick()
        TestSupport.settle { main.isFinishing }
        assertEquals(LoginActivity::class.java, TestSupport.nextStarted(main))
        assertNull(TestSupport.userDoc(uid))
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("mina@example.com", "secret12").exception != null)
    }

    @Test
    fun anEditedProfileIsWrittenAndTheMoreTabRefreshes() {
        val main = more()
        val edit = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
        TestSupport.settle { edit.findViewById<EditText>(R.id.editUserInfoName_EditText).text.isNotEmpty() }
        // A two-letter name is rejected and the name_short_error text is shown.
        // editUserInfoClickHandle is called directly, with the name field passed as the clicked
        // view.
        edit.findViewById<EditText>(R.id.editUserInfoName_EditText).setText("Mi")
        edit.editUserInfoClickHandle(edit.findViewById(R.id.editUserInfoName_EditText))
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.editUserInfoErrorName_TextView).visibility)
        assertEquals(edit.getString(R.string.name_short_error), edit.findViewById<TextView>(R.id.editUserInfoErrorName_TextView).text.toString())
        edit.findViewById<EditText>(R.id.editUserInfoName_EditText).setText("Minji")
        edit.findViewById<Button>(R.id.editUserInfoMale_Button).performClick()
        edit.editUserInfoClickHandle(edit.findViewById(R.id.editUserInfoName_EditText))
        // A valid name plus the male button writes the name and sex M, and the open More tab then
        // shows the new name.
        TestSupport.settle { TestSupport.userDoc(uid)!!["name"] == "Minji" }
        assertEquals("M", TestSupport.userDoc(uid)!!["sex"])
        // no birthday was picked
        assertEquals("", TestSupport.userDoc(uid)!!["birthDay"])
        TestSupport.settle { main.findViewById<TextView>(R.id.userName_TextView).text.toString() == "Minji" }
    }

    @Test
    fun thePasswordChangesOnlyWithTheRightCurrentPassword() {
        val edit = Robolectric.buildActivity(EditPasswordActivity::class.java).setup().get()
        fun type(id: Int, text: String) = edit.findViewById<EditText>(id).setText(text)
        type(R.id.userPrevPassword_EditText, "wrong12")
        type(R.id.userPassword_EditText, "newpass34")
        // The confirm error shows as soon as the confirmation differs from the new password, and
        // the change button is enabled only while the two match.
        type(R.id.userPasswordConfirm_EditText, "newpass3")
        assertEquals(edit.getString(R.string.password_confirm_error), edit.findViewById<TextView>(R.id.userPasswordConfirmError_TextView).text.toString())
        type(R.id.userPasswordConfirm_EditText, "newpass34")
        val change = edit.findViewById<Button>(R.id.loginEmailContinue_Button)
        assertTrue(change.isEnabled)
        // the new password edited again no longer matches its confirmation
        type(R.id.userPassword_EditText, "newpass35")
        assertFalse(change.isEnabled)
        type(R.id.userPassword_EditText, "newpass34")
        assertTrue(change.isEnabled)
        change.performClick()
        // A wrong current password is reported under the current-password field, and the screen
        // stays open.
        TestSupport.settle { edit.findViewById<View>(R.id.userPrevPasswordError_TextView).visibility == View.VISIBLE }
        assertEquals(edit.getString(R.string.prev_password_invalid_auth_msg), edit.findViewById<TextView>(R.id.userPrevPasswordError_TextView).text.toString())

        type(R.id.userPrevPassword_EditText, "secret12")
        change.performClick()
        TestSupport.settle { edit.isFinishing }
        // Signing out first makes the sign-in below prove that the new password was stored.
        FirebaseAuth.getInstance().signOut()
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("mina@example.com", "newpass34").isSuccessful)
    }

    @Test
    fun supportRowsOpenTheirPagesWithTheUsersToken() {
        val main = more()
        main.findViewById<View>(R.id.csCenter_Layout).performClick()
        TestSupport.settle { child(main) is CSCenterFragment && child(main)!!.view != null }
        // the customer center covers the whole tab
        TestSupport.settle { child(main)!!.view!!.height > 0 }
        // The customer center's view is as tall as the whole More fragment.
        assertEquals(TestSupport.fragment(main).view!!.height, child(main)!!.view!!.height)
        // The FAQ row starts CSWebActivity with its title and a page URL. That screen then loads
        // the URL with the user's ID token appended.
        child(main)!!.view!!.findViewById<View>(R.id.faq_Layout).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CSWebActivity::class.java.name, intent.component!!.className)
        assertEquals(main.getString(R.string.cs_faq), intent.getStringExtra("title"))
        assertEquals("https://cs-web.example/board/faq/EN", intent.getStringExtra("url"))

        val page = Robolectric.buildActivity(CSWebActivity::class.java, intent).setup().get()
        val web = page.findViewById<android.webkit.WebView>(R.id.csCenter_WebView)
        TestSupport.settle { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://cs-web.example/board/faq/EN?token="))
        assertEquals(uid, FirebaseAuth.uidOfIdToken(url.substringAfter("token=")))
        assertEquals(main.getString(R.string.cs_faq), page.findViewById<TextView>(R.id.titleBarTitle_TextView).text.toString())

        // The licence row's screen shows text that includes the Apache License 2.0.
        child(main)!!.view!!.findViewById<View>(R.id.openSourceLicense_Layout).performClick()
        val licenses = Robolectric.buildActivity(OpenSourceLicenseActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(licenses.findViewById<TextView>(R.id.openSourceLicense_TextView).text.contains("Apache License 2.0"))
    }
}
