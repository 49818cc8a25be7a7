/*
 * Runs one word-study chapter inside a WebView. Startup goes onCreate → init → getData →
 * getLearningListData; a successful fetch calls initView, which builds the dialogs, the user-info
 * bar countdown and the WebView setup, then calls loadWord to load a chapter URL carrying a
 * freshly refreshed Firebase ID token. The page talks back through the AskWebInterface bridge, and
 * the prev/next buttons drive it through javascript: URLs. The countdown starts on page finish, or
 * after the guidance screen when that is shown instead. Back presses go through a confirm dialog
 * until mBackFlag is set, and finish writes back the left time for non-members and destroys the
 * WebView.
 */
package net.valvizo.ask.scene.words

import android.annotation.SuppressLint
import android.app.Activity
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult

import java.util.HashMap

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

class WordsWebActivity : BaseActivity() {
    val TAG = "WordsWebActivity"
    /**
     * Filled from the Firebase token result in loadWord and passed with chapterId into
     * NetworkConstants.WEB_URL.
     */
    var idToken: String? = null
    /**
     * Assigned from the "word_chapter_id" extra in init; being lateinit, it must be set before
     * loadWord reads it.
     */
    lateinit var chapterId: String
    /**
     * Copied from the user's leftTime in the learning model when the fetch succeeds.
     */
    var userSec: Int = 0
    /**
     * Assigned from the "chapter_name" extra in init.
     */
    lateinit var webTitle: String
    /**
     * Built only inside the countdown's onEnd, just before it is shown, so its button listeners
     * always find it assigned.
     */
    lateinit var mCustomDialog: AskCustomDialog
    /**
     * Stays null until initView runs, so a back press while data is still loading falls through to
     * the default back behaviour.
     */
    var mBackPressDialog: AskCustomDialog? = null
    /**
     * Set when the user confirms leaving; after that onBackPressed skips the dialog and goes
     * straight to the superclass.
     */
    var mBackFlag = false
    /**
     * True once the guidance screen has been launched; it stops onPageFinished from starting the
     * countdown, which then waits for the 9005 result.
     */
    var showGuidFlag = false
    /**
     * Created during construction on the main thread, so mRunnable and the shake rescheduling all
     * run on the main looper.
     */
    val mHandler = Handler()
    // Shakes the "next" hint every 10 seconds
    val mRunnable = object : Runnable {
        override fun run() {
            YoYo.with(Techniques.Tada)
                .duration(1000)
                .repeat(1)
                .playOn(findViewById<TextView>(R.id.wordsWebNext_TextView))
            // The runnable reposts itself, so once started it loops until removeCallbacks clears
            // it, as the page-finish, button and finish paths do.
            mHandler.postDelayed(this, 10000)
        }
    }
    private class AskWebInterface(private val webView: WebView, val activity: BaseActivity) {
        @JavascriptInterface
        fun setEnd(flag: Boolean) {
            // Sets the shared learning model to null, then opens WebCompleteActivity with request
            // code 9004; onActivityResult picks up its answer.
            Handler().post(object : Runnable {
                override fun run() {
                    LearningListSource.setUserLearningModel(null)
                    val intent = Intent(activity, WebCompleteActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity.startActivityForResult(intent, 9004)
                }
            })
        }

        @JavascriptInterface
        fun setFirst(flag: Boolean) {
            Handler().post(object : Runnable {
                override fun run() {

                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_words_web)
        init()
    }

    private fun init() {
        // The loading indicator stays up until a page finishes loading or the token request fails.
        showLoading()
        var intent = intent
        var extras = intent.extras
        // Both extras are read only when a bundle is present, so launchers must supply
        // "word_chapter_id" or the later read of chapterId will throw.
        if (extras != null) {
            chapterId = extras.getString("word_chapter_id")
            webTitle = extras.getString("chapter_name")
        }

        // The title bar's right image goes through onBackPressed, so it gets the same confirm
        // dialog as the system back key.
        findViewById<View>(R.id.title_bar_Include).findViewById<ImageView>(R.id.titleBarRight_ImageView)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        onBackPressed()
                    }
                })
        getData()
    }

