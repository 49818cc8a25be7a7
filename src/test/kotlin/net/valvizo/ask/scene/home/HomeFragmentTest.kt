/*
 * Tests MainActivity's home tab against the user document that TestSupport.signUp writes. It
 * checks what the header, word progress, event banner and unit list show. It also checks what
 * opening the app does to the stored user: renewing a free user's daily time, counting down or
 * ending a free pass, and registering or refusing this device. Most tests turn the Home guidance
 * off first, so that GuidanceActivity is not started ahead of the home screen. The first test
 * leaves it on and expects it. Results are awaited with TestSupport.settle or
 * TestSupport.awaitDialog because they arrive after the activity is set up.
 */
package net.valvizo.ask.scene.home

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.guidance.GuidanceActivity
import net.valvizo.ask.scene.lectures.LecturesFragment
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.scene.more.cs.CSWebActivity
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
import org.robolectric.shadows.ShadowPausedAsyncTask
import android.os.AsyncTask
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Each call builds a new MainActivity taken through create, start and resume.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    /** Epoch ms of this time of day, days from today (negative: before). */
    private fun daysFromNow(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.timeInMillis

    @Test
    fun homeShowsTheUsersListAndOpensAUnitInTheLecturesTab() {
        // Five checked words give "5 / 10 words" and the 50 state text, and the recent lecture in
        // unit L2 puts the play mark on unit 2.
        val uid = TestSupport.signUp(name = "Mina", fields = mapOf("checkedWords" to listOf("w1", "w2", "w3", "w4", "w5"),
                "recentLectureComplete" to mapOf("unit" to "L2", "chapter" to "L2C1", "group" to "L2C1G2")))
        val main = main()
        // the guidance overlay comes first, once
        assertEquals(GuidanceActivity::class.java, TestSupport.nextStarted(main))
        // The name is awaited first, since the user document is shown only after setup.
        TestSupport.settle { text(main, R.id.userInfoBarUserName_TextView) == "Mina" }
        assertEquals("5 / 10 words", text(main, R.id.learningWord_TextView))
        assertEquals(main.getString(R.string.learning_word_state_50), text(main, R.id.learningWordState_TextView))
        assertEquals("10m", text(main, R.id.userInfoBarTime_TextView).replace(" ", ""))
        // Exactly one event banner is loaded into the pager.
        assertEquals(1, main.findViewById<ViewPager>(R.id.eventBanner_ViewPager).adapter!!.count)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.unit2_Layout).findViewById<View>(R.id.curPlay_ImageView).visibility)
        // this device is registered as the user's first
        val device = (TestSupport.userDoc(uid)!!["deviceInfo"] as List<*>).single() as Map<*, *>
        assertEquals(GlobalApplication.instance.getDeviceID(), device["deviceToken"])

        // the event banner opens its page
        (TestSupport.shown(main.findViewById(R.id.eventBanner_ViewPager), R.id.banner_ImageView)!!.parent as View).performClick()
        val event = shadowOf(main).nextStartedActivity
        assertEquals(CSWebActivity::class.java.name, event.component!!.className)
        assertEquals("https://event-pages.example/board/events/EN/E1", event.getStringExtra("url"))
        assertEquals("Spring study event", event.getStringExtra("title"))

        main.findViewById<View>(R.id.unit2_Layout).performClick()
        TestSupport.settle { main.supportFragmentManager.findFragmentById(R.id.content_main) is LecturesFragment }
        val lectures = main.supportFragmentManager.findFragmentById(R.id.content_main)!!
        // The unit and group from recentLectureComplete are handed to LecturesFragment as its
        // arguments.
        assertEquals("L2", lectures.arguments!!.getString("unit_id"))
        assertEquals("L2C1G2", lectures.arguments!!.getString("gruop_id"))
        // the Lectures tab opens at that unit
        TestSupport.settle { main.findViewById<ViewPager>(R.id.lectureUnitInfo_LinkagePager)?.currentItem == 1 }
    }

    @Test
    fun aFreeMemberWithNoTimeLeftIsOfferedAPass() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        // today's time is used up: the server gives none back the same day
        TestSupport.signUp(fields = mapOf("leftTime" to 0, "leftTimeDate" to System.currentTimeMillis()))
        val main = main()
        val time = main.findViewById<TextView>(R.id.userInfoBarTime_TextView)
        // With no time left, the time text becomes the purchase text, and tapping it selects the
        // More tab.
        TestSupport.settle { time.text.toString() == main.getString(R.string.purchaseText) }
        time.performClick()
        TestSupport.settle { main.findViewById<View>(R.id.moreTab_Layout).isSelected }
    }

    @Test
    fun aFreeMembersTimeIsRenewedOnANewDay() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        // Zero time left, dated yesterday, is renewed to the 900-second limit, which the header
        // shows as "15m".
        val uid = TestSupport.signUp(fields = mapOf("leftTime" to 0, "timeLimit" to 900, "leftTimeDate" to daysFromNow(-1)))
        val main = main()
        TestSupport.settle { text(main, R.id.userInfoBarTime_TextView).replace(" ", "") == "15m" }
        assertEquals(900, (TestSupport.userDoc(uid)!!["leftTime"] as Number).toInt())
    }

    @Test
    fun aRunningFreePassShowsItsCalendarDaysLeft() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        // 50 days from 40 days ago: always across a month's end; 10 days left, and the formula's + 1
        val uid = TestSupport.signUp(fields = mapOf("membership" to "F", "benefit" to mapOf("startDate" to daysFromNow(-40), "dayCount" to 50)))
        val main = main()
        TestSupport.settle { text(main, R.id.userInfoBarTime_TextView) == "Free pass D-11" }
        // A running pass is left as it is: membership stays "F" and no membershipEndPopup field is
        // written.
        assertEquals("F", TestSupport.userDoc(uid)!!["membership"])
        assertNull(TestSupport.userDoc(uid)!!["membershipEndPopup"])
    }

    @Test
    fun aThirdDeviceIsRefusedAndSignedOut() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        // Two other devices are already registered, each entry keyed by its own token, so this
        // device is the third.
        val others = listOf("phone-a", "phone-b").map { mapOf(it to true, "deviceToken" to it, "pushToken" to "") }
        TestSupport.signUp(fields = mapOf("deviceInfo" to others))
        val main = main()
        val dialog = TestSupport.awaitDialog()
        assertEquals(main.getString(R.string.device_error_dialog_title), TestSupport.title(dialog))
        // The dialog's right button signs the user out and finishes the activity.
        dialog.findViewById<Button>(R.id.dialogRight_Button).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
    }

    @Test
    fun aSecondDeviceIsAdded() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        // With one other device registered, this one is appended, and the list reaches two while
        // the header still loads normally.
        val uid = TestSupport.signUp(fields = mapOf("deviceInfo" to listOf(mapOf("phone-a" to true, "deviceToken" to "phone-a", "pushToken" to ""))))
        val main = main()
        TestSupport.settle { (TestSupport.userDoc(uid)!!["deviceInfo"] as List<*>).size == 2 }
        assertEquals("Mina", text(main, R.id.userInfoBarUserName_TextView))
    }

    @Test
    fun anEndedMembershipIsAnnouncedOnceAndLeadsToMembership() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        // a 30-day pass that ended 15 days ago: the server ends it
        val uid = TestSupport.signUp(fields = mapOf("membership" to "F", "benefit" to mapOf("startDate" to daysFromNow(-45), "dayCount" to 30)))
        val main = main()
        val dialog = TestSupport.awaitDialog()
        assertEquals(main.getString(R.string.expired_dialog_title), TestSupport.title(dialog))
        // By the time the dialog shows, membership has already been set to "N".
        assertEquals("N", TestSupport.userDoc(uid)!!["membership"])
        dialog.findViewById<Button>(R.id.dialogRight_Button).performClick()
        // Confirming the dialog writes membershipEndPopup as false and then selects the More tab.
        TestSupport.settle { TestSupport.userDoc(uid)!!["membershipEndPopup"] == false }
        TestSupport.settle { main.findViewById<View>(R.id.moreTab_Layout).isSelected }
    }

    @Test
    fun aTokenTheServerRefusesSendsTheUserToLogin() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        TestSupport.signUp()
        // the request waits until the account is deleted elsewhere; the server then refuses its token with 401
        val requests = mutableListOf<Runnable>()
        // Every AsyncTask is captured instead of run, so the home requests are held until after
        // the account is deleted.
        ShadowPausedAsyncTask.overrideExecutor { requests.add(it) }
        val main = main()
        FirebaseAuth.getInstance().currentUser!!.delete()
        // The real executor is restored before the held tasks are replayed, so any tasks they
        // start run normally.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        requests.forEach { AsyncTask.THREAD_POOL_EXECUTOR.execute(it) }
        // The refused token finishes the main activity and opens LoginActivity.
        TestSupport.settle { main.isFinishing }
        assertEquals(LoginActivity::class.java, TestSupport.nextStarted(main))
    }

    @Test
    fun offlineHomeOffersARetry() {
        SharedPreferencesUtil.setShowGuidance("Home", false)
        TestSupport.signUp()
        val cm = GlobalApplication.instance.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // No active network is reported while the home screen opens.
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = main()
        // The network-failure dialog is shown and the activity stays open, so a retry is still
        // possible.
        assertEquals(main.getString(R.string.network_fail), TestSupport.title(TestSupport.awaitDialog()))
        assertFalse(main.isFinishing)
    }
}
