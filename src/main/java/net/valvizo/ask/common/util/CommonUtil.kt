/*
 * Static helpers for the application: network type checks, HTML parsing, lookups of country,
 * locale and package version, input validation, a seconds-to-clock formatter and a Play Store
 * launcher. Most of them read resources or system services through GlobalApplication.instance, so
 * they must only be called after that instance exists. Failures are caught and turned into
 * fallback values ("", -1, 82, false) or a log line rather than thrown, except that getPackageInfo
 * throws to its callers.
 */
package net.valvizo.ask.common.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.widget.EditText
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import net.valvizo.ask.R
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.logger.Logger

object CommonUtil {

    @JvmStatic
    fun isCurrMobileNetwork(): Boolean {
        return isNetworkConnected(ConnectivityManager.TYPE_MOBILE)
    }

    @JvmStatic
    fun isCurrWifiNetwork(): Boolean {
        return isNetworkConnected(ConnectivityManager.TYPE_WIFI)
    }

    @JvmStatic
    fun isCurrWimaxNetwork(): Boolean {
        return isNetworkConnected(ConnectivityManager.TYPE_WIMAX)
    }

    /**
     * Only the currently active network is checked, so this is false when nothing is active or
     * when the active network has a different type, even if another network is up.
     */
    private fun isNetworkConnected(type: Int): Boolean {
        val cm = GlobalApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo

        return networkInfo != null && networkInfo.type == type
    }

    @JvmStatic
    fun isCurrNetwork(): Boolean {
        // True only when the active network is mobile, Wi-Fi or WiMAX; each check queries
        // ConnectivityManager again.
        return isCurrMobileNetwork() || isCurrWifiNetwork() || isCurrWimaxNetwork()
    }

    @JvmStatic
    fun isRunningApplication(context: Context, className: String): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val reTaskList = am.getRunningTasks(100)
        val iter = reTaskList.iterator()

        while (iter.hasNext()) {
            val cn = iter.next().baseActivity

            if (cn.packageName == context.packageName) {
                if (cn.className != className) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun fromHtml(source: String): Spanned {
        val result: Spanned
        // The flag-taking overload exists only from Nougat; FROM_HTML_MODE_LEGACY keeps the same
        // parsing as the older one-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            result = Html.fromHtml(source)
        }
        return result
    }

    @JvmStatic
    fun getCountryZipCode(strCountry: String): Int {
        var CountryZipCode = ""
        val rl = GlobalApplication.instance.resources.getStringArray(R.array.CountryCodes)

        // Each entry is "<zip code>,<country code>"
        for(g in rl) {
            // Example: an entry "7,RU" splits into ["7", "RU"], and the second part is compared
            // with the trimmed, upper-cased argument.
            val str = g.split(",".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()

            if (str[1].trim { it <= ' ' } == strCountry.toUpperCase().trim { it <= ' ' }) {
                CountryZipCode = str[0]
                break
            }
        }
        // Falls back to 82 when no entry matches; a matched code that is not numeric makes
        // parseInt throw.
        return Integer.parseInt(if (CountryZipCode.length == 0) "82" else CountryZipCode)
    }

    @JvmStatic
    fun goPlayStore(activity: Activity?, packageName: String) {
        // A null or finishing activity is ignored, and a failed launch, such as when nothing
        // handles the market URI, is only logged.
        if (activity != null && !activity.isFinishing) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(Intent.CATEGORY_DEFAULT)

                intent.data = Uri.parse("market://details?id=" + packageName)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                activity.startActivity(intent)
            } catch (e: Exception) {
                Logger.e("", e)
            }

        }
    }