    internal fun getData() {
        // Each retry from the network popup re-enters getData, so connectivity is checked again
        // before every fetch attempt.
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

    private fun getLearningListData() {
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onSuccess(learningListModel: LearningListModel?) {
                // Callbacks can arrive after the user has left; checking isFinishing keeps views
                // and dialogs of a closing activity untouched.
                if (!isFinishing) {
                    // Reads the model from LearningListSource's shared store rather than the
                    // callback argument; if the store is null, the !! throws.
                    var userLearningModel = LearningListSource.getUserLearningModel()!!
                    userSec = userLearningModel.user.leftTime
                    initView()
                }
            }

            override fun onFailure(error: String?) {
                if (!isFinishing) {
                    // The error string picks the path: "network_error" retries through the popup,
                    // "token_error" sends the user to login, and any other value shows a toast and
                    // retries.
                    if ("network_error" == error) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                getData()
                            }
                        })
                    } else if ("token_error" == error) {
                        // finishAffinity closes this activity and those below it in the task, so
                        // LoginActivity becomes the only screen left to return to.
                        finishAffinity()
                        var intent = Intent(this@WordsWebActivity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@WordsWebActivity, R.string.msg_server_error, Toast.LENGTH_SHORT).show()
                        // A server error shows a toast and then, after a pause, retries the whole
                        // fetch.
                        retryAfterAPause { getData() }
                    }
                }
            }

            override fun onHideProgress() {

            }

        })
    }

    /**
     * Runs only after a successful fetch; the lint suppression covers the addJavascriptInterface
     * call below.
     */
    @SuppressLint("JavascriptInterface")
    internal fun initView() {
        // The right button sets mBackFlag and calls BaseActivity's onBackPressed directly,
        // skipping this class's override so the dialog does not reopen.
        mBackPressDialog =
                AskCustomDialog.Builder(this@WordsWebActivity)
                        .setTitle(getString(R.string.web_backpress_dialog_title))
                        .setContent(getString(R.string.web_backpress_dialog_msg))
                        .setLeftButtonText(getString(R.string.cancel))
                        .setRightButtonText(getString(R.string.web_backpress_dialog_ok))
                        .setCancelFlag(false).setLeftButtonOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                mBackPressDialog!!.dismiss()
                            }
                        })
                        .setRightButtonOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                mBackFlag = true
                                mBackPressDialog!!.dismiss()
                                super@WordsWebActivity.onBackPressed()
                            }
                        })
                        .setIsRoundDialog(true)
                        .build()

        // Tinting the status bar needs API 21; the getColor overload that takes a Theme exists
        // only from API 23, so older versions use the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (android.os.Build.VERSION.SDK_INT < 23)
                window.statusBarColor = resources.getColor(R.color.colorPrimaryDark)
            else window.statusBarColor = resources.getColor(R.color.colorPrimaryDark, null)
        }

        findViewById<View>(R.id.title_bar_Include).findViewById<TextView>(R.id.titleBar_TextView).text =
                resources.getText(R.string.nav_title_words)

        // Needs a user model with a non-null name at this point; either null throws.
        findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).setUserName(UserSource.getMUserModel()!!.name!!)
        findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).setUserMembershipInfo()
        // When the countdown ends, the leave dialog is closed and a blocking no-time dialog
        // replaces it. Each button returns RESULT_OK with one boolean extra, "membership_move" or
        // "home_move", and finishes, so the caller can tell which way to go.
        findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).setICounDownCallback(object : AskSimpleUserInfoBar.ICounDownCallback {
            override fun onEnd() {
                if (!isFinishing) {
                    mBackPressDialog!!.dismiss()
                    mCustomDialog =
                            AskCustomDialog.Builder(this@WordsWebActivity)
                                    .setTitle(getString(R.string.no_time_dialog_title))
                                    .setContent(getString(R.string.no_time_dialog_content))
                                    .setLeftButtonText(getString(R.string.go_membership))
                                    .setImageResId(R.drawable.popup_img_ended)
                                    .setRightButtonText(getString(R.string.go_home))
                                    .setCancelFlag(false).setLeftButtonOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            var intent = Intent()
                                            intent.putExtra("membership_move", true)
                                            // The result is set before finish so it is delivered
                                            // to the caller.
                                            this@WordsWebActivity.setResult(Activity.RESULT_OK, intent)
                                            mCustomDialog.dismiss()
                                            finish()
                                        }
                                    })
                                    .setRightButtonOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View) {
                                            var intent = Intent()
                                            intent.putExtra("home_move", true)
                                            this@WordsWebActivity.setResult(Activity.RESULT_OK, intent)
                                            mCustomDialog.dismiss()
                                            finish()
                                        }
                                    })
                                    .setIsRoundDialog(true)
                                    .build()
                    mCustomDialog.show()
                }
            }
        })
        val mWebView = findViewById<WebView>(R.id.wordsWeb_WebView)

        val settings: WebSettings = mWebView.settings
        // JavaScript must be on for the bridge and for the goPrev and goNext calls. LOAD_NO_CACHE
        // fetches every page from the network, and file access stays off because the content comes
        // only from the remote URL.
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setSupportZoom(false)
        settings.blockNetworkImage = false
        settings.loadsImagesAutomatically = true

        // The safe-browsing setting exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            settings.safeBrowsingEnabled = true
        }
        settings.setUseWideViewPort(true);//wide viewport 사용 여부 (HTML 의 viewport 메타 태그가 지원 되어야 함)
        settings.setLoadWithOverviewMode(true);//읽어들인 페이지가 WebView 보다 클때, 스크린 사이즈에 맞추어 조정 여부
        settings.javaScriptCanOpenWindowsAutomatically = true;//Javascript가 window.open()을 사용할 수 있는 여부 설정
        settings.mediaPlaybackRequiresUserGesture = false;//사용자가 직접 클릭을 하지 않아도 재생할지 여부 (HTML5에서만 해당)
        settings.domStorageEnabled = true;//DOM Storage API 사용 여부
        settings.setSupportMultipleWindows(true);//멀티뷰(여러개의 창)을 사용할 수 있는 여부 설정 WebChromeClient.onCreateWindow() 이벤트 발생
        settings.loadWithOverviewMode = true
        settings.allowContentAccess = true
        settings.setGeolocationEnabled(true)
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowFileAccess = false

        // loadWord loads the URL later, inside the token callback on the main thread, so the
        // bridge and clients set below are attached before any page load begins.
        loadWord()

        // Page script reaches setEnd and setFirst through the object registered here as
        // window.AskWebInterface.
        findViewById<WebView>(R.id.wordsWeb_WebView).addJavascriptInterface(
            AskWebInterface(
                findViewById(
                    R.id.wordsWeb_WebView
                ), this@WordsWebActivity
            ), "AskWebInterface"
        )
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // Remote debugging of the page is turned on only when the app is built as debuggable.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        findViewById<WebView>(R.id.wordsWeb_WebView).setWebViewClient(object : WebViewClient() {
            // This fires for every finished page load, not just the first, so startCountDown can
            // be called more than once.
            override fun onPageFinished(view: WebView, url: String) {
                // Page loading finished
                if (!showGuidFlag) {
                    findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).startCountDown()
                }
                hideLoading()
                // Each page finish schedules the shake 10 s later, replacing one still pending.
                mHandler.removeCallbacks(mRunnable)
                mHandler.postDelayed(mRunnable, 10000)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }
        })
        findViewById<WebView>(R.id.wordsWeb_WebView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
            }
        }
        // When guidance is due, the countdown is stopped and showGuidFlag is set before launching
        // it, so a page finishing in the background does not restart the timer.
        if (SharedPreferencesUtil.isShowGuidance("WordsStudy")) {
            showGuidFlag = true
            var intent = Intent(this@WordsWebActivity, GuidanceActivity::class.java)
            intent.putExtra("guidanceType", "WordsStudy")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).stopCountDown()
            startActivityForResult(intent, 9005)
        }
    }

    /**
     * getIdToken(true) forces a token refresh on every load. It requires a signed-in Firebase
     * user, since currentUser!! throws otherwise.
     */
    private fun loadWord() {
        if (CommonUtil.isCurrNetwork()) {
            val mAuth = FirebaseAuth.getInstance()
            mAuth.currentUser!!.getIdToken(true)
                    .addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
                        override fun onComplete(task: Task<GetTokenResult>) {
                            if (task.isSuccessful) {
                                idToken = task.result!!.token
                                var postData = HashMap<String, String>()
                                val url = NetworkConstants.WEB_URL(chapterId, idToken!!)
                                findViewById<WebView>(R.id.wordsWeb_WebView).loadUrl(url)
                            } else {
                                // A failed token request only shows a toast and hides loading;
                                // nothing retries the load.
                                Toast.makeText(this@WordsWebActivity, "토큰 없음", Toast.LENGTH_SHORT).show()
                                hideLoading()
                            }
                        }
                    })
        } else {
            // While offline, the popup's callback re-enters loadWord, which checks the network
            // again.
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    loadWord()
                }
            })
        }
    }

    override fun onResume() {
        // The info bar and the WebView are paused and resumed together with the activity, before
        // the superclass is called.
        findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).onResume()
        findViewById<WebView>(R.id.wordsWeb_WebView).onResume()
        super.onResume()
    }

    override fun onPause() {
        findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).onPause()
        findViewById<WebView>(R.id.wordsWeb_WebView).onPause()
        super.onPause()
    }

    override fun onBackPressed() {
        // The dialog is shown only after initView has built it and until the user has confirmed
        // leaving; otherwise the normal back behaviour runs.
        if (mBackPressDialog != null && !mBackFlag) {
            mBackPressDialog!!.show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Prev and next call the page's goPrev() and goNext() functions through javascript: URLs and
     * push the shake 10 s out. The offline retry path repeats the call but does not reset the
     * shake timer.
     */
    fun wordsWebClickHandle(view: View) {
        when (view.id) {
            R.id.wordsWebPrev_Button -> {
                if (CommonUtil.isCurrNetwork()) {
                    findViewById<WebView>(R.id.wordsWeb_WebView).loadUrl("javascript:goPrev()")
                    mHandler.removeCallbacks(mRunnable)
                    mHandler.postDelayed(mRunnable, 10000)
                } else {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            findViewById<WebView>(R.id.wordsWeb_WebView).loadUrl("javascript:goPrev()")
                        }
                    })
                }
            }
            R.id.wordsWebNext_Button -> {
                if (CommonUtil.isCurrNetwork()) {
                    findViewById<WebView>(R.id.wordsWeb_WebView).loadUrl("javascript:goNext()")
                    mHandler.removeCallbacks(mRunnable)
                    mHandler.postDelayed(mRunnable, 10000)
                } else {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            findViewById<WebView>(R.id.wordsWeb_WebView).loadUrl("javascript:goNext()")
                        }
                    })
                }


            }
        }
    }

    override fun finish() {

        // A null membership counts as "N", and the value is upper-cased first. For example, "n"
        // becomes "N" and triggers the left-time update, while "Y" skips it.
        var memberShipStatus = UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N"

        if (memberShipStatus == "N") {
            val leftTime: Int = UserSource.getMUserModel()!!.leftTime
            UserSource.updateUserLeftTime(leftTime)
        }
        // Destroying here releases the WebView and the shake on every finish path; the view must
        // not be used after this.
        mHandler.removeCallbacks(mRunnable)
        findViewById<WebView>(R.id.wordsWeb_WebView).destroy()
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 9004 comes from the bridge's setEnd. When the completion screen returns
        // RESULT_OK with "data_refresh" true, that flag is passed on to this activity's caller and
        // the activity finishes. With RESULT_OK, data must be non-null or the !! throws.
        if (requestCode == 9004) {
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.getBooleanExtra("data_refresh", false)) {
                    var intent = Intent()
                    intent.putExtra("data_refresh", true)
                    this@WordsWebActivity.setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        } else if (requestCode == 9005) {
            // Request 9005 is the guidance screen; the countdown starts whatever the result code.
            // showGuidFlag stays true, so later page loads still do not start the countdown
            // themselves.
            findViewById<AskSimpleUserInfoBar>(R.id.askUserInfoBar).startCountDown()
        }
    }
}
