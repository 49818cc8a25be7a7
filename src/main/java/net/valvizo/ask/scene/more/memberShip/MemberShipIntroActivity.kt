/*
 * Shows a membership page in a WebView, loaded only for a signed-in Firebase user. After
 * setContentView, init shows the loading indicator and initView configures the title bar, status
 * bar and WebView settings. It then starts loadUserWeb when a user is signed in. loadUserWeb
 * checks connectivity, fetches a fresh ID token asynchronously and loads a page whose path carries
 * the upper-cased country code and whose query carries the token. The indicator is hidden when a
 * page finishes or when the token fetch fails.
 */
package net.valvizo.ask.scene.more.memberShip

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.scene.base.BaseInfoActivity
import net.valvizo.ask.scene.base.NetworkErrorListener

class MemberShipIntroActivity : BaseInfoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_member_ship_intro)

        init()
    }

    private fun init() {
        showLoading()

        initView()
    }

    private fun initView() {

        findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener {
            // Goes through the activity's back handling rather than calling finish directly.
            onBackPressed()
        }
        // statusBarColor needs API 21; from M the getColor overload taking a theme is used, with
        // null for no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.statusBarColor = resources.getColor(R.color.navyColor)
            } else {
                window.statusBarColor = resources.getColor(R.color.navyColor, null)
            }
        }

        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.javaScriptEnabled = true    // 자바스크립트 사용여부
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.cacheMode = WebSettings.LOAD_NO_CACHE;     // 브라우저 캐시 허용여부

        val path = cacheDir

        // 줌 사용여부
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.setSupportZoom(false)

        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.blockNetworkImage = false     // 네트워크 이미지 표시여부
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.loadsImagesAutomatically = true

        // setSafeBrowsingEnabled only exists from Android O (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.memberShipIntro_WebView).settings.setSafeBrowsingEnabled(true)
        }

        // 웹뷰 전체 화면으로 표시
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.loadWithOverviewMode = true

        // Script may open windows without a user action, and media may play without a tap.
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.mediaPlaybackRequiresUserGesture = false
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.setSupportMultipleWindows(true)

        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.allowContentAccess = true
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.setGeolocationEnabled(true)
        // File URLs may not reach other files or origins, while plain file access stays enabled.
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.memberShipIntro_WebView).settings.allowFileAccess = true


        var auth =FirebaseAuth.getInstance()
        // With no signed-in user no page request is started here.
        if (auth.currentUser != null){
                loadUserWeb()
        }

        // hideLoading runs each time a page finishes, which ends the indicator shown in init.
        findViewById<WebView>(R.id.memberShipIntro_WebView).setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView , url: String) {
                hideLoading()
            }

            override fun onPageStarted(view: WebView , url: String, favicon: Bitmap?) {

            }

        })


        findViewById<WebView>(R.id.memberShipIntro_WebView).setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView , progress: Int) {


            }
        })


    }


    /**
     * On a failed network check, the popup's callback re-enters this method, so each retry checks
     * connectivity and fetches a new token.
     */
    private fun loadUserWeb() {
        if (CommonUtil.isCurrNetwork()) {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser

            if (user != null) {

                // true forces a fresh ID token rather than a cached one; the listener runs once
                // the fetch completes.
                user.getIdToken(true)
                    .addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
                        override fun onComplete(task: Task<GetTokenResult>) {
                            if (task.isSuccessful) {
                                val idToken: String? = task.result!!.token
                                // getCountryCode must be non-null here or the !! throws inside the
                                // listener; a code of "kr" becomes the path segment "KR", and the
                                // token follows as the token query parameter.
                                var url = "https://app-pages.example/board/policy/${CommonUtil.getCountryCode()!!.toUpperCase()}/membership" + "?token=" + idToken
                                findViewById<WebView>(R.id.memberShipIntro_WebView).loadUrl(url)
                            } else {
                                // No page load follows a failed token fetch, so the indicator is
                                // hidden here.
                                Toast.makeText(this@MemberShipIntroActivity, "토큰 없음", Toast.LENGTH_SHORT).show()
                                hideLoading()
                            }
                        }
                    })

            }
        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    loadUserWeb()
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
