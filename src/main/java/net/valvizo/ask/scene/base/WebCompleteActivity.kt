/*
 * A screen shown after a web step. Its one button finishes the screen, and back does the same.
 * Both paths clear the cached user learning model and return RESULT_OK with a refresh flag, so the
 * calling screen can reload its data.
 */
package net.valvizo.ask.scene.base

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button

import net.valvizo.ask.R
import net.valvizo.ask.data.source.LearningListSource

class WebCompleteActivity : BaseLoginActivity() {

    private var TAG = "WebCompleteActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_complete)
        init()
    }

    fun init() {
        initView()
    }

    fun initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.statusBarColor = resources.getColor(R.color.navyColor)
            } else {
                window.statusBarColor = resources.getColor(R.color.navyColor, null)
            }
        }
        // The button is set enabled one second after the view is set up.
        findViewById<Button>(R.id.webComplete_Button).postDelayed(Runnable {
            findViewById<Button>(R.id.webComplete_Button).isEnabled = true
        }, 1000)
    }

    fun webCompleteBtnHandle(view: View) {
        finishWeb()
    }

    /**
     * Back takes the same exit as the button, so the caller always gets the refresh result.
     */
    override fun onBackPressed() {
        finishWeb()
    }

    fun finishWeb() {
        // Passing null clears the stored learning model before the caller refreshes.
        LearningListSource.setUserLearningModel(null)
        val intent = Intent()
        // The caller reads "data_refresh" from the result intent to decide whether to reload.
        intent.putExtra("data_refresh", true)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
