/*
 * Loads a region tree and fills three linked spinners for country, then city, then academy, and
 * saves the chosen academy to the signed-in user's record. init fetches the tree through
 * RegionSource. initView then builds the country spinner. Each pick resets the spinners below it
 * and builds the next one from the nested lists. Picking an academy stores its code, name, email
 * and phone number in fields. The academy button runs isValid and, if it passes,
 * registAcademyUpdate, which sends these fields through UserSource.updateUser and shows a dialog
 * that closes the activity.
 */
package net.valvizo.ask.scene.more.memberShip

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.RegionModel
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.RegionSource
import net.valvizo.ask.data.source.RegionSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.base.BaseInfoActivity
import net.valvizo.ask.widget.AskCustomDialog

/**
 * <pre>
 * 파일명 : MemberShipUpgradeAcademyActivity
 * 설명   : 멤버십 업그레이드 학원 등록
<pre>
 */

class MemberShipUpgradeAcademyActivity : BaseInfoActivity() {

    /**
     * Region tree from RegionSource, holding countries, each country's cities and each city's
     * academies. Each spinner position minus one indexes into this tree, because position 0 of
     * every spinner is a hint row.
     */
    var mRegionModels: List<RegionModel>? = null

    /**
     * The spinner listeners set these selection fields. registAcademyUpdate reads only the academy
     * ones; the nation and region codes are stored but not sent in the update.
     */
    var nationCode: String? = null
    var regionCode: String? = null
    var academyCode: String? = null
    var academyName: String? = null
    var academyEmail: String? = null
    var academyPhoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_ship_upgrade_academy)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    //region INIT
    private fun init() {
        // The matching hideLoading for this call is made only in the onHideProgress callback
        // below.
        showLoading()

        RegionSource.getResion(object : RegionSourceInterface{
            override fun onSuccess(regionModels: MutableList<RegionModel>?) {
                // The callback can arrive after the activity has started finishing, so the views
                // are not built in that case.
                if (isFinishing()) {
                    return
                }
                mRegionModels = regionModels!!
                if (mRegionModels != null) {
                    initView()
                }
            }

            override fun onHideProgress() {
                hideLoading()
            }

            override fun onFailure(error: String?) {
                // A failed load only shows a toast, so the spinners stay empty and validation will
                // fail on the hint texts.
                if (!isFinishing) Toast.makeText(this@MemberShipUpgradeAcademyActivity, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
            }

        })

    }
//endregion

    //region INIT View
    private fun initView() {
        setCountrySpinner()
    }
    //endregion

    //region SetCountry Spinner
    fun setCountrySpinner() {
        var itemList = ArrayList<String?>()
        // The hint goes first, so list position p maps to mRegionModels[p - 1]. For example, three
        // countries give four entries, and position 2 selects mRegionModels[1].
        itemList.add(getString(R.string.country_select_hint))

        mRegionModels!!.forEach {
            // A null name is shown as "-" rather than skipped, which keeps list positions aligned
            // with the model indexes.
            var name = it.name?:"-"
            itemList.add(name)
        }

        var adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemList)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        var country_Spinner = findViewById<Spinner>(R.id.country_Spinner)

        country_Spinner.adapter = adapter
        country_Spinner = findViewById(R.id.country_Spinner)
        country_Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Any country change, even back to the hint, resets the city and academy labels to
                // their hints and removes their adapters, so no city or academy from a previous
                // country remains visible.
                val country_TextView = findViewById<TextView>(R.id.country_TextView)
                country_TextView.text = itemList[position]
                var city_TextView = findViewById<TextView>(R.id.city_TextView)
                city_TextView.text = getString(R.string.city_select_hint)
                findViewById<Spinner>(R.id.city_Spinner).adapter = null
                var academy_TextView = findViewById<TextView>(R.id.academy_TextView)
                academy_TextView.text = getString(R.string.academy_select_hint)
                findViewById<Spinner>(R.id.academy_Spinner).adapter = null
                // Only a real country (position 1 or higher) sets nationCode and builds the city
                // spinner, using the index already shifted past the hint.
                if (position!= 0) {
                    nationCode = mRegionModels!![position-1].code
                    country_TextView.setBackgroundResource(R.drawable.select_valid_bg)
                    setCitySpinner(position - 1)
                } else {
                    nationCode = null
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
    }
    // endregion

    //region SetCity Spinner
    fun setCitySpinner(countryPosition: Int) {
        // countryPosition is a zero-based index into mRegionModels and already has the hint offset
        // removed by the caller.
        var city_Spinner = findViewById<Spinner>(R.id.city_Spinner)
        var itemList = ArrayList<String?>()
        itemList.add(getString(R.string.city_select_hint))
        // Throws if the selected country has a null city list.
        mRegionModels!![countryPosition].city!!.forEach{
            var name = it.name?:"-"
            itemList.add(name)
        }

        city_Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // A city change clears the academy label and spinner first, so an academy from a
                // previous city cannot stay selected.
                var academy_TextView = findViewById<TextView>(R.id.academy_TextView)
                academy_TextView.text = getString(R.string.academy_select_hint)
                var academy_Spinner = findViewById<Spinner>(R.id.academy_Spinner)
                academy_Spinner.adapter = null

                var city_TextView = findViewById<TextView>(R.id.city_TextView)
                city_TextView.text = itemList[position]
                if (position!= 0) {
                    // Same offset as for countries: position 1 maps to the first city, city[0].
                    regionCode = mRegionModels!![countryPosition].city!![position - 1].code
                    city_TextView.setBackgroundResource(R.drawable.select_valid_bg)
                    setAcademySpinner(countryPosition, position - 1)
                    // The city error is hidden as soon as a real city is picked.
                    var cityError_TextView = findViewById<TextView>(R.id.cityError_TextView)
                    cityError_TextView.visibility = View.INVISIBLE
                } else {
                    regionCode = null
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
        // The adapter is attached after the listener here, while the country and academy spinners
        // attach it before.
        var adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemList)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        city_Spinner.adapter = adapter
    }


    // endregion

    //region Set Academy Spinner
    fun setAcademySpinner(countryPosition: Int, cityPosition: Int) {
        var itemList = ArrayList<String?>()

        itemList.add(getString(R.string.academy_select_hint))
        // Both indexes are zero-based and already have the hint offset removed. Throws if either
        // the city list or the academy list is null.
        mRegionModels!![countryPosition].city!![cityPosition].academy!!.forEach{
            var name = it.name?:"-"
            itemList.add(name)
        }

        var adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, itemList)
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1)
        var academy_Spinner = findViewById<Spinner>(R.id.academy_Spinner)
        academy_Spinner.adapter = adapter
        academy_Spinner = findViewById(R.id.academy_Spinner)
        academy_Spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position != 0) {
                    // Code, email and phone come from the same academy entry. academyName is taken
                    // from the display list, so an academy with a null name is saved as "-".
                    academyCode = mRegionModels!![countryPosition].city!![cityPosition].academy!![position - 1].code
                    academyEmail = mRegionModels!![countryPosition].city!![cityPosition].academy!![position - 1].email
                    academyPhoneNumber  = mRegionModels!![countryPosition].city!![cityPosition].academy!![position - 1].phoneNumber
                    academyName = itemList[position]
                    findViewById<TextView>(R.id.academy_TextView).setBackgroundResource(R.drawable.edit_valid_bg_register)
                    var academyError_TextView = findViewById<TextView>(R.id.academyError_TextView)
                    academyError_TextView.visibility = View.INVISIBLE
                } else {
                    academyCode = null
                }

                // The label is set in both branches. isValid later decides validity by comparing
                // this label text with the hint string.
                var academy_TextView = findViewById<TextView>(R.id.academy_TextView)
                academy_TextView.text = itemList[position]
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }
    }
    //endregion



    //region Button Handler
    fun academyBtnHandle(view: View) {
        // Only the back button and the academy button are handled; any other view id is ignored.
        var id = view.id
        when (id) {
            R.id.btn_back -> {
                this.onBackPressed()
            }

            R.id.academy_Button -> {
                // Nothing is sent unless all three labels show a real choice.
                if (isValid()) {
                    registAcademyUpdate()
                }
            }

        }
    }
    //endregion

    //region 입력값 유효성 검증
    fun isValid(): Boolean {
        // All three checks run even after one fails, so every error background and message is
        // shown at once. Validity depends on the label texts, not on the stored codes.
        var c = true
        val country_TextView = findViewById<TextView>(R.id.country_TextView)
        if (country_TextView.text == getString(R.string.country_select_hint)) {
            country_TextView.setBackgroundResource(R.drawable.select_error_bg)
            val nationError_TextView = findViewById<TextView>(R.id.cityError_TextView)
            nationError_TextView.visibility = View.VISIBLE
            c = false
        }
        val city_TextView = findViewById<TextView>(R.id.city_TextView)
        if (city_TextView.text == getString(R.string.city_select_hint)) {
            city_TextView.setBackgroundResource(R.drawable.select_error_bg)
            val cityError_TextView = findViewById<TextView>(R.id.cityError_TextView)
            cityError_TextView.visibility = View.VISIBLE
            c = false
        }
        val academy_TextView = findViewById<TextView>(R.id.academy_TextView)
        if (academy_TextView.text == getString(R.string.academy_select_hint)) {
            academy_TextView.setBackgroundResource(R.drawable.edit_error_bg)
            val academyError_TextView = findViewById<TextView>(R.id.academyError_TextView)
            academyError_TextView.visibility = View.VISIBLE
            c = false
        }
        return c
    }

    //endregion

    //region 사용자 정보 업데이트
    fun registAcademyUpdate() {
        // The fields listed here are written to the user's record by UserSource.updateUser.
        val userData: MutableMap<String, Any> = LinkedHashMap()
        userData["membershipStatus"] = "A"
        // Firestore replaces this placeholder with the server's time when the write happens.
        userData["modDate"] = FieldValue.serverTimestamp()
        // An academy must have been picked. If any of these four fields is null, the !! throws a
        // NullPointerException before the loading indicator is shown.
        userData["academy"] = academyCode!!
        userData["academyName"] = academyName!!
        userData["academyEmail"] = academyEmail!!
        userData["academyPhoneNumber"] = academyPhoneNumber!!
        showLoading()

        // currentUser is null when no one is signed in, and the !! on the next line would then
        // throw.
        val user = FirebaseAuth.getInstance().currentUser
        UserSource.updateUser(true, user!!, userData, object : UserSourceInterface {
            override fun onSuccess(user: UserModel?) {
                if (isFinishing) return
                // The variable is declared before build so the button lambda can refer to it.
                // Confirming dismisses the dialog and then finishes the activity.
                var mCustomDialog: AskCustomDialog? = null
                mCustomDialog = AskCustomDialog.Builder(this@MemberShipUpgradeAcademyActivity)
                    .setTitle(getString(R.string.academy_apply_success_title))
                    .setContent(getString(R.string.academy_apply_success_content))
                    .setRightButtonText(getString(R.string.confirm))
                    .setRightButtonOnClickListener { view ->
                        run {
                            mCustomDialog!!.dismiss()
                            finish()
                        }
                    }
                    .setIsRoundDialog(true)
                    .build()
                mCustomDialog.show()

                hideLoading()
            }

            override fun onFailure(error: String?) {
                if (isFinishing) return
                hideLoading()
                // When CommonUtil.isCurrNetwork() returns false, the offline toast is shown; any
                // other failure gets the general failure toast.
                if (!CommonUtil.isCurrNetwork()) {
                    Toast.makeText(
                        this@MemberShipUpgradeAcademyActivity,
                        R.string.network_offline_toast,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@MemberShipUpgradeAcademyActivity,
                        R.string.common_fail_toast,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        })
    }
    //endregion
}
