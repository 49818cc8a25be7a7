/*
 * Robolectric tests for the lectures tab, the chapter info screen and the retry of a refused list
 * request. Every test starts from TestSupport.reset() and signs a user up with chosen
 * user-document fields. It then drives real views: list() finds the tab's pager list, rows are
 * tapped by position, and started activities are read back from the shadow activity. The row
 * positions used here depend on the list's expected shape: two folded chapter headers, each of
 * which unfolds to two groups. The screen-size qualifier gives the list room to lay out all four
 * rows at once.
 */
package net.valvizo.ask.scene.lectures

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class LecturesTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Waits until the RecyclerView that TestSupport.shown finds in the pager has at least one
     * laid-out row, then returns it. Tests that tap rows by index need this wait, because
     * getChildAt on an empty list gives null.
     */
    private fun list(main: android.app.Activity): RecyclerView {
        val pager = main.findViewById<View>(R.id.lecturesExpand_ViewPager) as android.view.ViewGroup
        TestSupport.settle { TestSupport.shown(pager, R.id.recyclerView)?.let { (it as RecyclerView).childCount > 0 } == true }
        return TestSupport.shown(pager, R.id.recyclerView) as RecyclerView
    }

    @Test
    fun aListTheServerRefusesIsAskedForAgainOnlyAfterAPause() {
        TestSupport.signUp(name = null)
        // The same refused-list rule is checked from two entry points, each with its own toast.
        // The first opens the lectures tab for a user signed up without a name. The second, after
        // a fresh reset, launches the study screen for a user whose document has been lost.
        TestSupport.assertRefusedListAskedAgainAfterAPause(R.string.common_fail_toast) { TestSupport.openTab(R.id.lecturesTab_Layout) }
        TestSupport.reset()
        TestSupport.signUpAndLoseTheDocument("lee@example.com")
        val intent = Intent().putExtra("group_name", "Lesson 1").putExtra("gruop_id", "L1C1G1")
        TestSupport.assertRefusedListAskedAgainAfterAPause(R.string.um_request_save_error) {
            Robolectric.buildActivity(LecturesWebActivity::class.java, intent).setup()
        }
    }

    @Test
    fun chapterHeadersFoldAndOpenTheirInfoAndGroupsOpenTheStudy() {
        // With zero time left but membership S, the label shows the sponsor text, unlike the free
        // member with zero time in the later test.
        TestSupport.signUp(fields = mapOf("leftTime" to 0, "membership" to "S"))
        val main = TestSupport.mainAt(R.id.lecturesTab_Layout)
        assertEquals(main.getString(R.string.time_sponsor), main.findViewById<TextView>(R.id.lecturesUserTime_TextView).text.toString())
        val recycler = list(main)
        // two chapters of unit 1, folded; each holds two groups
        assertEquals(2, recycler.adapter!!.itemCount)
        // Tapping the first header unfolds chapter 1, so 2 rows become 4: the header, its two
        // groups and the second header. A second tap folds it back to 2, and a third reopens it.
        // Both the adapter count and the laid-out child count are awaited, so row 1 exists before
        // it is tapped.
        recycler.getChildAt(0).performClick()
        TestSupport.settle { recycler.adapter!!.itemCount == 4 && recycler.childCount == 4 }
        recycler.getChildAt(0).performClick()
        TestSupport.settle { recycler.adapter!!.itemCount == 2 }
        recycler.getChildAt(0).performClick()
        TestSupport.settle { recycler.adapter!!.itemCount == 4 && recycler.childCount == 4 }

        val fragment = TestSupport.fragment(main)
        // A tap on the chapter number inside the header opens ChapterInfoActivity with the chapter
        // id and its label, instead of folding the chapter.
        recycler.getChildAt(0).findViewById<View>(R.id.itemChapterNum_TextView).performClick()
        val info = shadowOf(main).nextStartedActivity
        assertEquals(ChapterInfoActivity::class.java.name, info.component!!.className)
        assertEquals("L1C1", info.getStringExtra("chapter_id"))
        assertEquals("Chapter 1", info.getStringExtra("capter_num_text"))

        recycler.getChildAt(1).performClick()
        val study = shadowOf(main).nextStartedActivityForResult
        // The study is started from the fragment, and the support library packs a fragment index
        // into the upper 16 bits of the request code. Only the low 16 bits are therefore compared
        // with 9002.
        assertEquals(9002, study.requestCode and 0xffff)
        assertEquals(LecturesWebActivity::class.java.name, study.intent.component!!.className)
        assertEquals("L1C1G1", study.intent.getStringExtra("gruop_id"))
        // The tab keeps the same fragment instance after the study is launched.
        assertEquals(fragment, TestSupport.fragment(main))
    }

    @Test
    fun aFreeMemberWithNoTimeLeftGetsTheNoTimeDialog() {
        TestSupport.signUp(fields = mapOf("leftTime" to 0))
        val main = TestSupport.mainAt(R.id.lecturesTab_Layout)
        assertEquals(main.getString(R.string.time_free_none), main.findViewById<TextView>(R.id.lecturesUserTime_TextView).text.toString())
        val recycler = list(main)
        // Unfolding chapter 1 makes row 1 its first group. For a free member with no time left,
        // tapping that row shows the no-time dialog, whose left button switches to the More tab.
        recycler.getChildAt(0).performClick()
        TestSupport.settle { recycler.childCount == 4 }
        recycler.getChildAt(1).performClick()
        val dialog = TestSupport.awaitDialog()
        assertEquals(main.getString(R.string.no_time_dialog_title), TestSupport.title(dialog))
        dialog.findViewById<View>(R.id.dialogLeft_Button).performClick()
        TestSupport.settle { main.findViewById<View>(R.id.moreTab_Layout).isSelected }
    }

    @Test
    fun chapterInfoShowsTheKoreanTextBesideTheTranslation() {
        TestSupport.signUp()
        val intent = Intent().putExtra("chapter_id", "L3C2").putExtra("capter_num_text", "Chapter 2")
        val info = Robolectric.buildActivity(ChapterInfoActivity::class.java, intent).setup().get()
        TestSupport.settle { info.findViewById<TextView>(R.id.chapterInfoTitle_TextView).text.isNotEmpty() }
        // The title and its translation come from chapter L3C2 in the stored data, while the
        // number text is the extra passed in, unchanged.
        assertEquals("인사 3-2", info.findViewById<TextView>(R.id.chapterInfoTitle_TextView).text.toString())
        assertEquals("Greetings 3-2", info.findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).text.toString())
        assertEquals("Chapter 2", info.findViewById<TextView>(R.id.chapterInfoNumText_TextView).text.toString())
    }

    @Test
    @Config(qualifiers = "+ko-rKR")
    fun inKoreaTheTranslationIsLeftOut() {
        TestSupport.signUp()
        val intent = Intent().putExtra("chapter_id", "L1C1").putExtra("capter_num_text", "Chapter 1")
        val info = Robolectric.buildActivity(ChapterInfoActivity::class.java, intent).setup().get()
        TestSupport.settle { info.findViewById<TextView>(R.id.chapterInfoTitle_TextView).text.isNotEmpty() }
        assertEquals(View.GONE, info.findViewById<View>(R.id.chapterInfoTranslationTitle_TextView).visibility)
    }
}
