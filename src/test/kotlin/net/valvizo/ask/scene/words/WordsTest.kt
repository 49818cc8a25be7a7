/*
 * Robolectric tests of the words tab and WordsWebActivity. On the tab, a list of two chapters
 * shows its progress and a completion icon, and a tapped row starts WordsWebActivity for that
 * chapter with its id and name. A refused list is asked for again only after a pause, and this is
 * checked both on the tab and on the study page. A full study run then goes through the page's
 * bridge to WebCompleteActivity, and its result is handed back so the study finishes and asks for
 * a data refresh.
 */
package net.valvizo.ask.scene.words

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.scene.base.WebCompleteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class WordsTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun aChapterRowOpensTheWordStudyOfThatChapter() {
        TestSupport.signUp(fields = mapOf("membership" to "A"))
        val main = TestSupport.mainAt(R.id.wordsTab_Layout)
        assertEquals(main.getString(R.string.words_title_user_time_string_a), main.findViewById<TextView>(R.id.wordsUserTime_TextView).text.toString())
        // Two chapters with none finished give a progress of 0 of 2.
        assertEquals("0 / 2 words", TestSupport.shown(main.window.decorView, R.id.progressTextView).let { (it as TextView).text.toString() })
        val pager = main.findViewById<ViewGroup>(R.id.wordsExpand_ViewPager)
        // The pager's list fills in after the tab is shown, so the test waits for both chapter
        // rows before clicking one.
        TestSupport.settle { (TestSupport.shown(pager, R.id.recyclerView) as RecyclerView?)?.childCount == 2 }
        val rows = TestSupport.shown(pager, R.id.recyclerView) as RecyclerView
        rows.getChildAt(1).performClick()
        val study = shadowOf(main).nextStartedActivityForResult
        // As in the video tab, only the low 16 bits are compared, because a fragment adds its
        // index above them.
        assertEquals(9003, study.requestCode and 0xffff)
        assertEquals(WordsWebActivity::class.java.name, study.intent.component!!.className)
        // Row index 1 is the second chapter, so its id W1C2 and its name Words 2 are sent as
        // extras.
        assertEquals("W1C2", study.intent.getStringExtra("word_chapter_id"))
        assertEquals("Words 2", study.intent.getStringExtra("chapter_name"))
    }

    @Test
    fun aFinishedChapterShowsTheCompletionIcon() {
        TestSupport.signUp()
        // the server's list reports the first chapter finished
        val main = TestSupport.mainAt(R.id.wordsTab_Layout) { LearningListSource.userLearningModel!!.word[0].children[0].isComplete = true }
        val pager = main.findViewById<ViewGroup>(R.id.wordsExpand_ViewPager)
        TestSupport.settle { (TestSupport.shown(pager, R.id.recyclerView) as RecyclerView?)?.childCount == 2 }
        val rows = TestSupport.shown(pager, R.id.recyclerView) as RecyclerView
        val icon = rows.getChildAt(0).findViewById<ImageView>(R.id.itemChapterStatusIcon)
        assertTrue(icon.isShown)
        assertNotNull(icon.drawable)
        assertFalse(rows.getChildAt(1).findViewById<View>(R.id.itemChapterStatusIcon).isShown)
    }

    @Test
    fun aListTheServerRefusesIsAskedForAgainOnlyAfterAPause() {
        TestSupport.signUp(name = null)
        TestSupport.assertRefusedListAskedAgainAfterAPause(R.string.common_server_error) { TestSupport.openTab(R.id.wordsTab_Layout) }
        // The study page is then checked from a fresh state: the account is signed in but its
        // document is gone. Opening WordsWebActivity directly should give msg_server_error, not
        // the tab's common_server_error.
        TestSupport.reset()
        TestSupport.signUpAndLoseTheDocument("lee@example.com")
        val intent = Intent().putExtra("word_chapter_id", "W1C1").putExtra("chapter_name", "Chapter 1")
        TestSupport.assertRefusedListAskedAgainAfterAPause(R.string.msg_server_error) {
            Robolectric.buildActivity(WordsWebActivity::class.java, intent).setup()
        }
    }

    @Test
    fun aWordStudyRunEndsInTheCompleteScreenAndRefreshesTheList() {
        // Guidance for WordsStudy is turned off first, so the study page opens without it.
        SharedPreferencesUtil.setShowGuidance("WordsStudy", false)
        val uid = TestSupport.signUp()
        TestSupport.loadList()
        val intent = Intent().putExtra("word_chapter_id", "W1C1").putExtra("chapter_name", "Chapter 1")
        val study = Robolectric.buildActivity(WordsWebActivity::class.java, intent).setup().get()
        val web = study.findViewById<WebView>(R.id.wordsWeb_WebView)
        TestSupport.settle { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://web-host.example/webview/EN/W1C1?token="))
        // The token in the URL must belong to the signed-in user.
        assertEquals(uid, FirebaseAuth.uidOfIdToken(url.substringAfter("token=")))
        assertEquals(study.getString(R.string.nav_title_words), study.findViewById<TextView>(R.id.titleBar_TextView).text.toString())
        // Robolectric's WebView loads no real page, so onPageFinished is called by hand.
        shadowOf(web).webViewClient.onPageFinished(web, url)

        // the page ends the study through its bridge
        val bridge = shadowOf(web).getJavascriptInterface("AskWebInterface")
        // getJavascriptInterface returns the bridge untyped, so setEnd is found by reflection.
        // Setting isAccessible lets the call through even if the bridge class is not public.
        bridge.javaClass.getMethod("setEnd", Boolean::class.java).apply { isAccessible = true }.invoke(bridge, true)
        shadowOf(Looper.getMainLooper()).idle()
        val complete = shadowOf(study).nextStartedActivityForResult
        assertEquals(WebCompleteActivity::class.java.name, complete.intent.component!!.className)
        assertNull(LearningListSource.userLearningModel)
        val done = Robolectric.buildActivity(WebCompleteActivity::class.java, complete.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        done.onBackPressed()
        // Robolectric does not pass a started activity's result back by itself, so the complete
        // screen's result is delivered to the study by hand. The study then finishes and asks for
        // a data refresh.
        shadowOf(study).receiveResult(complete.intent, Activity.RESULT_OK, shadowOf(done).resultIntent)
        assertTrue(study.isFinishing)
        assertTrue(shadowOf(study).resultIntent.getBooleanExtra("data_refresh", false))
        // the Next button's shake stops with the screen
        assertFalse(study.mHandler.hasCallbacks(study.mRunnable))
    }
}
