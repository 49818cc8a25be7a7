package net.valvizo.ask.scene.more.cs

import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import net.valvizo.ask.R
import net.valvizo.ask.scene.base.BaseInfoActivity

class OpenSourceLicenseActivity : BaseInfoActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131492907)
        init()
    }

    private fun init() {
        initView()
    }

    private fun initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.statusBarColor = resources.getColor(2131099921)
            } else {
                window.statusBarColor = resources.getColor(2131099921, null)
            }
        }

        findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener {
            finish()
        }

        var openSource = getString(2131624213) + getString(2131624214)

        findViewById<TextView>(R.id.openSourceLicense_TextView).setText(openSource)

    }
}
