/*
 * Moves a web page's full-screen element into the activity's decor view and takes it back out.
 * onShowCustomView and onHideCustomView share customView and customViewCallback, so only one
 * full-screen view is shown at a time.
 */
package net.valvizo.ask.scene.video

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout

/**
 * Shows a page's full-screen video view over the activity, and takes it away again when the page
 * leaves full screen.
 */
class FullscreenableChromeClient(private val activity: Activity) : WebChromeClient() {

    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second request while one view is shown is refused by telling the page at once that its
        // view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden()
            return
        }
        customView = view
        customViewCallback = callback
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        (activity.window.decorView as ViewGroup).addView(view, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun onHideCustomView() {
        val view = customView ?: return
        (activity.window.decorView as ViewGroup).removeView(view)
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        customView = null
        // The page is told its view is gone only after the view is removed and the full-screen
        // flag is cleared.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }
}
