/*
 * Robolectric tests of the video tab and VideoWebActivity, run as a signed-in user whose
 * membership is S. page() loads the learning list, opens VideoWebActivity with a type extra of
 * video or setting, and waits until its WebView has loaded a URL. The tests check the URLs built
 * from that type and the uid, and the request code and extras sent by the tab's two buttons. They
 * also check the AskWebInterface bridge, whose calls come from a background thread and end the
 * page through a confirm dialog or a toast, and the full-screen view handling.
 */
package net.valvizo.ask.scene.video

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class VideoTest {
    private lateinit var uid: String

    @Before
    fun setUp() {
        TestSupport.reset()
        // Membership S decides the tab's time text, which is time_sponsor in the test below.
        uid = TestSupport.signUp(fields = mapOf("membership" to "S"))
    }

    private fun page(type: String): Pair<VideoWebActivity, WebView> {
        TestSupport.loadList()
        val page = Robolectric.buildActivity(VideoWebActivity::class.java, Intent().putExtra("type", type)).setup().get()
        val web = page.findViewById<WebView>(R.id.wordsWeb_WebView)
        TestSupport.settle { shadowOf(web).lastLoadedUrl != null }
        return page to web
    }

    @Test
    fun aListTheServerRefusesIsAskedForAgainOnlyAfterAPause() {
        FirebaseFirestore.getInstance().collection("user").document(uid).delete()
        TestSupport.assertRefusedListAskedAgainAfterAPause(R.string.common_fail_toast) { TestSupport.openTab(R.id.videoTab_Layout) }
    }

    @Test
    fun theTwoButtonsOpenTheVideoAndItsSettings() {
        val main = TestSupport.mainAt(R.id.videoTab_Layout)
        assertEquals(main.getString(R.string.time_sponsor), main.findViewById<TextView>(R.id.userTime_TextView).text.toString())
        main.findViewById<View>(R.id.video_Button).performClick()
        val video = shadowOf(main).nextStartedActivityForResult
        // Only the low 16 bits are compared, because a request started from a support fragment
        // carries the fragment's index in the upper bits.
        assertEquals(9003, video.requestCode and 0xffff)
        assertEquals("video", video.intent.getStringExtra("type"))
        main.findViewById<View>(R.id.video_setting_Button).performClick()
        assertEquals("setting", shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("type"))

        // The type picks the path: video gives /video/EN and setting gives /video-setting/EN, and
        // each carries the uid as a query parameter.
        assertEquals("https://web-host.example/video/EN?uid=$uid", shadowOf(page("video").second).lastLoadedUrl)
        assertEquals("https://web-host.example/video-setting/EN?uid=$uid", shadowOf(page("setting").second).lastLoadedUrl)
    }

    @Test
    fun theVideoEndsAfterTheUserConfirms() {
        val (page, web) = page("video")
        page.onBackPressed()
        // Back does not end the video page at once. It asks the web page to close its popup, and
        // only the page's later setVideoEnd call leads to the confirm dialog.
        assertEquals("javascript:closeVideoPopup()", shadowOf(web).lastLoadedUrl)
        val bridge = shadowOf(web).getJavascriptInterface("AskWebInterface") as VideoWebActivity.AskVideoWebInterface
        // the page calls from its own thread
        Thread { bridge.setVideoEnd(true) }.apply { start(); join() }
        // The bridge call came from another thread, so the dialog is waited for instead of read at
        // once.
        val dialog = TestSupport.awaitDialog()
        assertEquals(page.getString(R.string.pop_title_video), TestSupport.title(dialog))
        dialog.findViewById<View>(R.id.dialogRight_Button).performClick()
        TestSupport.settle { page.isFinishing }
    }

    @Test
    fun savedSettingsEndThePage() {
        val (page, web) = page("setting")
        val bridge = shadowOf(web).getJavascriptInterface("AskWebInterface") as VideoWebActivity.AskVideoWebInterface
        Thread { bridge.setSettingEnd() }.apply { start(); join() }
        // setSettingEnd ran on another thread, so the main looper is idled before checking that
        // the page finished and showed the success toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.isFinishing)
        assertEquals(page.getString(R.string.setting_toast_edit_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theFullScreenVideoViewIsShownAndTakenAway() {
        val (page, web) = page("video")
        val client = shadowOf(web).webChromeClient as FullscreenableChromeClient
        val video = View(page)
        var hidden = false
        client.onShowCustomView(video, android.webkit.WebChromeClient.CustomViewCallback { hidden = true })
        // The custom view goes onto the window's decor view. onHideCustomView takes it off again
        // and calls the callback, without finishing the page.
        assertTrue(video.parent === page.window.decorView)
        client.onHideCustomView()
        assertTrue(video.parent == null)
        assertTrue(hidden)
        assertFalse(page.isFinishing)
    }
}
