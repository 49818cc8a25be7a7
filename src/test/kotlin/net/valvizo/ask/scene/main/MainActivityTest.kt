/*
 * Robolectric tests for the main activity's bottom tabs, its back-press exit and the jump to the
 * membership screen. setUp turns off the guidance of four tabs and signs up one user. main()
 * builds the activity and waits until the first fragment's view exists and UserSource holds the
 * user, so every test starts on a loaded Home. current() reads whichever fragment fills
 * content_main, which is how each test sees a tab switch. Analytics events and the user_access_log
 * collection are read back to check what the activity logs.
 */
package net.valvizo.ask.scene.main

import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.home.HomeFragment
import net.valvizo.ask.scene.lectures.LecturesFragment
import net.valvizo.ask.scene.more.MoreFragment
import net.valvizo.ask.scene.video.VideoFragment
import net.valvizo.ask.scene.words.WordsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestSupport.reset()
        for (type in listOf("Home", "Lectures", "Words", "More")) SharedPreferencesUtil.setShowGuidance(type, false)
        uid = TestSupport.signUp()
    }

    private fun main(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home has loaded the list and the user before any tab is tapped
        TestSupport.settle { main.supportFragmentManager.findFragmentById(R.id.content_main)?.view != null && UserSource.mUserModel != null }
        return main
    }

    private fun current(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content_main)

    @Test
    fun tabsSwapTheirScreensAndARepeatedTapDoesNothing() {
        val main = main()
        assertTrue(current(main) is HomeFragment)
        // mapOf keeps insertion order, so the tabs are tapped in the order the event list below
        // expects, ending on Home.
        val tabs = mapOf(R.id.lecturesTab_Layout to LecturesFragment::class.java, R.id.wordsTab_Layout to WordsFragment::class.java,
                R.id.videoTab_Layout to VideoFragment::class.java, R.id.moreTab_Layout to MoreFragment::class.java,
                R.id.homeTab_Layout to HomeFragment::class.java)
        for ((tab, screen) in tabs) {
            main.findViewById<View>(tab).performClick()
            TestSupport.settle { screen.isInstance(current(main)) }
            assertTrue(main.findViewById<View>(tab).isSelected)
        }
        val shown = current(main)
        // Home is already shown, so tapping it again must keep the same fragment instance and log
        // no event. The count taken here is compared after that tap.
        val events = FirebaseAnalytics.loggedEvents().size
        main.findViewById<View>(R.id.homeTab_Layout).performClick()
        TestSupport.settle { true }
        assertTrue(shown === current(main))
        assertEquals(events, FirebaseAnalytics.loggedEvents().size)
        // There are six events for five taps, because the first Home_Tab_Click is already logged
        // when main() returns, before any tap.
        assertEquals(listOf("Home_Tab_Click", "Lectures_Tab_Click", "Words_Tab_Click", "Video_Tab_Click", "More_Tab_Click", "Home_Tab_Click"),
                FirebaseAnalytics.loggedEvents())
    }

    @Test
    fun backAtTheRootAsksTwiceThenLogsTheExit() {
        val main = main()
        // The first back press only shows a toast. The second finishes the activity and writes one
        // access log entry of type 2 for this user.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertEquals(main.getString(R.string.common_activity_onbackpress_str), TestSupport.lastToast())
        main.onBackPressed()
        assertTrue(main.isFinishing)
        TestSupport.settle { TestSupport.docs("user_access_log").isNotEmpty() }
        val log = TestSupport.docs("user_access_log").single()
        assertEquals(2, log["type"])
        assertEquals(uid, log["userUID"])
    }

    @Test
    fun moveMemberShipOpensMoreWithTheMembershipScreen() {
        val main = main()
        // moveMemberShip selects the More tab and hands its fragment the membership_move argument
        // set to true.
        main.moveMemberShip()
        TestSupport.settle { current(main) is MoreFragment && current(main)!!.view != null }
        assertTrue(main.findViewById<View>(R.id.moreTab_Layout).isSelected)
        assertEquals(true, current(main)!!.arguments!!.getBoolean("membership_move"))
    }
}
