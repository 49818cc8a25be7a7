/*
 * Shows one group's lecture web page in a WebView and counts down the user's remaining time. init
 * reads the group id and title from the extras. getData then loads the learning list, and on
 * success initView builds the dialogs, configures the WebView and calls loadLecture, which gets a
 * fresh Firebase ID token and loads a URL built from it. When a page finishes loading, the info
 * bar countdown starts unless the guidance screen is open. A reminder animation is also posted
 * every 10 seconds. The expired-time dialog and the completion screen report back to the caller
 * through setResult, then finish.
 */
package net.valvizo.ask.scene.lectures

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult

import kotlinx.android.synthetic.main.activity_lectures_web.*

import net.valvizo.ask.R
import net.valvizo.ask.common.constants.NetworkConstants
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.base.WebCompleteActivity
import net.valvizo.ask.scene.guidance.GuidanceActivity
import net.valvizo.ask.widget.AskCustomDialog
import net.valvizo.ask.widget.AskSimpleUserInfoBar

@Suppress("DEPRECATION")
class LecturesWebActivity : BaseActivity() {
    val TAG = "LecturesWebActivity"

    /**
     * Becomes true only after the user confirms leaving, so the next onBackPressed skips the
     * dialog and goes straight to the default back handling.
     */
    var mBackFlag = false

    @JvmField
    var userSec = 0

    /**
     * Built only inside the countdown's onEnd; its button listeners run after that assignment, so
     * the lateinit property is set when they read it.
     */
    lateinit var mExpiredDialog: AskCustomDialog

    /**
     * Stays null until initView runs, so pressing back before the data loads finishes the activity
     * without asking.
     */
    var mBackPressDialog: AskCustomDialog? = null
    /**
     * Assigned only when the extras bundle exists; reading an unassigned lateinit in loadLecture
     * throws UninitializedPropertyAccessException.
     */
    lateinit var gruopId: String
    var idToken: String? = null
    lateinit var webTitle: String
    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for an activity, so the posted runnable can touch views.
     */
    val mHandler: Handler = Handler()
    /**
     * Set when the guidance screen is launched. onPageFinished then leaves the countdown alone,
     * and the 9005 result in onActivityResult starts it instead.
     */
    var showGuidFlag = false
    /**
     * Re-posts itself after every run, so once queued it plays the Tada animation on the next text
     * every 10 seconds until removeCallbacks is called.
     */
    val mRunnable: Runnable = object : Runnable {
        override fun run() {
            YoYo.with(Techniques.Tada).duration(1000).repeat(1).playOn(lecturesWebNext_TextView)
            mHandler.postDelayed(this, 10000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lectures_web)
        init()
    }

    private fun init() {
        // The loading indicator stays up until onPageFinished runs or the token request fails.
        showLoading()

        // intent 세팅
        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // The !! throws NullPointerException if either extra is missing from the bundle.
            gruopId = extras.getString("gruop_id")!!
            webTitle = extras.getString("group_name")!!
        }
        // The title bar's right image goes through onBackPressed, so the same leave-confirmation
        // dialog applies to it.
        title_bar_Include.findViewById<View>(R.id.titleBarRight_ImageView).setOnClickListener { onBackPressed() }
        getData()
    }

