/*
 * Displays the app's open-source license text in one TextView under a title bar whose left button
 * closes the screen, with no loading state or network use.
 */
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
        setContentView(R.layout.activity_open_source_license)
        init()
    }

    private fun init() {
        initView()
    }

    private fun initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                window.statusBarColor = resources.getColor(R.color.navyColor)
            } else {
                window.statusBarColor = resources.getColor(R.color.navyColor, null)
            }
        }

        findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener {
            finish()
        }

        // The two string resources are joined with no separator, so any spacing between them has
        // to be inside the resources themselves.
        var openSource = getString(R.string.open_source_license_1) + getString(R.string.open_source_license_2)

        findViewById<TextView>(R.id.openSourceLicense_TextView).setText(openSource)

    }
}
