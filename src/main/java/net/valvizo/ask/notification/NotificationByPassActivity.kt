package net.valvizo.ask.notification

import android.content.Intent
import android.os.Bundle
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.splash.SplashActivity

/**
 * Target of the study-alarm notification: takes the user into the app through its start screen.
 */
class NotificationByPassActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        finish()
    }
}
