/*
 * Shows a web page for either a video screen or a settings screen, picked by the "type" intent
 * extra, after first loading the user's learning data. onCreate wires the title bar and calls
 * getData, which checks the network and fetches learning data. On success it stores the remaining
 * time in userSec and calls initView, which sets up the WebView, the user info bar countdown and
 * the page load. The page's JavaScript calls back through AskVideoWebInterface to confirm leaving
 * or to close the screen. Closing returns a result to the caller with extras such as
 * membership_move, home_move or data_refresh, and for non-members first pushes the user's left
 * time to UserSource.
 */
package net.valvizo.ask.scene.video

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import kotlinx.android.synthetic.main.activity_video_web.*

import net.valvizo.ask.R
import net.valvizo.ask.common.constants.NetworkConstants
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.widget.AskCustomDialog
import net.valvizo.ask.widget.AskSimpleUserInfoBar

class VideoWebActivity : BaseActivity() {
    private var TAG = VideoWebActivity::class.java.simpleName

    /**
     * Set only when the countdown ends in initView, so it is uninitialized until then; the
     * settings back dialog uses its own local variable instead.
     */
    lateinit var mCustomDialog : AskCustomDialog

    /**
     * Copied from the learning data's user.leftTime on success; stays 0 until that request
     * succeeds.
     */
    var userSec = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_web)

        init()
    }

    fun init() {
        val titleBarInclude: View = findViewById(R.id.title_bar_Include)
        val titleBarRight = titleBarInclude.findViewById<ImageView>(R.id.titleBarRight_ImageView)
        // The right-hand title bar image acts as a back button, so it follows the per-type
        // branches of onBackPressed.
        titleBarRight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        getData()
    }

    /**
     * With no network, the popup's retry listener calls getData again, so the check repeats each
     * time the user retries.
     */
    fun getData() {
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
        // Loading is hidden only in onPageFinished, so the indicator stays up through initView
        // until the page has loaded.
        showLoading()
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                // The callback can arrive after the screen started closing; returning here avoids
                // building views on a finishing activity.
                if (isFinishing) {
                    return
                }
                // The callback argument is ignored and the model is read back from
                // LearningListSource; the !! requires the source to have stored it before calling
                // onSuccess.
                val userLearningModel = LearningListSource.getUserLearningModel()
                userSec = userLearningModel!!.user.leftTime
                initView()
            }

            override fun onFailure(error: String?) {
                if (isFinishing) return

                if ("network_error" == error) {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            getData()
                        }
                    })
                } else if ("token_error" == error) {
                    // finishAffinity closes this and the activities below it in the same affinity,
                    // and CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity instance if
                    // one is on the stack.
                    finishAffinity()
                    val intent = Intent(this@VideoWebActivity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else {
                    Toast.makeText(this@VideoWebActivity, R.string.network_server_error, Toast.LENGTH_SHORT)
                        .show()

                    // Any other error retries after the toast and a pause, so this repeats until
                    // a request succeeds or the network check fails.
                    retryAfterAPause { getData() }
                }
            }

            // Left empty because loading is hidden in onPageFinished, not when the request ends.
            override fun onHideProgress() {

            }
        })
    }

    @SuppressLint("JavascriptInterface")
    fun initView() {
        // The status bar color needs Lollipop; getColor with a Theme argument exists only from M,
        // so older versions use the one-argument overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                window.statusBarColor = resources.getColor(R.color.black)
            } else {
                window.statusBarColor = resources.getColor(R.color.black, null)
            }
        }

        val titleBarInclude = findViewById<View>(R.id.title_bar_Include)

        val title_TextView = titleBarInclude.findViewById<TextView>(R.id.title_TextView)
        // Only "video" and "setting" set a title; any other value leaves the layout's default
        // text.
        when (intent.getStringExtra("type")) {
            "video" -> {
                title_TextView.text = resources.getText(R.string.common_actionbar_customer_A)
            }
            "setting" -> {
                title_TextView.text = resources.getText(R.string.common_actionbar_customer_B)
            }
        }

        askUserInfoBar.setUserName(UserSource.getMUserModel()!!.name!!)
        askUserInfoBar.setUserMembershipInfo()
        // When the countdown reaches its end, a dialog that cannot be cancelled offers two ways
        // out, and each one finishes with RESULT_OK and a flag the caller reads.
        askUserInfoBar.setICounDownCallback(object : AskSimpleUserInfoBar.ICounDownCallback {
            override fun onEnd() {
                if (isFinishing) {
                    return
                }

                mCustomDialog = AskCustomDialog.Builder(this@VideoWebActivity)
                    .setTitle(getString(R.string.no_time_dialog_title))
                    .setContent(getString(R.string.no_time_dialog_content))
                    .setLeftButtonText(getString(R.string.go_membership))
                    .setImageResId(R.drawable.popup_gage)
                    .setRightButtonText(getString(R.string.go_home))
                    .setCancelFlag(false)
                    .setLeftButtonOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intent = Intent()
                            intent.putExtra("membership_move", true)

                            // The caller receives membership_move=true and decides where to go;
                            // this screen only closes.
                            setResult(Activity.RESULT_OK, intent)
                            mCustomDialog.dismiss()

                            finish()
                        }
                    })
                    .setRightButtonOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intent = Intent()
                            intent.putExtra("home_move", true)

                            setResult(Activity.RESULT_OK, intent)
                            mCustomDialog.dismiss()

                            finish()
                        }
                    })
                    .setIsRoundDialog(true)
                    .build()
                mCustomDialog.show()
            }
        })

        val settings: WebSettings = wordsWeb_WebView.settings
        // JavaScript is required because the page calls back through AskWebInterface, and
        // LOAD_NO_CACHE makes every load fetch from the network.
        settings.javaScriptEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.setSupportZoom(false)
        settings.blockNetworkImage = false
        settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = true
        }

        //웹뷰 내 화면 자동으로 줄이는 부분
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Lets the video start playing without a tap on the page.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        settings.allowContentAccess = true
        settings.setGeolocationEnabled(true)
        // File URLs and file access are turned off, so the page can reach only network and content
        // sources.
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccess = false

        loadWord()

        val askVideoWebInterface = AskVideoWebInterface(wordsWeb_WebView, this)
        // "AskWebInterface" is the global name the page's script uses, for example
        // AskWebInterface.setVideoEnd(true).
        wordsWeb_WebView.addJavascriptInterface(askVideoWebInterface, "AskWebInterface")

        // 웹 콘텐츠 디버깅 활성화
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        wordsWeb_WebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            }

            // The countdown starts only once the page has loaded, so loading time is not counted
            // against the user.
            override fun onPageFinished(view: WebView, url: String) {
                askUserInfoBar.startCountDown()
                hideLoading()
            }
        }

        wordsWeb_WebView.setWebChromeClient(FullscreenableChromeClient(this))
    }

    private fun loadWord() {
        if (CommonUtil.isCurrNetwork()) {
            // Stays empty when the type is neither "video" nor "setting", and that empty string is
            // what gets loaded.
            var url = ""
            when (intent.getStringExtra("type")) {
                "video" -> {
                    url = NetworkConstants.VIDEO_WEB_URL(UserSource.getMUserModel()!!.userUID)
                }
                "setting" -> {
                    url = NetworkConstants.VIDEO_SETTINGS_WEB_URL(UserSource.getMUserModel()!!.userUID)
                }
            }
            Log.e(TAG, url)

            wordsWeb_WebView.loadUrl(url)
        } else {
            // Without a network nothing is loaded, so the countdown that waits for onPageFinished
            // does not start.
            Toast.makeText(this, "토큰 없음", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        // The countdown is paused and resumed with the activity only on the video screen.
        if (intent.getStringExtra("type").equals("video")) {
            askUserInfoBar.onResume()
        }

        // WebView.onResume and onPause resume and pause the page's extra processing, such as
        // media, along with the activity.
        wordsWeb_WebView.onResume()
        super.onResume()
    }

    override fun onPause() {
        if (intent.getStringExtra("type").equals("video")) {
            askUserInfoBar.onPause()
        }

        wordsWeb_WebView.onPause()
        super.onPause()
    }

    override fun onBackPressed() {
        when (intent.getStringExtra("type")) {
            "video" -> {
                // Back on the video screen does not close the activity; it calls the page's
                // closeVideoPopup, and the page can answer through setVideoEnd.
                wordsWeb_WebView.loadUrl("javascript:closeVideoPopup()")
            }
            "setting" -> {
                // This local variable shadows the field, so the listeners below dismiss this
                // dialog and not the countdown dialog.
                var mCustomDialog : AskCustomDialog? = null

                mCustomDialog = AskCustomDialog.Builder(this)
                    .setTitle(getString(R.string.pop_title_cancel_sub))
                    .setContent(getString(R.string.pop_content_cancel_sub))
                    .setLeftButtonText(getString(R.string.cancel))
                    .setLeftButtonOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            mCustomDialog!!.dismiss()
                        }
                    })
                    .setRightButtonText(getString(R.string.web_backpress_dialog_ok))
                    .setRightButtonOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            mCustomDialog!!.dismiss()

                            // finish is posted to the main looper, so it runs after the dismiss
                            // and the current click handling have completed.
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    finish()
                                }
                            })
                        }
                    })
                    .setIsRoundDialog(true)
                    .build()
                mCustomDialog.show()
            }
        }
    }

    override fun finish() {
        // A null membership counts as "N", and the uppercasing lets "n" match too; members skip
        // the left-time update.
        if ((UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N") == "N") {
            UserSource.updateUserLeftTime(UserSource.getMUserModel()!!.leftTime)
        }

        // The WebView is destroyed before super.finish, on every path that closes the screen,
        // including the dialogs and the web interface.
        wordsWeb_WebView.destroy()

        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For 9004, only RESULT_OK with data_refresh=true passes data_refresh on to this screen's
        // caller and closes; the !! requires a non-null data intent whenever the result is OK.
        if (requestCode == 9004) {
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.getBooleanExtra("data_refresh", false)) {
                    val intent: Intent = Intent()
                    intent.putExtra("data_refresh", true)

                    //Activity 결과값 전달하는 방법
                    setResult(Activity.RESULT_OK, intent)

                    //Activity 종료하면서 값 전달하기
                    finish()
                }
            }

        } else if (requestCode == 9005) {
            // For 9005 the countdown restarts whatever the result code.
            askUserInfoBar.startCountDown()
        }
    }

    class AskVideoWebInterface(webView: WebView, activity: BaseActivity) {
        private val webView: WebView
        val activity: BaseActivity

        init {
            this.webView = webView
            this.activity = activity
        }

        /**
         * A false flag does nothing; true asks the user to confirm before the activity closes.
         */
        @JavascriptInterface
        fun setVideoEnd(flag: Boolean) {
            // The dialog is built and shown on the main looper, as setSettingEnd does, because this
            // call arrives off the UI thread.
            if (flag) Handler(Looper.getMainLooper()).post {
                // Declared before the builder so the click listeners can reach the dialog once
                // build has assigned it.
                var mCustomDialog : AskCustomDialog? = null

                mCustomDialog = AskCustomDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.pop_title_video))
                    .setContent(activity.getString(R.string.pop_content_video))
                    .setLeftButtonText(activity.getString(R.string.cancel))
                    .setLeftButtonOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            mCustomDialog!!.dismiss()
                        }
                    })
                    .setRightButtonText(activity.getString(R.string.web_backpress_dialog_ok))
                    .setRightButtonOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            mCustomDialog!!.dismiss()

                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    activity.finish()
                                }
                            })
                        }
                    })
                    .setIsRoundDialog(true)
                    .build()
                mCustomDialog!!.show()
            }
        }

        /**
         * Called by the settings page once it has saved; it shows a success toast and closes
         * without asking for confirmation.
         */
        @JavascriptInterface
        fun setSettingEnd() {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    Toast.makeText(activity, R.string.setting_toast_edit_success, Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            })
        }
    }
}
