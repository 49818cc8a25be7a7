/*
 * Loads the home tab's learning list when the network is available, then checks the device ID
 * before drawing the membership bar, an optional event banner pager with dots, a word progress arc
 * and up to eight lecture cells. Control runs from onViewCreated through init, which calls getData
 * and then initView; the list arrives through the LearningListSource callback, which nests
 * UserSource.checkDeviceID and calls refreshView only when that check succeeds. Each asynchronous
 * callback checks that the hosting activity exists and is not finishing before it touches views.
 * Network errors reopen the network popup, whose listener calls getData again; a token error sends
 * the user to login; a device ID failure signs out of Firebase and closes the task's activities.
 * Lecture cells are found by building "unitN_Layout" resource names at run time, so fragment_home
 * must define unit1_Layout through unit8_Layout.
 */
package net.valvizo.ask.scene.home

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.marcinmoskala.arcseekbar.ArcProgressBar

import net.valvizo.ask.R
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.adapter.EventBannerPagerAdapter
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.guidance.GuidanceActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.widget.AskCustomDialog
import net.valvizo.ask.widget.AskUserInfoBar

/**
 * Registers as a View.OnClickListener, but lecture cells get their own listeners in refreshView,
 * and onClick here matches no view id.
 */
class HomeFragment : BaseTabFragment(), View.OnClickListener {

