/*
 * Tests the paged guidance overlay, which is opened with a "guidanceType" extra. Back does not
 * close it. Its close button appears only once the last page is reached. Closing it clears the
 * show flag in SharedPreferencesUtil for that type alone. The "Home" type pages with the centre
 * arrow, while "Words" uses the bottom arrows.
 */
package net.valvizo.ask.scene.guidance

import android.content.Intent
import android.support.v4.view.ViewPager
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.util.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuidanceActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Each test builds the screen from an intent that carries only the type.
     */
    private fun open(type: String): GuidanceActivity {
        val intent = Intent().putExtra("guidanceType", type)
        return Robolectric.buildActivity(GuidanceActivity::class.java, intent).setup().get()
    }

    @Test
    fun guidancePagedToItsEndIsClosedAndNotShownAgain() {
        assertTrue(SharedPreferencesUtil.isShowGuidance("Home"))
        val guidance = open("Home")
        val pager = guidance.findViewById<ViewPager>(R.id.viewPager)
        // The pager holds one page for each entry of HomeGuidanceDatas.
        assertEquals(HomeGuidanceDatas.size, pager.adapter!!.count)
        val next = guidance.findViewById<View>(R.id.rightMoveCenter_Layout)
        val cancel = guidance.findViewById<View>(R.id.cancelButton_Layout)
        assertEquals(View.GONE, cancel.visibility)
        // back does not close it
        guidance.onBackPressed()
        assertFalse(guidance.isFinishing)
        // Taps forward until the last item, count - 1, is current, settling after each tap so the
        // page change is applied before the loop checks again.
        while (pager.currentItem < pager.adapter!!.count - 1) {
            next.performClick()
            TestSupport.settle { true }
        }
        assertEquals(View.VISIBLE, cancel.visibility)
        assertEquals(View.GONE, next.visibility)
        // On Home's last page the close label is drawn in white.
        assertEquals(Color.WHITE, ((cancel as ViewGroup).getChildAt(0) as TextView).currentTextColor)
        cancel.performClick()
        assertTrue(guidance.isFinishing)
        // Only Home's flag is cleared; the Words guidance is still due.
        assertFalse(SharedPreferencesUtil.isShowGuidance("Home"))
        assertTrue(SharedPreferencesUtil.isShowGuidance("Words"))
    }

    @Test
    fun wordsAndLecturesUseTheBottomButtons() {
        val guidance = open("Words")
        assertEquals(View.VISIBLE, guidance.findViewById<View>(R.id.rightMoveBottom_Layout).visibility)
        assertEquals(View.GONE, guidance.findViewById<View>(R.id.rightMoveCenter_Layout).visibility)
        // After a single forward tap, the close button and the bottom back button must both be
        // visible.
        guidance.findViewById<View>(R.id.rightMoveBottom_Layout).performClick()
        TestSupport.settle { true }
        assertEquals(View.VISIBLE, guidance.findViewById<View>(R.id.cancelButton_Layout).visibility)
        assertEquals(View.VISIBLE, guidance.findViewById<View>(R.id.leftMoveBottom_Layout).visibility)
    }
}
