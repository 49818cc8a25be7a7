/*
 * Robolectric tests for the study web screen: the page URL it loads, how an ended study passes
 * through the complete screen back to a refreshed list, and how a free user's remaining time runs
 * down. Each test goes through study(), which signs up a user with a given leftTime, loads the
 * list, opens the screen for group L1C1G1 and fakes the page load. The page's side is played by
 * calling the AskWebInterface object that the screen registered on its WebView. Time is moved
 * forward by idling the main looper for set durations.
 */
package net.valvizo.ask.scene.lectures

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.scene.base.WebCompleteActivity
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LecturesWebActivityTest {
    /**
     * Set by study() and read by the assertions on the user document and on the token.
     */
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestSupport.reset()
        // Guidance for the study screen is switched off before every test.
        SharedPreferencesUtil.setShowGuidance("LecturesStudy", false)
    }

    /** The study screen with its page loaded (the page is the host's part). */
    private fun study(leftTime: Int): Pair<LecturesWebActivity, WebView> {
        uid = TestSupport.signUp(fields = mapOf("leftTime" to leftTime))
        TestSupport.loadList()
        val intent = Intent().putExtra("group_name", "Lesson 1").putExtra("gruop_id", "L1C1G1")
        val study = Robolectric.buildActivity(LecturesWebActivity::class.java, intent).setup().get()
        val web = study.findViewById<WebView>(R.id.lecturesWeb_WebView)
        // The shadow WebView only records the loaded URL, so onPageFinished is invoked by hand
        // once a URL has been recorded.
        TestSupport.settle { shadowOf(web).lastLoadedUrl != null }
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        return study to web
    }

    @Test
    fun aStudyRunEndsInTheCompleteScreenAndRefreshesTheList() {
        val (study, web) = study(600)
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://web-host.example/webview/EN/L1C1G1?token="))
        // The token after token= resolves to the signed-up user's uid.
        assertEquals(uid, FirebaseAuth.uidOfIdToken(url.substringAfter("token=")))
        assertEquals("Lesson 1", study.findViewById<TextView>(R.id.title_TextView).text.toString())

        // the page ends the study
        (shadowOf(web).getJavascriptInterface("AskWebInterface") as LecturesWebActivity.AskWebInterface).setEnd(true)
        // setEnd(true) makes the screen start the complete screen with request code 9004. It also
        // clears the cached learning model, so the list is read again.
        TestSupport.settle { shadowOf(study).peekNextStartedActivityForResult() != null }
        val complete = shadowOf(study).nextStartedActivityForResult
        assertEquals(9004, complete.requestCode)
        assertNull(LearningListSource.userLearningModel)

        val done = Robolectric.buildActivity(WebCompleteActivity::class.java, complete.intent).setup().get()
        val button = done.findViewById<Button>(R.id.webComplete_Button)
        // The complete screen's button stays disabled until 1000 ms of main-looper time pass. Its
        // click then returns RESULT_OK with data_refresh set.
        assertFalse(button.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)
        assertTrue(shadowOf(done).resultIntent.getBooleanExtra("data_refresh", false))

        // Handing that result back to the study screen finishes it and forwards data_refresh to
        // its own caller.
        shadowOf(study).receiveResult(complete.intent, Activity.RESULT_OK, shadowOf(done).resultIntent)
        assertTrue(study.isFinishing)
        assertTrue(shadowOf(study).resultIntent.getBooleanExtra("data_refresh", false))
        // the Next button's shake stops with the screen
        assertFalse(study.mHandler.hasCallbacks(study.mRunnable))
    }

    @Test
    fun freeTimeCountsDownIsSavedAndEndsInTheExpiredDialog() {
        val (study, _) = study(35)
        // Starting from 35, six seconds of looper time leave 30 in the user document, and 31
        // seconds more bring it to 0. At that point the small user bar shows the expired text and
        // the no-time dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        TestSupport.settle { TestSupport.userDoc(uid)!!["leftTime"] == 30 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        TestSupport.settle { TestSupport.userDoc(uid)!!["leftTime"] == 0 }
        assertEquals(study.getString(R.string.str_premium_expire_small), study.findViewById<TextView>(R.id.smallUserBarUserTime_TextView).text.toString())
        assertEquals(study.getString(R.string.no_time_dialog_title), TestSupport.title(TestSupport.awaitDialog()))
    }
}
