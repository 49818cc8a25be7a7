package net.valvizo.ask.scene.base

import android.os.Handler
import android.support.v4.app.Fragment
import android.view.View

import net.valvizo.ask.R
import net.valvizo.ask.common.constants.NetworkConstants
import net.valvizo.ask.widget.AskCustomDialog

open class BaseFragment : Fragment() {

    // Support Fragment 28 has no requireView(); the tab fragments call it on their created view.
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

    /** Runs retry once the pause after a failed request has passed, while this fragment still has its view. */
    fun retryAfterAPause(retry: () -> Unit) {
        Handler().postDelayed({ if (view != null) retry() }, NetworkConstants.RETRY_DELAY_MILLIS)
    }

    //network 실패 처리
    fun showNetworkPopup(networkErrorListener: NetworkErrorListener) {
        // Shown only while attached to a live activity, which also keeps context non-null below.
        if(activity !== null && !activity!!.isFinishing) {
            var dialog: AskCustomDialog? = null
            dialog = AskCustomDialog.Builder(context!!)
                    .setTitle(getString(R.string.network_fail))
                    .setContent(getString(R.string.network_fail_description))
                    .setLeftButtonText(getString(R.string.cancel))
                    .setRightButtonText(getString(R.string.confirm))
                    .setLeftButtonOnClickListener(View.OnClickListener {
                        // Cancel finishes the host activity, not just this fragment.
                        activity!!.finish()
                    })
                    .setRightButtonOnClickListener(View.OnClickListener {
                        networkErrorListener.onNetworkConnectFailed()
                        dialog!!.dismiss()
                    })
                    .setIsRoundDialog(true)
                    .build()
            dialog.show()
        }
    }
}
