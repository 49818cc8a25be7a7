/*
 * Drives a first, signed-out launch screen by screen under Robolectric: the launcher activity, its
 * permission dialog, the tutorial pager, then the screen its start button opens. Each step waits
 * with TestSupport.settle for a condition. next builds the activity that the previous one started,
 * from its recorded intent. show prints each screen's visible texts and saves a PNG of its root
 * view.
 */
package net.valvizo.ask

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.valvizo.ask.common.application.GlobalApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The start: plays the host's part for a first, signed-out launch. The REST stand-in runs, Firestore starts
 * from stubs/data/firestore_seed.json, and the manifest's launcher activity starts. Each screen's visible
 * texts are printed and a PNG of it is saved under target/screens. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    private var shot = 0

    @Test
    fun start() {
        TestSupport.reset()
        TestSupport.grantLocation()
        val app = GlobalApplication.instance
        // The launcher class comes from the manifest's launch intent, so the test follows whatever
        // activity the manifest names.
        var activity: Activity = Robolectric.buildActivity(Class.forName(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className) as Class<Activity>).setup().get()
        TestSupport.settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        show(activity, ShadowDialog.getLatestDialog().window!!.decorView)
        println("-> tapping the permission dialog's button")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.permissionDialog_Button).performClick()
        // The launcher is awaited until it is finishing; only then is its started intent taken by
        // next.
        TestSupport.settle { activity.isFinishing }
        activity = next(activity)
        show(activity, activity.window.decorView)
        println("-> paging the tutorial to its end and tapping its start button")
        val pager = activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager)
        // This jumps to the last page without animation. The start layout is then searched among
        // shown views only, since the pager also holds its neighbouring pages.
        pager.setCurrentItem(pager.adapter!!.count - 1, false)
        TestSupport.settle { TestSupport.shown(activity.window.decorView, R.id.studyStart_Layout) != null }
        show(activity, activity.window.decorView)
        TestSupport.shown(activity.window.decorView, R.id.studyStart_Layout)!!.performClick()
        TestSupport.settle { shadowOf(activity).peekNextStartedActivity() != null }
        activity = next(activity)
        show(activity, activity.window.decorView)
    }

    private fun next(from: Activity): Activity {
        // nextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // following one.
        val intent: Intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    private fun show(activity: Activity, root: View) {
        // settle { true } runs the looper once, so pending layout and drawing finish before the
        // views are read.
        TestSupport.settle { true }
        println("== screen ${++shot}: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        // The root must already be laid out; a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$shot-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (saved ${file.path})")
    }

    private fun texts(view: View): List<String> = when {
        // Views that are not shown, or lie wholly off screen, add nothing, and their subtrees are
        // not visited.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