    @JvmStatic
    fun getVersionName(): String {
        // Returns an empty string when the package lookup fails.
        try {
            return getPackageInfo().versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return ""
    }

    @JvmStatic
    fun getVersionCode(): Int {
        try {
            // Returns -1 when the package lookup fails.
            return getPackageInfo().versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return -1
    }

    @JvmStatic
    fun getLanguageCode(): String {
        val systemLocale = GlobalApplication.instance.resources.configuration.locale

        return systemLocale.language
    }

    @JvmStatic
    fun getCountryCode(): String {
        val systemLocale = GlobalApplication.instance.resources.configuration.locale!!
        val countryCode = systemLocale.country

        Logger.e("systemLocale " + systemLocale)
        Logger.e("countryCode " + systemLocale.country)

        // Maps the system locale's country to one of a small set of supported codes; RU also
        // covers BY, KZ, KG and UA, and every other country gives EN.
        if ("VN".equals(countryCode.toUpperCase())) {
            // For VietNam

            return "VN"
        }

        if ("KR".equals(countryCode.toUpperCase())) {
            // For South Korea

            return "KR"
        }

        if ("ID".equals(countryCode.toUpperCase())) {
            // For Indonesia

            return "ID"
        }

        if ("KH".equals(countryCode.toUpperCase())) {
            // For Cambodia (Campuchea)

            return "KH"
        }

        if ("LA".equals(countryCode.toUpperCase())) {
            // For Laos

            return "LA"
        }

        if ("RU".equals(countryCode.toUpperCase())
                || "BY".equals(countryCode.toUpperCase())
                || "KZ".equals(countryCode.toUpperCase())
                || "KG".equals(countryCode.toUpperCase())
                || "UA".equals(countryCode.toUpperCase())) {
            // For Russian, Belarusian, Kazakhs, Kyrgyzs, Ukrainian

            return "RU"
        }

        // English Default

        return "EN"
    }

    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getPackageInfo(): PackageInfo {
        return GlobalApplication.instance.packageManager.getPackageInfo(GlobalApplication.instance.packageName, 0)
    }

    @JvmStatic
    fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    @JvmStatic
    fun isValidEmail(target: CharSequence): Boolean {
        // An empty input gives false before the platform email pattern is tried.
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    @JvmStatic
    fun isValidPassword(target: CharSequence): Boolean {
        // The whole input must be 6 to 12 characters with at least one digit and at least one
        // letter or listed symbol: "abc123" passes, while "123456" and "abcdef" fail.
        val expression = "^(?=.*?[a-zA-Z!@.#$%^&*?_~])(?=.*?[0-9]).{6,12}$"

        val pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(target)

        return matcher.matches()
    }

    @JvmStatic
    fun limitTimeFormat(context: Context, secTime: Int): String {
        // The seconds are split into whole hours, remaining minutes and remaining seconds, and the
        // hour part is shown only when it is above zero. Example: 3725 gives 1 hour, 2 minutes, 5
        // seconds, so "1:02:05"; 65 gives "01:05".
        val timeMilli: Long = (secTime * 1000).toLong()
        val durationHours = TimeUnit.MILLISECONDS.toHours(timeMilli)
        val durationMinutes = TimeUnit.MILLISECONDS.toMinutes(timeMilli) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeMilli))
        val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(timeMilli) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeMilli))
        var limitTimeStr = ""

        var limitTime = context.resources.getString(R.string.limit_time_format)

        if (durationHours > 0) {
            limitTimeStr += durationHours.toString() + ":"
        }

        if (durationMinutes > 0) {
            limitTimeStr += durationMinutes.toString().padStart(2, '0') + ":"
        } else {
            limitTimeStr += "00:"
        }

        if (durationSeconds > 0) {
            limitTimeStr += durationSeconds.toString().padStart(2, '0')
        } else {
            limitTimeStr += "00"
        }

        // Zero seconds gives "00:00".
        if (secTime == 0) {
            limitTimeStr = "00:00"
        }

        return limitTimeStr
    }

    /**
     * Case-insensitive pattern: a local part, "@", a domain, then a dot and a suffix of 2 to 6
     * letters.
     */
    private val VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)

    @JvmStatic
    fun validateEmail(emailStr: String): Boolean {
        val matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr)
        // find is used, but the pattern is anchored with ^ and $, so the whole string must match.
        return matcher.find()
    }
}
