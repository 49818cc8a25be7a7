/*
 * Open base activity that adds shared screen behaviour. It slides screens in and out, refreshes
 * the last known location on each resume, and hides the soft keyboard when a touch is released
 * while an EditText has focus. It also offers a network retry dialog and a delayed retry helper.
 * The loading dialog is built lazily by showLoading and shown only while isShowLoading returns
 * false. hideLoading discards the dialog, so the next show builds a fresh one.
 */
package net.valvizo.ask.scene.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

import net.valvizo.ask.R
import net.valvizo.ask.common.constants.NetworkConstants
import net.valvizo.ask.widget.AskCustomDialog

@Suppress("DEPRECATED_IDENTITY_EQUALS")
open class BaseActivity : AppCompatActivity() {
    private var loadingDialog: Dialog? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * latitude and longitude stay null until a lookup succeeds with a non-null fix.
     */
    var latitude: Double? = null
    var longitude: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The new screen slides in from the right while the one beneath stays put.
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    @SuppressLint("MissingPermission")
    private fun obtieneLocalizacion() {
        // If both location permissions are denied, nothing happens and the previous coordinates
        // are kept.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
        } else {
            // lastLocation can deliver null; the safe calls then set both coordinates back to
            // null.
            fusedLocationClient.lastLocation
                    .addOnSuccessListener { location ->
                        latitude = location?.latitude
                        longitude = location?.longitude
                    }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the coordinates follow the device between screens.
        obtieneLocalizacion()
    }

    override fun onPause() {
        super.onPause()
        // The exit slide plays only when the activity is actually closing, not when another screen
        // covers it.
        if(isFinishing) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right)
        }
    }


    /** Runs retry once the pause after a failed request has passed, unless this screen is finishing by then. */
    fun retryAfterAPause(retry: () -> Unit) {
        // Handler() binds to the calling thread's looper. The isFinishing check drops the retry if
        // the screen is closing once the delay ends.
        Handler().postDelayed({ if (!isFinishing) retry() }, NetworkConstants.RETRY_DELAY_MILLIS)
    }

    //네트워크 재시도 팝업창
    fun showNetworkPopup(networkErrorListener: NetworkErrorListener) {
        // The variable is declared before it is built so the right-button listener can dismiss it.
        var dialog: AskCustomDialog? = null
        dialog = AskCustomDialog.Builder(this)
                .setTitle(getString(R.string.network_fail))
                .setContent(getString(R.string.network_fail_description))
                .setLeftButtonText(getString(R.string.cancel))
                .setRightButtonText(getString(R.string.confirm))
                .setLeftButtonOnClickListener(View.OnClickListener {
                    // Cancel closes the whole screen rather than just the dialog.
                    finish()
                })
                .setRightButtonOnClickListener(View.OnClickListener {
                    networkErrorListener.onNetworkConnectFailed()
                    dialog!!.dismiss()
                })
                .setIsRoundDialog(true)
                .build()
        dialog.show()
    }

    /**
     *  키보드 처리
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only the release of a touch is examined. The event is always passed on to super
        // afterwards.
        if (ev!!.action == MotionEvent.ACTION_UP) {
            val v = currentFocus

            if (v != null && v is EditText) {
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // This hides the keyboard on any release while an EditText holds focus, including
                // a tap inside that same field.
                inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * 로딩창이 보이고 있는지?
     */
    protected fun isShowLoading(): Boolean {
        // Returns false when no dialog has been built yet.
        return loadingDialog?.isShowing ?: false
    }

    /**
     * 로딩 창 Show
     */
    protected fun showLoading() {
        // No dialog is shown on a finishing activity.
        if(this != null && !isFinishing) {
            // The dialog is built once and then reused until hideLoading clears it.
            if(loadingDialog === null) {
                val infalInflater = LayoutInflater.from(this)
                val view = infalInflater.inflate(R.layout.layout_loading, null)
                var loadingImageView = view.findViewById<ImageView>(R.id.loading_ImageView)
                Glide.with(applicationContext).asGif().load(R.drawable.loader).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE)).into(loadingImageView)

                loadingDialog = Dialog(this, R.style.LoadingDialog).apply {
                    // Touches and cancel events cannot close it; the key listener below handles
                    // the back key instead.
                    this.setCancelable(false)
                    window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    setContentView(view)
                    setOnKeyListener(object : DialogInterface.OnKeyListener {
                        override fun onKey(di: DialogInterface?, i: Int, event: KeyEvent?): Boolean {
                            if(i == KeyEvent.KEYCODE_BACK) {
                                if (event!!.action == KeyEvent.ACTION_UP) {
                                    onBackPressed()
                                }
                            }
                            // Returning true consumes every key. Back is turned into onBackPressed
                            // on key release, so a single press triggers it once.
                            return true
                        }
                    })
                }
            }

            if(!isShowLoading()) {
                loadingDialog!!.show()
            }
        }
    }

    /**
     * 로딩 창 Hide
     */
    fun hideLoading() {
        // Dismissing and clearing the field means the next showLoading call inflates a new dialog.
        if(loadingDialog !== null) {
            loadingDialog!!.hide()
            loadingDialog!!.dismiss()
            loadingDialog = null
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any loading dialog still held when the activity is destroyed.
        loadingDialog?.dismiss()
    }
}
