/*
 * Runs the app's launch sequence: it starts an alarm, clears notifications, stores country codes,
 * saves the push token and builds a permission dialog. After a one second delay it checks network
 * access, server time and the app version. A current version leads on to the location permission
 * step, through the explanatory dialog on first run or straight to the system request, and
 * nextActivity then routes to the tutorial, user info registration, main or login screen. Network
 * and lookup failures loop back into getVersionInfo or nextActivity through retry popups, toasts
 * and delayed retries, so these methods may run more than once.
 */
package net.valvizo.ask.scene.splash

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import java.text.SimpleDateFormat
import java.util.Date

import net.valvizo.ask.R
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.AlarmUtil
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.ResponseModel
import net.valvizo.ask.data.model.VersionModel
import net.valvizo.ask.data.source.INetworkCallback
import net.valvizo.ask.data.source.NetworkSource
import net.valvizo.ask.data.source.UserLoginStatusInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.VersionSource
import net.valvizo.ask.data.source.VersionSourceInterface
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.account.RegisterUserInfoActivity
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.scene.tutorial.TutorialActivity
import net.valvizo.ask.widget.AskCustomDialog

class SplashActivity : BaseActivity() {

    /**
     * splash 지연 시간 1초
     */
    private val DEFAULT_SPLASH_DELAY_TIMEMILLIS: Long = 1000

    /**
     * 권한 요청 처리 코드
     */
    private val REQUEST_CODE_CHECK_PERMISSIONS: Int = 1001

    /**
     * 체크할 권한 리스트
     */
    private val permissions = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Kept across failures, so repeated version lookup errors show this same toast again rather
     * than a new one each time.
     */
    var toast: Toast? = null

