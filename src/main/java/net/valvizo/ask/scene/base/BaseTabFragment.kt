/*
 * A base fragment that gives tab screens a shared full-screen loading dialog and a reference to
 * the host activity as an ActionListener. The listener is captured in onAttach, so the host
 * activity must implement ActionListener. showLoading builds the dialog once and reuses it while
 * it exists, hideLoading dismisses it and drops it, and onDestroyView dismisses whatever dialog is
 * still open. While the dialog is up, key presses are consumed by the dialog, and only a back key
 * release is passed on to the host through onBackMoved.
 */
package net.valvizo.ask.scene.base

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import net.valvizo.ask.R
import net.valvizo.ask.scene.main.ActionListener

open class BaseTabFragment : BaseFragment() {

    protected lateinit var actionListener: ActionListener

    private var loadingDialog: Dialog? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement ActionListener fails here with a ClassCastException.
        actionListener = context as ActionListener
    }

    /**
     * Whether the loading dialog is showing.
     * @return boolean
     */
    protected fun isShowLoading(): Boolean {
        // No dialog yet counts as not showing, so showLoading can call this before one exists.
        return if (loadingDialog != null) {
            loadingDialog!!.isShowing
        } else {
            false
        }
    }

    /**
     * Show loading dialog.
     */
    protected fun showLoading() {
        // The dialog and its inflated view are created only when none exists, so repeated calls
        // reuse the same instance.
        if (loadingDialog == null) {
            val v = LayoutInflater.from(context).inflate(R.layout.layout_loading, null)
            val loadingImageView = v.findViewById(R.id.loading_ImageView) as ImageView
            Glide.with(context!!.applicationContext)
                    .asGif()
                    .load(R.drawable.loader)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(loadingImageView)
            loadingDialog = Dialog(activity, R.style.LoadingDialog)
            loadingDialog!!.setCancelable(false)
            loadingDialog!!.window.setBackgroundDrawable(ColorDrawable(0x00000000))
            loadingDialog!!.setContentView(v)
            // Returning true for every key consumes it, and setCancelable(false) blocks dismissal
            // by back. A back press reaches onBackMoved once, on ACTION_UP, and the matching
            // ACTION_DOWN is swallowed.
            loadingDialog!!.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        actionListener.onBackMoved()
                        true
                    } else {
                        true
                    }
                } else {
                    true
                }
            }
        }
        if (!isShowLoading()) {
            loadingDialog!!.show()
        }
    }

    /**
     * Hide loading dialog.
     */
    fun hideLoading() {
        if (loadingDialog != null) {
            loadingDialog!!.hide()
            loadingDialog!!.dismiss()
            // Clearing the field makes the next showLoading build a fresh dialog.
            loadingDialog = null
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The field is not cleared here, so a later showLoading reuses this dismissed dialog.
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }
}
