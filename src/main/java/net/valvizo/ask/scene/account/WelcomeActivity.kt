/*
 * Welcome screen shown after registration: it colors the status bar, fades in the text and button,
 * and the button replaces the whole task with MainActivity.
 */
package net.valvizo.ask.scene.account

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import net.valvizo.ask.R
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.main.MainActivity

class WelcomeActivity : BaseActivity() {
    private var TAG = WelcomeActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        init()
    }

    private fun init(){
        initView()
    }

    private fun initView(){
        // The status bar color is set only on Lollipop and later; before M, getColor is called
        // without a theme argument.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                window.statusBarColor = resources.getColor(R.color.navyColor)
            }
            else{
                window.statusBarColor = resources.getColor(R.color.navyColor, null)
            }
        }

        val TV = findViewById<TextView>(R.id.welcome_TextView)
        val BTN = findViewById<Button>(R.id.welcome_Button)

        // Each view gets its own Animation instance, so the two fades run independently.
        val TV_anim = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        val BTN_am = AnimationUtils.loadAnimation(this, R.anim.fade_in)

        TV.startAnimation(TV_anim)
        BTN.startAnimation(BTN_am)
    }

    fun welcomeBtnHandle(view: View) {
        // finishAffinity closes this activity and those below it in the task, so pressing back
        // from MainActivity does not return to the registration screens.
        finishAffinity()
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }
}