    // 최대 학습 강의 수
    private val MAX_LECTURE_SIZE = 8

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // init runs here rather than in onCreateView because initView and refreshView both reach
        // the layout through requireView().
        init()
    }

    override fun onClick(v: View?) {
        // No id is matched, so every click falls into the empty else branch.
        when (v!!.id) {
            else -> {
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // 가이드 표시
        if (SharedPreferencesUtil.isShowGuidance("Home")) {
            // This runs on every onStart, so the guidance screen opens each time the tab starts
            // for as long as isShowGuidance("Home") returns true; the same "Home" key is passed as
            // the guidanceType extra.
            val intent = Intent(context, GuidanceActivity::class.java)
            intent!!.putExtra("guidanceType", "Home")
            // CLEAR_TOP with SINGLE_TOP reuses a GuidanceActivity already in the task instead of
            // stacking a second one.
            intent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            startActivity(intent)
        }
    }

    private fun init() {
        // initView sets only the unit labels, the status bar colour and the arc gradients, none of
        // which refreshView changes, so the two do not overwrite each other's views.
        getData()

        initView()
    }

    internal fun getData() {
        if (CommonUtil.isCurrNetwork()) {
            getLearningList()
        } else {
            // The popup's listener re-enters getData, which checks the network again, so this path
            // can repeat until isCurrNetwork returns true.
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    /**
     * 화면 표시
     */
    private fun initView() {
        // 상태바 셋팅
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // statusBarColor exists from Lollipop on; below M the one-argument getColor is used,
            // and from M the themed overload is called with a null theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                activity!!.window.statusBarColor = resources.getColor(R.color.colorStatusBar)
            } else {
                activity!!.window.statusBarColor = resources.getColor(R.color.colorStatusBar, null)
            }
        }

        // 강의 unit1 - unit8까지 init
        for (i in 0 until MAX_LECTURE_SIZE) {
            // For i = 2 this looks up "unit3_Layout", and the unit_TextView inside that cell gets
            // 3 formatted into R.string.unit_number. Searching inside each cell keeps the eight
            // identical unit_TextView ids apart.
            val rangTextViewId: Int = resources.getIdentifier("unit" + (i + 1) + "_Layout", "id", activity!!.packageName)
            val rangTextView: View = requireView().findViewById(rangTextViewId)
            (rangTextView.findViewById(R.id.unit_TextView) as TextView).text = String.format(resources.getString(R.string.unit_number), (i + 1))
        }


        // 프로그레스 바 init
        val progressBackgroundGradientArray = resources.getIntArray(R.array.progress_background)
        // Both colour arrays are spread with * into the vararg gradient setters.
        val progressGradientArray = resources.getIntArray(R.array.progress)

        (requireView().findViewById(R.id.arcProgress) as ArcProgressBar).setProgressBackgroundGradient(*progressBackgroundGradientArray)
        (requireView().findViewById(R.id.arcProgress) as ArcProgressBar).setProgressGradient(*progressGradientArray)
    }

    private fun getLearningList() {
        // The spinner is hidden through onHideProgress, or directly on the device-ID failure path.
        showLoading()
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                if (activity != null && !activity!!.isFinishing) {
                    // deviceID 일치하는지
                    UserSource.checkDeviceID(object : UserSourceInterface {
                        override fun onSuccess(userModel: UserModel?) {
                            if (activity != null && !activity!!.isFinishing) {
                                refreshView(userLearningResponseModel!!)
                            }
                        }

                        override fun onFailure(errorResultMsgId: String?) {
                            if (activity != null && !activity!!.isFinishing) {
                                hideLoading()

                                // The dialog is declared before it is built so the button lambda
                                // can reference it; the lambda only runs after show(), by which
                                // time the variable is assigned.
                                var dialog: AskCustomDialog? = null
                                dialog = AskCustomDialog.Builder(context!!)
                                        .setTitle(getString(R.string.device_error_dialog_title))
                                        .setContent(getString(R.string.device_error_dialog_msg))
                                        .setCancelFlag(false)
                                        .setRightButtonText(getString(R.string.finish_app))
                                        .setRightButtonOnClickListener(View.OnClickListener {
                                            // After signing out, finishAffinity closes this
                                            // activity and every activity below it in the same
                                            // task.
                                            FirebaseAuth.getInstance().signOut()
                                            dialog!!.dismiss()
                                            activity!!.finishAffinity()
                                        })
                                        .build()

                                dialog.show()
                            }
                        }
                    })
                }
            }

            override fun onFailure(errorResultMsgId: String?) {
                if (activity != null && !activity!!.isFinishing) {
                    // The error id is matched against fixed strings, and any id other than these
                    // two takes the last branch.
                    if ("network_error".equals(errorResultMsgId)) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                getData()
                            }
                        })
                    } else if ("token_error".equals(errorResultMsgId)) {
                        // The host activity is finished and LoginActivity is started with
                        // CLEAR_TOP | SINGLE_TOP, so a login screen already in the task is reused.
                        activity!!.finish()

                        val intent = Intent(activity, LoginActivity::class.java)
                        intent!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                        startActivity(intent)
                    } else {
                        // Any other error shows a toast and requests the data again after a pause.
                        Toast.makeText(context, R.string.global_system_error, Toast.LENGTH_SHORT).show()
                        retryAfterAPause { getData() }
                    }
                }
            }

            // The data source decides when the spinner is hidden; this fragment only forwards the
            // call.
            override fun onHideProgress() {
                hideLoading()
            }
        })
    }

    /**
     * The membership bar and popup are handled before the null check below, so they still update
     * when the list is null.
     */
    internal fun refreshView(learningListModel: LearningListModel?) {
        // 멤버십 정보 표시
        (requireView().findViewById(R.id.askUserInfoBar) as AskUserInfoBar).setUserMembershipInfo()
        // 멤버십 종료 팝업 표시
        var dialog: AskCustomDialog? = null
        // This reads the cached UserSource.mUserModel, not a model passed in by a callback.
        val userModel: UserModel? = UserSource.mUserModel!!
        // Both buttons of the expiry dialog do the same thing. They write membershipEndPopup =
        // false for the current Firebase user, then move to the membership screen and dismiss,
        // whether the update succeeds or fails.
        if (userModel!!.membershipEndPopup) {
            dialog = AskCustomDialog.Builder(context!!)
                    .setTitle(getString(R.string.expired_dialog_title))
                    .setContent(getString(R.string.expired_dialog_msg))
                    .setImageResId(R.mipmap.membership_popup_icon01)
                    .setLeftButtonText(getString(R.string.confirm))
                    .setRightButtonText(getString(R.string.go_membership))
                    .setLeftButtonOnClickListener(View.OnClickListener {
                        // The flag is sent back as false so the stored user record no longer has
                        // membershipEndPopup set.
                        val param = mutableMapOf<String, Any>("membershipEndPopup" to false)
                        var user: FirebaseUser? = FirebaseAuth.getInstance().currentUser

                        UserSource.updateUser(false, user!!, param, object : UserSourceInterface {
                            override fun onSuccess(userModel: UserModel?) {
                                if (activity != null && !activity!!.isFinishing) {
                                    (context!! as MainActivity).moveMemberShip()
                                    dialog!!.dismiss()
                                }

                            }

                            override fun onFailure(errorResultMsgId: String?) {
                                if (activity != null && !activity!!.isFinishing) {
                                    (context!! as MainActivity).moveMemberShip()

                                    dialog!!.dismiss()
                                }
                            }


                        })
                    })
                    .setRightButtonOnClickListener(View.OnClickListener {
                        // Same update and navigation as the left button.
                        val param = mutableMapOf<String, Any>("membershipEndPopup" to false)
                        val user: FirebaseUser? = FirebaseAuth.getInstance().currentUser

                        UserSource.updateUser(false, user!!, param, object : UserSourceInterface {
                            override fun onSuccess(userModel: UserModel?) {
                                if (activity != null && !activity!!.isFinishing) {
                                    (context!! as MainActivity).moveMemberShip()
                                    dialog!!.dismiss()
                                }

                            }

                            override fun onFailure(errorResultMsgId: String?) {
                                if (activity != null && !activity!!.isFinishing) {
                                    (context!! as MainActivity).moveMemberShip()

                                    dialog!!.dismiss()
                                }
                            }


                        })
                    })
                    .build()
            dialog.show()
        }



        val databaseLearningList = learningListModel
        // A null list stops here, after the membership part has already run.
        if (databaseLearningList == null) return

        // 배너 표시
        if (databaseLearningList!!.event.isNotEmpty()) {
            (requireView().findViewById(R.id.eventBanner_Layout) as RelativeLayout).visibility = View.VISIBLE

            (requireView().findViewById(R.id.eventBanner_ViewPager) as ViewPager).adapter = EventBannerPagerAdapter(databaseLearningList.event)
            (requireView().findViewById(R.id.eventBanner_ViewPager) as ViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    // Page selection drives the dot images, so the dot order must follow the
                    // pager's page order.
                    refreshIndicator(position)
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            // Dots are added only when there is more than one event.
            initBannerIndicator(databaseLearningList.event)
        }

        // 사용자 학습 정보 표시
        if (databaseLearningList.lecture.isNotEmpty()) {
            // Holds the unit of the most recently completed lecture; it is compared with each
            // lecture's id below to mark the current-play icon.
            var recentLecturePlayId: String? = null
            if (databaseLearningList.user != null && UserSource.mUserModel != null) {
                (requireView().findViewById(R.id.askUserInfoBar) as AskUserInfoBar).setUserName(UserSource.mUserModel!!.name!!)

                if (databaseLearningList.user!!.recentLectureComplete != null) {
                    recentLecturePlayId = databaseLearningList.user!!.recentLectureComplete!!.unit
                }

                // The user's word target is stored in preferences and then read back as the
                // denominator for both percentages.
                SharedPreferencesUtil.setLearningWordCount(UserSource.mUserModel!!.rememberWordNumber)
                val checkedWordsCount = if (databaseLearningList.user!!.checkedWords != null) databaseLearningList.user!!.checkedWords!!.size else 0

                // For example, 130 checked words against a target of 100 gives 130, which is
                // clamped to 100 for the arc. The text still shows 130 and 100.
                var percent = (checkedWordsCount * 100) / SharedPreferencesUtil.getLearningWordCount()
                if (percent > 100) percent = 100
                (requireView().findViewById(R.id.arcProgress) as ArcProgressBar).setProgress(percent)
                (requireView().findViewById(R.id.learningWord_TextView) as TextView).text = CommonUtil.fromHtml(String.format(getString(R.string.learning_word_count_text), checkedWordsCount, SharedPreferencesUtil.getLearningWordCount()))

                // This is recomputed without the clamp, but every value of 100 or more falls into
                // the same bucket. With integer division, 1 checked word of 300 gives 0, so the
                // state_0 message shows even though a word is checked.
                val wordPercent = (checkedWordsCount * 100) / SharedPreferencesUtil.getLearningWordCount()
                // The state message buckets are: exactly 0, 100 and above, 50 and above, and
                // everything else. For example, 40 of 100 words gives 40, which shows the _30
                // message.
                val learningWordStateMessage = when {
                    wordPercent == 0 -> getString(R.string.learning_word_state_0)
                    wordPercent >= 100 -> getString(R.string.learning_word_state_100)
                    wordPercent >= 50 -> getString(R.string.learning_word_state_50)
                    else -> getString(R.string.learning_word_state_30)
                }

                (requireView().findViewById(R.id.learningWordState_TextView) as TextView).setText(learningWordStateMessage)
            }

            // Only the first MAX_LECTURE_SIZE lectures get cells; the loop breaks at index 8
            // however long the list is.
            var size = databaseLearningList!!.lecture.size
            for (i in 0 until size) {
                if (i == MAX_LECTURE_SIZE) {
                    break
                }

                val id: Int = resources.getIdentifier("unit" + (i + 1) + "_Layout", "id", activity!!.packageName)
                val threadView: View = requireView().findViewById(id)
                // The tag stores the lecture index so the click handler can find the matching
                // lecture.
                threadView.tag = i

                val lecture = databaseLearningList.lecture.get(i)

                // A completed lecture shows only the completed icon; the current-play icon appears
                // only on an incomplete lecture whose id matches recentLecturePlayId. Icons are
                // made visible here but never hidden.
                if (lecture!!.isComplete)
                    threadView.findViewById<ImageView>(R.id.completed_ImageView).visibility = View.VISIBLE
                else if (lecture.id.equals(recentLecturePlayId))
                    threadView.findViewById<ImageView>(R.id.curPlay_ImageView).visibility = View.VISIBLE

                val allCount: Int = lecture.allCount
                val completeCount: Int = lecture.completeCount

                // Cells with allCount of 0 are skipped, which also avoids dividing by zero in the
                // listener below.
                if (allCount > 0) {
                    threadView.setSelected(true)

                    var unitStateBg_View = threadView.findViewById<View>(R.id.unitStateBg_View)
                    unitStateBg_View.visibility = View.VISIBLE
                    // The background's width is unknown until layout, so the fill is sized on the
                    // first global layout pass, and the listener then removes itself. For example,
                    // 3 of 8 complete gives 37 percent, so a 200 px background gets a 74 px fill.
                    unitStateBg_View.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            var percent = ((completeCount * 100) / allCount)
                            if (percent > 0) {
                                var unitState_View = threadView.findViewById<View>(R.id.unitState_View)

                                var width = unitStateBg_View.width
                                var layoutParams = unitState_View.layoutParams
                                layoutParams.width = (width * percent / 100F).toInt()
                                unitState_View.layoutParams = layoutParams
                                unitState_View.visibility = View.VISIBLE
                            }

                            unitStateBg_View.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    })
                }

                // The click takes the index from the tag, looks up that lecture in the same list,
                // and passes its id and the list's user to MainActivity.moveLecture.
                threadView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        Logger.e("index : " + v!!.tag)

                        if (databaseLearningList != null && databaseLearningList!!.lecture.isNotEmpty()) {
                            var id: String? = (databaseLearningList!!.lecture.get(v.tag as Int))!!.id

                            var mainActivity: MainActivity? = activity as MainActivity
                            mainActivity!!.moveLecture(id!!, databaseLearningList!!.user)
                        }

                    }
                })
            }
        }
    }

    /**
     * Each event gets one inflated dot. The first dot gets the indicator_black178x7 image to match
     * the pager's starting page, and the others keep the layout's default image.
     */
    private fun initBannerIndicator(eventList: List<LearningListModel.Event>) {
        if (eventList.size > 1) {
            for (i in 0 until eventList.size) {


                var view = LayoutInflater.from(context).inflate(R.layout.view_tutorial_banner_indicator, null)
                if (i == 0) {
                    view.findViewById<ImageView>(R.id.tutorial_indicator).setImageResource(R.mipmap.indicator_black178x7)
                }

                (requireView().findViewById(R.id.bannerViewPagerIndicatior_Layout) as LinearLayout).addView(view)
            }
        }
    }

    /**
     * Every dot is reset to indicator_gray7x7, and then the dot whose child index equals the pager
     * position gets indicator_black178x7. This relies on the dots having been added in event
     * order.
     */
    private fun refreshIndicator(position: Int) {

        for (i in 0 until (requireView().findViewById(R.id.bannerViewPagerIndicatior_Layout) as LinearLayout).childCount) {
            val view: View = (requireView().findViewById(R.id.bannerViewPagerIndicatior_Layout) as LinearLayout).getChildAt(i)
            view.findViewById<ImageView>(R.id.tutorial_indicator).setImageResource(R.mipmap.indicator_gray7x7)
            if (i == position)
                view.findViewById<ImageView>(R.id.tutorial_indicator).setImageResource(R.mipmap.indicator_black178x7)
        }
    }
}