    /*=======================================================================*/
    /* region Lifecycle                                                      */
    /*=======================================================================*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_page)

        init()
    }

    /*=======================================================================*/
    /* region Override                                                       */
    /*=======================================================================*/
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Reached after checkPermissions asked the system for the missing location permissions;
        // other request codes are ignored.
        when (requestCode) {
            REQUEST_CODE_CHECK_PERMISSIONS -> {
                // An empty result, as when the request is interrupted, leaves the splash where it
                // is and navigates nowhere.
                if (grantResults.isNotEmpty()) {
                    // Becomes true when either location permission in the result was denied; both
                    // outcomes below go on to nextActivity, so a denial does not stop the launch.
                    var ret = false
                    for (index in permissions.indices) {
                        when {
                            permissions[index] == this.permissions[0] -> {
                                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) ret = true
                            }
                            permissions[index] == this.permissions[1] -> {
                                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) ret = true
                            }
                        }
                    }

                    if (ret) {
                        nextActivity()
                    } else {
                        nextActivity()
                    }
                }
            }
        }
    }

    /*=======================================================================*/
    /* region Init Method                                                    */
    /*=======================================================================*/
    private fun init() {
        // Everything here runs synchronously from onCreate, so the permission dialog built at the
        // end already exists when the delayed getVersionInfo call from initView later needs it.
        val context: Context = this

        /*alarm start*/
        AlarmUtil.startAlarm(context)

        /*view init*/
        initView()

        /*알림 초기화*/
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification this app has posted, so none stay in the shade once the app
        // opens.
        manager.cancelAll()

        /*코드 설정*/
        val mStrCountryCode = CommonUtil.getCountryCode()
        val mStrLanguageCode = CommonUtil.getLanguageCode()
        // The country string and its numeric zip code are stored on the application instance for
        // other screens to read.
        GlobalApplication.instance.mStrCountry = mStrCountryCode
        GlobalApplication.instance.mIntCountry = CommonUtil.getCountryZipCode(mStrCountryCode)

        /*퍼미션 다이얼로그*/
        @SuppressLint("InflateParams")
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null)
        // Only this button records that the explanation was confirmed; on later runs
        // getVersionInfo skips the dialog and goes straight to checkPermissions.
        view.findViewById<Button>(R.id.permissionDialog_Button).setOnClickListener {
            showDialog = false
            permissionCheckDialog!!.dismiss()

            SharedPreferencesUtil.setPermissionDialogConfirm(true)
        }

        // The transparent window background lets the inflated layout draw its own shape.
        permissionCheckDialog = Dialog(context)
        permissionCheckDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        permissionCheckDialog!!.setContentView(view)

        // Runs however the dialog is closed, including by the back key, so permissions are checked
        // even when the confirmation flag was not saved; if both are already granted it moves on,
        // otherwise the system request follows and onRequestPermissionsResult takes over.
        permissionCheckDialog!!.setOnDismissListener {
            if (checkPermissions()) {
                nextActivity()
            }
        }
    }

    /**
     * Starts two independent requests: the server time lookup, whose failures are ignored, and the
     * version check, which alone decides what happens next. With no connection a popup lets the
     * user quit or retry.
     */
    fun getVersionInfo() {
        if (CommonUtil.isCurrNetwork()) {
            /*get server time*/
            NetworkSource.requestGetServerTime(object : INetworkCallback {
                override fun onSuccess(responseModel: ResponseModel) {
                    // The response body is read as decimal epoch milliseconds.
                    GlobalApplication.instance.mServerTime = Date(java.lang.Long.parseLong("${responseModel.resultBody}"))
                    val mDeviceDateTime = Date()

                    /*format*/
                    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    // Offset of server clock minus device clock: a server value of 1,000,500
                    // against a device value of 1,000,000 stores 500, meaning the server is half a
                    // second ahead.
                    GlobalApplication.instance.mServerTimeDiff = GlobalApplication.instance.mServerTime!!.time - mDeviceDateTime.time
                }

                override fun onFailure() {
                }

                override fun onNetworkConnectFailed() {
                }

                override fun onServerError(responseModel: ResponseModel) {
                }

                override fun onUnAuthorization() {
                }
            })

            /*check version*/
            VersionSource.getVersionInfo(object : VersionSourceInterface {
                override fun onFailure(error: String?) {
                    if (this@SplashActivity == null || this@SplashActivity.isFinishing) {
                        return
                    }

                    // "network_error" shows a retry popup; any other error shows the toast and
                    // retries after a pause.
                    if ("network_error" == error) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                getVersionInfo()
                            }
                        })
                    } else {
                        // Created once on the first failure and then reshown on each later one.
                        if (this@SplashActivity.toast == null) {
                            this@SplashActivity.toast = Toast.makeText(this@SplashActivity, R.string.dialog_common_106_content, Toast.LENGTH_SHORT)
                        }
                        this@SplashActivity.toast!!.show()

                        // Keeps retrying the version lookup until it succeeds or the activity
                        // finishes.
                        retryAfterAPause { getVersionInfo() }
                    }
                }

                override fun onSuccess(versionModel: VersionModel?) {
                    if (this@SplashActivity == null || this@SplashActivity.isFinishing) {
                        return
                    }

                    // A missing version model is treated the same as an installed version code
                    // lower than the server's, so either case blocks the launch behind the update
                    // dialog.
                    if (versionModel == null || CommonUtil.getVersionCode() < versionModel.versionCode) {
                        var updateDialog: AskCustomDialog? = null
                        updateDialog = AskCustomDialog.Builder(this@SplashActivity)
                                .setTitle(getString(R.string.app_update_title))
                                .setContent(getString(R.string.app_update_description))
                                .setLeftButtonText(getString(R.string.app_update))
                                .setLeftButtonOnClickListener(View.OnClickListener {
                                    val packageName = packageName
                                    CommonUtil.goPlayStore(this@SplashActivity, packageName)
                                    updateDialog!!.dismiss()
                                    // The splash closes after sending the user to the store page,
                                    // so an outdated build never reaches the later screens from
                                    // here.
                                    finish()
                                })
                                .setIsRoundDialog(true)
                                .build()
                        updateDialog!!.show()
                    } else {
                        // Once the explanation was confirmed in an earlier run, the saved flag
                        // skips the dialog; checkPermissions returning false means the system
                        // request is now pending and onRequestPermissionsResult will continue.
                        if (SharedPreferencesUtil.isPermissionDialogConfirm()) {
                            if (checkPermissions()) {
                                nextActivity()
                            }
                        } else {
                            showPermissionDialog()
                        }
                    }
                }
            })
        } else {
            // Offline at the time of the check: cancel closes the splash, confirm runs the whole
            // check again.
            var dialog: AskCustomDialog? = null
            dialog = AskCustomDialog.Builder(this)
                    .setTitle(getString(R.string.network_fail))
                    .setContent(getString(R.string.network_fail_description))
                    .setLeftButtonText(getString(R.string.cancel))
                    .setRightButtonText(getString(R.string.confirm))
                    .setLeftButtonOnClickListener(View.OnClickListener {
                        finish()
                    })
                    .setRightButtonOnClickListener(View.OnClickListener {
                        // The new check starts before this dialog closes; if still offline it
                        // opens a fresh dialog of the same kind.
                        getVersionInfo()
                        dialog!!.dismiss()
                    })
                    .setIsRoundDialog(true)
                    .build()
            dialog!!.show()
        }
    }

    private fun initView() {
        try {
            Glide.with(this)
                    .asGif()
                    .load(R.drawable.animation_splash_star)
                    .into(findViewById<View>(R.id.star_ImageView) as ImageView)
        } catch (e: Exception) {
        }

        /*지연시간 처리*/
        Handler().postDelayed({
            // The one second delay keeps the splash animation on screen before the version check
            // starts.
            getVersionInfo()
        }, DEFAULT_SPLASH_DELAY_TIMEMILLIS)

        /*push token*/
        val instanceId = FirebaseInstanceId.getInstance()
        // Runs asynchronously and apart from navigation; a failed task or empty token leaves the
        // stored token unchanged.
        instanceId.getInstanceId().addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful) {
                val result = task.result

                val mStrToken = result?.token
                if (!TextUtils.isEmpty(mStrToken)) {
                    SharedPreferencesUtil.setPushToken(mStrToken!!)
                }
            }
        })
    }

    /*=======================================================================*/
    /* region Action Method(Moveing 및 Contoller 연동)                       */
    /*=======================================================================*/
    internal fun nextActivity() {
        if (this == null || this.isFinishing) {
            return
        }

        /*튜토리얼 노출 여부*/
        if (SharedPreferencesUtil.isShowTutorial()) {
            val intent = Intent(this, TutorialActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        } else {
            /*로그인 여부 파악*/
            UserSource.getLoginStatus(object : UserLoginStatusInterface {
                override fun onUserInfoRegister() {
                    val intent = Intent(this@SplashActivity, RegisterUserInfoActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }

                // On failure the popup offers the lookup again, or closing the splash.
                override fun onFailure(error: String?) {
                    if (!this@SplashActivity.isFinishing) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                nextActivity()
                            }
                        })
                    }
                }

                override fun onLogin() {
                    /*로그인 로그*/
                    UserSource.setAccessLog(1, latitude, longitude)

                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }

                override fun onLogOut() {
                    val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    finish()
                }
            })
        }
    }

    /**
     * Needs init to have built permissionCheckDialog first; closing it triggers the dismiss
     * listener set there.
     */
    fun showPermissionDialog() {
        showDialog = true
        permissionCheckDialog!!.show()
    }

    /**
     * True while the permission dialog is open through showPermissionDialog, reset by its confirm
     * button.
     */
    var showDialog: Boolean = false

    /*=======================================================================*/
    /* region Utilities                                                      */
    /*=======================================================================*/
    var permissionCheckDialog: Dialog? = null
        private set

    /**
     * Returns true only when both location permissions are already granted. Otherwise it requests
     * just the missing ones, for example only fine location when coarse is granted, and returns
     * false, leaving the next step to onRequestPermissionsResult.
     */
    internal fun checkPermissions(): Boolean {
        val permissionList = ArrayList<String>()
        for (permission in permissions) {
            // 이미 가지고 있는 권한이 있는지 체크
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // 권한이 없으면 요청할 권한을 넣어줌
                permissionList.add(permission)
            }
        }

        if (permissionList.isNotEmpty()) {
            // 권한이 없으면 권한 승인 창을 띄움
            ActivityCompat.requestPermissions(this, permissionList.toTypedArray(), REQUEST_CODE_CHECK_PERMISSIONS)
            // Callers treat false as waiting for the system answer, not as refusal, and do not
            // navigate themselves.
            return false
        }
        return true
    }
}
