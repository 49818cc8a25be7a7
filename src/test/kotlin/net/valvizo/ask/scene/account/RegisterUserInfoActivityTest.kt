/*
 * Tests the profile step that follows sign-up. RegisterUserInfoActivity shows the signed-in email
 * locked, checks the name and writes the user document with sex, birthday, login type, one device
 * entry and a registration date. It then starts WelcomeActivity. The test follows Welcome into
 * MainActivity and the home tab to check that the stored user is given a study time.
 */
package net.valvizo.ask.scene.account

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.scene.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterUserInfoActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun registrationWritesTheUserAndItsDeviceThenWelcomesIntoMain() {
        // name = null leaves the account without a name, so the screen has one to ask for; the
        // login type "E" is set by hand as the email flow would set it.
        val uid = TestSupport.signUp("new@example.com", name = null)
        SharedPreferencesUtil.setLoginType("E")
        val screen = Robolectric.buildActivity(RegisterUserInfoActivity::class.java).setup().get()
        val email = screen.findViewById<EditText>(R.id.registerUserInfoEmail_EditText)
        assertEquals("new@example.com", email.text.toString())
        assertFalse(email.isEnabled)
        val register = screen.findViewById<Button>(R.id.registerUserInfo_Button)
        // A two-letter name is too short: the name error shows and register stays disabled until
        // the five-letter name below.
        screen.findViewById<EditText>(R.id.registerUserInfoName_EditText).setText("Al")
        assertFalse(register.isEnabled)
        assertEquals(screen.getString(R.string.name_short_error), screen.findViewById<TextView>(R.id.registerUserInfoErrorName_TextView).text.toString())
        screen.findViewById<EditText>(R.id.registerUserInfoName_EditText).setText("Alina")
        assertTrue(register.isEnabled)
        screen.findViewById<Button>(R.id.registerUserInfoFeMale_Button).performClick()
        // The birth date is written straight into its TextView rather than picked, and must be
        // stored as that same string.
        screen.findViewById<TextView>(R.id.registerUserInfoBirth_TextView).text = "2001.3.5"
        register.performClick()
        TestSupport.settle { shadowOf(screen).peekNextStartedActivity() != null }

        assertEquals(WelcomeActivity::class.java, TestSupport.nextStarted(screen))
        val doc = TestSupport.userDoc(uid)!!
        assertEquals("Alina", doc["name"])
        assertEquals("F", doc["sex"])
        assertEquals("2001.3.5", doc["birthDay"])
        assertEquals("E", doc["loginType"])
        // single() fails unless exactly one device entry was written, and that entry must carry
        // this device's ID as its token.
        val device = (doc["deviceInfo"] as List<*>).single() as Map<*, *>
        assertEquals(GlobalApplication.instance.getDeviceID(), device["deviceToken"])
        assertTrue(doc["regDate"] is Long)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.findViewById<Button>(R.id.welcome_Button).performClick()
        assertEquals(MainActivity::class.java, TestSupport.nextStarted(welcome))
        // the new free user is given today's study time by the server
        TestSupport.mainAt(R.id.homeTab_Layout)
        val user = LearningListSource.userLearningModel!!.user
        // A fresh free user starts with leftTime equal to timeLimit, and leftTimeDate is written
        // as a number.
        assertEquals(user.timeLimit, user.leftTime)
        assertTrue(TestSupport.userDoc(uid)!!["leftTimeDate"] is Number)
    }
}