    /*
     * 네트워크 체크
     */
    fun getData() {
        // When offline, the popup callback calls getData again, so this repeats until a network is
        // available.
        if (CommonUtil.isCurrNetwork()) {
            getLearningListData()
        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    /*
     * 데이터 호출
     */
    private fun getLearningListData() {
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                // The request can complete after the activity has started finishing; this guard
                // skips building views on a dying activity.
                if (!this@LecturesWebActivity.isFinishing) {
                    // Reads the model cached in LearningListSource instead of the callback
                    // argument; the !! throws if that cache is null.
                    val userLearningModel = LearningListSource.getUserLearningModel()!!
                    userSec = userLearningModel.user.leftTime
                    initView()
                }
            }

            override fun onFailure(error: String?) {
                if (!this@LecturesWebActivity.isFinishing) {
                    // Error strings choose the path. "network_error" retries through the popup,
                    // "token_error" sends the user to login, and anything else shows a toast and
                    // retries after a pause.
                    if ("network_error" == error) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                getData()
                            }
                        })
                    } else if ("token_error" == error) {
                        // finishAffinity closes this activity and the ones below it with the same
                        // affinity, so login opens on a cleared stack.
                        finishAffinity()
                        val intent = Intent(this@LecturesWebActivity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@LecturesWebActivity, R.string.um_request_save_error, Toast.LENGTH_SHORT).show()
                        // Other errors ask again after a pause.
                        retryAfterAPause { getData() }
                    }
                }
            }

            override fun onHideProgress() {}
        })
    }

    fun initView() {
        // Cancel only dismisses the dialog. Confirm sets mBackFlag and calls BaseActivity's
        // onBackPressed directly, which bypasses the dialog check in the override.
        mBackPressDialog = AskCustomDialog.Builder(this@LecturesWebActivity)
                .setTitle(getString(R.string.web_backpress_dialog_title))
                .setContent(getString(R.string.web_backpress_dialog_msg))
                .setLeftButtonText(getString(R.string.cancel))
                .setRightButtonText(getString(R.string.web_backpress_dialog_ok))
                .setCancelFlag(false)
                .setLeftButtonOnClickListener(View.OnClickListener { mBackPressDialog!!.dismiss() })
                .setRightButtonOnClickListener(View.OnClickListener {
                    mBackFlag = true
                    mBackPressDialog!!.dismiss()
                    super@LecturesWebActivity.onBackPressed()
                })
                .setIsRoundDialog(true).build()

        // getColor(int, Theme) exists only from API 23, so older versions use the deprecated
        // overload; the class-level @Suppress silences that warning.
        if (Build.VERSION.SDK_INT >= 21) { //21=롤리팝
            if (Build.VERSION.SDK_INT < 23) { //Android 6.0 보다 아래버전
                window.statusBarColor = resources.getColor(R.color.black)
            } else {
                window.statusBarColor = resources.getColor(R.color.black, null)
            }
        }

        // title
        val title_TextView = title_bar_Include.findViewById<TextView>(R.id.title_TextView)
        title_TextView.text = webTitle

        // membership 세팅
        askUserInfoBar.setUserName(UserSource.getMUserModel()!!.name!!)
        askUserInfoBar.setUserMembershipInfo()

        // IcounDownCallback
        askUserInfoBar.setICounDownCallback(object : AskSimpleUserInfoBar.ICounDownCallback {
            // Runs when the info bar's countdown ends. It closes any open back dialog and shows a
            // non-cancelable dialog whose two buttons each put a different boolean extra with
            // RESULT_OK and then finish.
            override fun onEnd() {
                if (!this@LecturesWebActivity.isFinishing) {
                    mBackPressDialog!!.dismiss()
                    mExpiredDialog = AskCustomDialog.Builder(this@LecturesWebActivity)
                            .setTitle(getString(R.string.no_time_dialog_title))
                            .setContent(getString(R.string.no_time_dialog_content))
                            .setLeftButtonText(getString(R.string.go_membership))
                            .setImageResId(R.drawable.img_popup_membership)
                            .setRightButtonText(getString(R.string.go_home))
                            .setCancelFlag(false)
                            .setLeftButtonOnClickListener(View.OnClickListener { // membership flag send
                                // The caller reads "membership_move" to open the membership
                                // screen; the other button sets "home_move" instead.
                                val intent = Intent()
                                intent.putExtra("membership_move", true)
                                setResult(RESULT_OK, intent)
                                mExpiredDialog.dismiss()
                                finish()
                            })
                            .setRightButtonOnClickListener(View.OnClickListener { // home move send
                                val intent = Intent()
                                intent.putExtra("home_move", true)
                                setResult(RESULT_OK, intent)
                                mExpiredDialog.dismiss()
                                finish()
                            })
                            .setIsRoundDialog(true).build()
                    mExpiredDialog.show()
                }
            }
        })

        val settings = lecturesWeb_WebView!!.settings
        settings.javaScriptEnabled = true
        // LOAD_NO_CACHE makes every load fetch from the network and never use cached copies.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE // 웹뷰사용시 기본으로 셋팅할 캐시모드 설정
        val cacheDir = cacheDir
        settings.setSupportZoom(false) // 화면 Zoom 사용여부
        settings.blockNetworkImage = false // 네트웍 이미지 표시
        settings.setLoadsImagesAutomatically(true) // 이미지 자동 로드
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe Browsing settings exist only from API 26, hence the version check.
            settings.safeBrowsingEnabled = true
        }
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Lets lecture media start playing without a tap inside the page.
        settings.setMediaPlaybackRequiresUserGesture(false)
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        settings.allowContentAccess = true
        settings.setGeolocationEnabled(true)
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowFileAccess = false

        // 웹뷰 인스펙터 허용 (디버그 빌드에서만).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection is turned on only when FLAG_DEBUGGABLE is set in the app's flags,
            // so release builds stay non-inspectable.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        // 학습 화면의 로딩 처리 제어.
        loadLecture()

        // 웹뷰 JS에서 호출할 인터페이스 등록
        val awi = AskWebInterface(lecturesWeb_WebView, this)
        // Injected objects appear in the page only after its next load. loadLecture calls loadUrl
        // later, in the token callback, so this object is registered before the lecture page
        // loads. Only the @JavascriptInterface methods are reachable from script.
        lecturesWeb_WebView.addJavascriptInterface(awi, "AskWebInterface")

        // 웹뷰 인스펙터 허용 (디버그 빌드에서만).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        // 페이지 onPageStarted onPageFinished함수 핸들러
        lecturesWeb_WebView!!.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {}

            // Called for every completed load. It starts the countdown unless guidance is showing,
            // hides the loading indicator and restarts the 10-second reminder.
            override fun onPageFinished(view: WebView, url: String) {
                if (!showGuidFlag) {
                    askUserInfoBar.startCountDown()
                }
                hideLoading()
                // Removing before posting keeps a single reminder in the queue; without it,
                // repeated loads would stack several loops.
                mHandler.removeCallbacks(mRunnable)
                mHandler.postDelayed(mRunnable, 10000)
            }
        }

        // 페이지 진행률 표시함수 핸들러
        lecturesWeb_WebView!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {}
        }
        // If guidance should be shown, the countdown is stopped now and restarted when request
        // 9005 returns.
        if (SharedPreferencesUtil.isShowGuidance("LecturesStudy")) {
            showGuidFlag = true
            val lecturesIntent = Intent(this@LecturesWebActivity, GuidanceActivity::class.java)
            lecturesIntent.putExtra("guidanceType", "LecturesStudy")
            lecturesIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            askUserInfoBar.stopCountDown()
            startActivityForResult(lecturesIntent, 9005)
        }
    }

    private fun loadLecture() {
        if (CommonUtil.isCurrNetwork()) {
            // Passing true forces a token refresh instead of reusing a cached one. The !! throws
            // if no user is signed in.
            FirebaseAuth.getInstance().currentUser!!.getIdToken(true)
                    .addOnCompleteListener(object : OnCompleteListener<GetTokenResult?> {
                        override fun onComplete(task: Task<GetTokenResult?>) {
                            if (task.isSuccessful) {
                                idToken = task.result!!.token
                                val headers = HashMap<String, String>()
                                // The fresh token is placed into the lecture URL by
                                // NetworkConstants.WEB_URL, together with the group id.
                                val webUrl = NetworkConstants.WEB_URL(gruopId, idToken!!)
                                lecturesWeb_WebView.loadUrl(webUrl)
                            } else {
                                // On token failure the user sees a toast and the loading indicator
                                // hides; no retry is scheduled.
                                Toast.makeText(this@LecturesWebActivity, "토큰 없음", Toast.LENGTH_SHORT).show()
                                hideLoading()
                            }
                        }
                    })
        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    loadLecture()
                }
            })
        }
    }

    // 클릭 이벤트 핸들러
    fun lecturesWebClickHandle(v: View) {
        // Dispatches on the clicked view's id; ids other than the two buttons do nothing.
        when (v.id) {
            R.id.lecturesWebNext_Button -> {
                if (CommonUtil.isCurrNetwork()) {
                    // A javascript: URL runs the page's goNext function. Resetting the reminder
                    // makes the animation wait a full 10 seconds after each tap.
                    lecturesWeb_WebView!!.loadUrl("javascript:goNext()")
                    mHandler.removeCallbacks(mRunnable)
                    mHandler.postDelayed(mRunnable, 10000)
                } else {
                    // When offline, the popup callback runs goNext once the network returns,
                    // without rescheduling the reminder.
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            lecturesWeb_WebView!!.loadUrl("javascript:goNext()")
                        }
                    })
                }
            }
            R.id.lecturesWebPrev_Button -> {
                if (CommonUtil.isCurrNetwork()) {
                    lecturesWeb_WebView.loadUrl("javascript:goPrev()")
                    mHandler.removeCallbacks(mRunnable)
                    mHandler.postDelayed(mRunnable, 10000)
                } else {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            lecturesWeb_WebView.loadUrl("javascript:goPrev()")
                        }
                    })
                }
            }
        }
    }

    override fun onBackPressed() {
        // Shows the confirmation only after initView has built the dialog and before the user has
        // confirmed; otherwise it falls through to the default back.
        if (mBackPressDialog != null && !mBackFlag) {
            mBackPressDialog!!.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        // The countdown and the WebView pause before super.onPause, so the remaining time stops
        // while the screen is hidden.
        askUserInfoBar.onPause()
        lecturesWeb_WebView!!.onPause()
        super.onPause()
    }

    override fun onResume() {
        askUserInfoBar.onResume()
        lecturesWeb_WebView.onResume()
        super.onResume()
    }

    /**
     * Every exit path goes through here: the expired dialog, the data_refresh result and the
     * confirmed back press.
     */
    override fun finish() { //종료시 계정 잔여시간 업데이트 처리.
        val membershipStr = UserSource.getMUserModel()!!.membership
        // A null membership counts as "N". For example, "n" becomes "N" and triggers the update,
        // while "Y" skips it.
        val mbFlag = membershipStr?.toUpperCase() ?: "N"
        if (mbFlag == "N") { //비멤버 대상
            UserSource.updateUserLeftTime(UserSource.getMUserModel()!!.leftTime)
        }
        mHandler.removeCallbacks(mRunnable)
        // The WebView is destroyed here, so nothing after finish may use lecturesWeb_WebView.
        lecturesWeb_WebView!!.destroy()
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 9004 comes from setEnd. When the completion screen returns data_refresh=true,
        // that flag is passed on to this activity's caller. The !! assumes RESULT_OK always comes
        // with an Intent.
        if (requestCode == 9004) {
            if (RESULT_OK == resultCode) {
                if (data!!.getBooleanExtra("data_refresh", false)) {
                    val intent = Intent()
                    intent.putExtra("data_refresh", true)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        } else if (requestCode == 9005) {
            // Returning from guidance starts the countdown whatever the result code is.
            askUserInfoBar.startCountDown()
        }
    }

    /**
     * 웹뷰 JS에서 호출되는 인터페이스.
     */
    class AskWebInterface(private var webView: WebView, val activity: BaseActivity) { //JS에서 호출하면, 이 함수가 호출된다.
        @JavascriptInterface
        fun setFirst(bool: Boolean) {
            Handler().post(object : Runnable {
                override fun run() {}
            })
        }

        /**
         * Called from page script when the lecture ends. It sets the cached learning model to null
         * and opens WebCompleteActivity with request code 9004, whose result onActivityResult
         * handles.
         */
        @JavascriptInterface
        fun setEnd(bool: Boolean) {
            Handler().post(object : Runnable {
                override fun run() {
                    LearningListSource.setUserLearningModel(null)
                    val intent = Intent(activity, WebCompleteActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    activity.startActivityForResult(intent, 9004)
                }
            })
        }
    }
}
