/*
 * Robolectric test that walks TutorialActivity's three pages and checks what ending the tutorial
 * does. The start button on the last page clears the show-tutorial flag and routes to login, as
 * the splash does for a signed-out user. A splash launched afterwards, with the permission dialog
 * confirmed and location granted, goes straight to login and does not show the tutorial again.
 */
package net.valvizo.ask.scene.tutorial

import android.support.v4.view.ViewPager
import android.view.View
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {

    @Before
    fun setUp() = TestSupport.reset()

    @Test
    fun endButtonRoutesLikeTheSplashAndTheTutorialIsNotShownAgain() {
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.adapter!!.count)
        val root = tutorial.window.decorView
        val dots = tutorial.findViewById<android.view.ViewGroup>(R.id.viewPagerIndicatior_Layout)
        assertEquals(3, dots.childCount)
        for (i in 0 until 3) assertNotNull(dots.getChildAt(i).findViewById<android.widget.ImageView>(R.id.tutorial_indicator).drawable)
        // the arrows page through; only the last page has the start button
        tutorial.findViewById<View>(R.id.rightMove_Layout).performClick()
        tutorial.findViewById<View>(R.id.rightMove_Layout).performClick()
        // Two right-arrow clicks from page 0 reach index 2, the last of the three pages, where the
        // right arrow is hidden.
        assertEquals(2, pager.currentItem)
        assertEquals(View.GONE, tutorial.findViewById<View>(R.id.rightMove_Layout).visibility)
        TestSupport.shown(root, R.id.studyStart_Layout)!!.performClick()
        TestSupport.settle { tutorial.isFinishing }

        assertFalse(SharedPreferencesUtil.isShowTutorial())
        assertEquals(LoginActivity::class.java, TestSupport.nextStarted(tutorial))

        // a second launch goes past it
        SharedPreferencesUtil.setPermissionDialogConfirm(true)
        TestSupport.grantLocation()
        // Nothing resets the tutorial flag before this launch, so the splash reaches login only
        // because ending the tutorial cleared it.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.settle { splash.isFinishing }
        assertEquals(LoginActivity::class.java, TestSupport.nextStarted(splash))
    }
}
