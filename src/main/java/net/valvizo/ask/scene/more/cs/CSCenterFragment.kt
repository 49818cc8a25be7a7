/*
 * Shows the customer-support menu: it inflates the layout, sets this fragment as the click
 * listener of each menu row, and fills in the app version and a build-date label. Taps are
 * dispatched in onClick by view id. Most rows open CSWebActivity with a localized title and a
 * board or policy URL built from the upper-cased country code, while the license row opens
 * OpenSourceLicenseActivity. The back row instead calls the actionListener inherited from
 * BaseTabFragment. Setup runs from onViewCreated because every lookup needs the fragment's view to
 * exist.
 */
package net.valvizo.ask.scene.more.cs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.scene.base.BaseTabFragment

class CSCenterFragment : BaseTabFragment(), View.OnClickListener {

    /**
     * The layout is inflated without attaching it to container (false), because the fragment
     * framework attaches the returned view itself; listeners are set later, in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_cs_center, container, false)

        return view
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    private fun init() {
        initView()
    }

    /**
     * view!! is non-null here only because this runs from onViewCreated; calling it before
     * onCreateView returns or after the view is destroyed would throw.
     */
    private fun initView() {
        (view!!.findViewById<LinearLayout>(R.id.titleBarLeft_Layout) as LinearLayout).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The back row does not close anything itself; it hands the action to the
                // inherited actionListener.
                actionListener.onBackMoved()
            }
        })

        (view!!.findViewById<LinearLayout>(R.id.notice_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.event_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.faq_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.chat_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.terms_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.policy_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.managePolicy_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.locationTerms_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.companyInfo_Layout) as LinearLayout).setOnClickListener(this)
        (view!!.findViewById<LinearLayout>(R.id.openSourceLicense_Layout) as LinearLayout).setOnClickListener(this)


        // The version text is re-read from CommonUtil.getVersionName each time the view is
        // created.
        val version_TextView = view!!.findViewById<TextView>(R.id.currentVersion_TextView)
        version_TextView.text = CommonUtil.getVersionName()

        // The build-date label is built from a fixed epoch-millisecond literal rather than the
        // current time, so it changes only when this constant is edited.
        val date = Date(1568081903587L)
        // Locale.ENGLISH keeps the month abbreviation in English whatever the device language; the
        // day has no leading zero, hours are 24-hour, and the time is rendered in the device time
        // zone.
        val dateFormat = SimpleDateFormat("d/MMM/yyyy/HH:mm", Locale.ENGLISH)
        val buildDate_TextView = view!!.findViewById<TextView>(R.id.buildDate_TextView)
        buildDate_TextView.text = "(" + dateFormat.format(date) + ")"
    }

    /**
     * Every row except the back row shares this listener, and the clicked view's id picks the
     * branch.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.notice_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_notice))
                // The country code is upper-cased before insertion, so a code of kr appears as KR
                // in the URL.
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                // %1\$s is a positional placeholder, and the backslash stops Kotlin from reading
                // $s as a string template; on board pages the country code is the last path
                // segment.
                var url: String = String.format("https://cs-web.example/board/notice/%1\$s", countryCode)
                intent.putExtra("url", url)
                // With CLEAR_TOP plus SINGLE_TOP, if a CSWebActivity is already in the task, the
                // activities above it are removed and that instance receives the new intent
                // instead of a second copy being stacked.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            // This row and the FAQ row follow the notice pattern exactly, differing only in the
            // title string and the board path segment.
            R.id.event_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_event))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/events/%1\$s", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            R.id.faq_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_faq))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/faq/%1\$s", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            // Policy pages put the country code before a page name (terms here; privacy,
            // operation, gps and corp in the rows below) instead of at the end of the path.
            R.id.terms_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_terms))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/policy/%1\$s/terms", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            R.id.policy_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_policy))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/policy/%1\$s/privacy", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            R.id.managePolicy_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_manage_info))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/policy/%1\$s/operation", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            R.id.locationTerms_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_location_info))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/policy/%1\$s/gps", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            R.id.companyInfo_Layout -> {
                val intent = Intent(context, CSWebActivity::class.java)
                intent.putExtra("title", getString(R.string.cs_company_info))
                val countryCode: String = CommonUtil.getCountryCode().toUpperCase()
                var url: String = String.format("https://cs-web.example/board/policy/%1\$s/corp", countryCode)
                intent.putExtra("url", url)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }

            // The license row passes no title or url extras, unlike the web rows, and opens its
            // own activity with the same stack flags.
            R.id.openSourceLicense_Layout -> {
                val intent = Intent(context, OpenSourceLicenseActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
    }
}
