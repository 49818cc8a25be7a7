/*
 * Shows the video lesson tab: once the view exists it checks the network, fetches the learning
 * list and binds its user and video data to two buttons, two labels and a thumbnail. Without a
 * network, or on a network_error reply, a popup is shown whose listener re-runs the whole fetch.
 * Both buttons either open VideoWebActivity with request code 9003 or, for N members with no time
 * left, show a no-time dialog. Results for code 9003 update the time label and may trigger a
 * refetch or a move to the home or membership tab in MainActivity.
 */
package net.valvizo.ask.scene.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.widget.AskCustomDialog

/**
 * 비디오 강좌 선택 화면
 */
class VideoFragment : BaseTabFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init runs here rather than in onCreateView because refreshView later finds child views
        // through view, which is only set once onCreateView has returned.
        init()
    }

    private fun init() {
        initView()
        getData()
    }

    private fun getData() {
        // Each popup callback calls getData again, so the check repeats until a network is found;
        // no request is sent while offline.
        if (CommonUtil.isCurrNetwork()) {
            getLearningList()
        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    private fun initView() {

    }

    /**
     * 러닝화면 리스트 조회
     */
    private fun getLearningList() {
        // Hiding the loader is left to onHideProgress; neither onSuccess nor onFailure here calls
        // hideLoading.
        showLoading()
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onHideProgress() {
                hideLoading()
            }

            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                // The response can arrive after the screen was closed or the tab's view was
                // destroyed. Skipping it avoids touching a detached fragment.
                if (activity == null || activity!!.isFinishing || view == null) {
                    return
                }

                refreshView(userLearningResponseModel!!)
            }

            override fun onFailure(error: String?) {
                // Only the activity is checked here; no branch below looks up child views.
                if (activity == null || activity!!.isFinishing) {
                    return
                }

                // Errors are matched as exact strings: network_error re-offers the retry popup,
                // token_error sends the user to login, and anything else goes to the toast branch.
                if ("network_error" == error) {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            getData()
                        }
                    })
                } else if ("token_error" == error) {
                    // The hosting activity is finished first, and LoginActivity is started with
                    // CLEAR_TOP and SINGLE_TOP, so an existing LoginActivity in the task is reused
                    // and the activities above it are cleared.
                    activity!!.finish()
                    //그런후 로그인화면으로 전환된다.
                    val intent = Intent(activity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else if ("token_error" == error) {
                    activity!!.finish()
                    val intent = Intent(activity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                    // Any other error shows a toast and retries after a pause, so a persistent
                    // server error repeats this cycle slowly.
                    retryAfterAPause { getData() }
                }
            }
        })
    }

    /**
     * Each call replaces both click listeners, so after a refetch they close over the latest
     * learningListModel.
     */
    fun refreshView(learningListModel: LearningListModel) {
        view!!.findViewById<Button>(R.id.video_Button).setOnClickListener {
            // Elvis binds tighter than ==, so a null membership counts as N. For example,
            // membership "n" with leftTime 0 shows the dialog, while "F" with leftTime 0 opens the
            // video page.
            if (UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N" == "N" && learningListModel.user.leftTime == 0) {
                // Declared before assignment so the button lambdas can refer to the dialog; they
                // run only on click, after build has set it.
                var dialog: AskCustomDialog? = null
                dialog = AskCustomDialog.Builder(context!!)
                    .setTitle(getString(R.string.no_time_dialog_title))
                    .setContent(getString(R.string.no_time_dialog_content))
                    .setLeftButtonText(getString(R.string.go_membership))
                    .setImageResId(R.drawable.popup_no_time)
                    .setRightButtonText(getString(R.string.go_home))
                    .setCancelFlag(true)
                    .setLeftButtonOnClickListener {
                        (activity as MainActivity).moveMemberShip()
                        dialog!!.dismiss()
                    }
                    .setRightButtonOnClickListener {
                        (activity as MainActivity).moveHome()
                        dialog!!.dismiss()
                    }
                    .setIsRoundDialog(true)
                    .build()

                dialog!!.show()
            } else {
                val intent = Intent(activity!!, VideoWebActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("type", "video")
                // The type extra separates this launch, video, from the settings button's setting;
                // both use request code 9003, which onActivityResult matches.
                startActivityForResult(intent, 9003)
                // Zero animation resources turn off the transition animation.
                activity!!.overridePendingTransition(0, 0)
            }
        }

        view!!.findViewById<LinearLayout>(R.id.video_setting_Button).setOnClickListener {
            // Same gate and dialog as the video button; only the type extra differs.
            if (UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N" == "N" && learningListModel.user.leftTime == 0) {
                var customDialog: AskCustomDialog? = null
                customDialog = AskCustomDialog.Builder(context!!)
                    .setTitle(getString(R.string.no_time_dialog_title))
                    .setContent(getString(R.string.no_time_dialog_content))
                    .setLeftButtonText(getString(R.string.go_membership))
                    .setImageResId(R.drawable.popup_no_time)
                    .setRightButtonText(getString(R.string.go_home))
                    .setCancelFlag(true)
                    .setLeftButtonOnClickListener {
                        (activity as MainActivity).moveMemberShip()
                        customDialog!!.dismiss()
                    }
                    .setRightButtonOnClickListener {
                        (activity as MainActivity).moveHome()
                        customDialog!!.dismiss()
                    }
                    .setIsRoundDialog(true)
                    .build()

                customDialog!!.show()
            } else {
                val intent = Intent(activity!!, VideoWebActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.putExtra("type", "setting")
                startActivityForResult(intent, 9003)
                activity!!.overridePendingTransition(0, 0)
            }
        }
        view!!.findViewById<TextView>(R.id.userName_TextView).text=UserSource.getMUserModel()!!.name
        // Membership is upper-cased and null is treated as N; any value other than F, S, A or N
        // leaves the time label unchanged.
        when(UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N"){
            "F"->{view!!.findViewById<TextView>(R.id.userTime_TextView).text = String.format(resources.getString(R.string.time_free_dday), UserSource.getDDay()) }
            "S"->{view!!.findViewById<TextView>(R.id.userTime_TextView).text = getString(R.string.time_sponsor)  }
            "A"->{view!!.findViewById<TextView>(R.id.userTime_TextView).text = getString(R.string.time_academy) }
            "N"-> {
                // For N members the remaining time comes from the learning list, and zero shows
                // the no-time text instead of a formatted time.
                if(learningListModel.user.leftTime==0){ view!!.findViewById<TextView>(R.id.userTime_TextView).text = getString(R.string.time_free_none)}
                else{
                    view!!.findViewById<TextView>(R.id.userTime_TextView).text = CommonUtil.limitTimeFormat(context!!,learningListModel.user.leftTime)
                }
            }
        }
        if (learningListModel.video!=null)
            // Only the first video's url is loaded, and only when the video list is non-null; the
            // application context keeps the load from being tied to this fragment's lifecycle.
            Glide.with(context!!.applicationContext)
                .load(learningListModel.video!![0].url!!)
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                )
                .dontTransform()
                .into(view!!.findViewById<ImageView>(R.id.video_ImageView))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9003) {
            // Runs for any result code. Here membership must be exactly N, without upper-casing,
            // and the time comes from the cached user model rather than the learning list.
            if ("N" == UserSource.getMUserModel()!!.membership) {
                view!!.findViewById<TextView>(R.id.userTime_TextView).text = CommonUtil.limitTimeFormat(context!!, UserSource.getMUserModel()!!.leftTime)
            }
            // At most one action is taken per result: data_refresh wins over home_move, which wins
            // over membership_move.
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.getBooleanExtra("data_refresh", false)) {
                    getData()
                } else if (data.getBooleanExtra("home_move", false)) {
                    (activity as MainActivity).moveHome()
                } else if (data.getBooleanExtra("membership_move", false)) {
                    (activity as MainActivity).moveMemberShip()
                }
            }
        }
    }
}
