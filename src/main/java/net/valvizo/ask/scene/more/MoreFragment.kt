/*
 * Runs the "more" settings tab. It shows the user's profile and membership, lets the user set a
 * study word count and a daily alarm, and opens the membership, account, support and profile-edit
 * screens. Startup runs onViewCreated, then init, then initView and getData. When the network is
 * up, getLearningList fetches data and a successful fetch calls refreshView, which reads the user
 * cached in UserSource. The fragment registers with the Otto bus in init and unregisters in
 * onDestroyView, and a bus refresh event repeats the same getData path.
 */
package net.valvizo.ask.scene.more

import android.app.TimePickerDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth
import com.squareup.otto.Subscribe

import java.util.LinkedHashMap

import net.valvizo.ask.R
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.AlarmUtil
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.FragmentUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.event.BusEvent
import net.valvizo.ask.scene.event.BusProvider
import net.valvizo.ask.scene.event.EventType
import net.valvizo.ask.scene.guidance.GuidanceActivity
import net.valvizo.ask.scene.more.account.AccountManagementFragment
import net.valvizo.ask.scene.more.account.EditUserInfoActivity
import net.valvizo.ask.scene.more.cs.CSCenterFragment
import net.valvizo.ask.scene.more.memberShip.MemberShipManagementFragment
import net.valvizo.ask.widget.AskNumberSpinnerAdapter

/**
 * 설정 > 더보기
 */
class MoreFragment : BaseTabFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false)
    }

    /**
     * init must run here and not in onCreateView, because initView and refreshView look up widgets
     * through requireView(), which throws until the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // This undoes the register call in init, so each created view registers once and a
        // destroyed view no longer gets refresh events.
        BusProvider.BUS.unregister(this)
    }

    private fun init() {
        // Registration comes before getData, so a refresh event posted while the first fetch is
        // running still reaches refresh().
        BusProvider.BUS.register(this)

        initView()

        getData()
    }

    /**
     * Without a connection, no request is sent. The popup's listener calls getData again, which
     * checks the network once more before fetching.
     */
    internal fun getData() {
        if(CommonUtil.isCurrNetwork()) {
            getLearningList()
        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    /**
     * 학습 현황 데이터 가져오기
     */
    private fun getLearningList() {
        // The loading indicator is hidden only through the onHideProgress callback, not in
        // onSuccess or onFailure, so the source decides when it goes away.
        showLoading()
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                // The callback can arrive after the user has left the screen, so views are touched
                // only while the host activity exists and is not finishing.
                if(activity != null && !activity!!.isFinishing) {
                    refreshView(userLearningResponseModel!!)
                }
            }

            override fun onHideProgress() {
                hideLoading()
            }

            override fun onFailure(error: String?) {
                if(activity != null && !activity!!.isFinishing) {
                    // The source reports errors as plain strings. "network_error" reopens the
                    // network popup, "token_error" sends the user to login, and any other value
                    // shows a toast and retries.
                    if ("network_error" == error) {
                        showNetworkPopup(object : NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                getData()
                            }
                        })
                    } else if ("token_error" == error) {
                        // The current activity is finished before login starts. The flags bring an
                        // existing LoginActivity in the task to the front instead of stacking a
                        // new copy.
                        activity!!.finish()

                        val intent = Intent(activity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    } else {
                        Toast.makeText(context, R.string.dlg_error_desc, Toast.LENGTH_SHORT).show()
                        // Other errors show a toast and, after a pause, restart the whole fetch,
                        // including the network check.
                        retryAfterAPause { getData() }
                    }
                }
            }
        })
    }

    private fun initView() {
        // statusBarColor exists only from Lollipop on. The one-argument getColor is used below API
        // 23, and from API 23 the two-argument form takes a null theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < 23) {
                activity!!.window.statusBarColor = resources.getColor(R.color.navyColor)
            } else {
                activity!!.window.statusBarColor = resources.getColor(R.color.navyColor, null)
            }
        }

        // The spinner's choices come from the setting_interval integer array. For example, with
        // [10, 20, 30] and a stored count of 20, indexOf gives 1. A stored count missing from the
        // array gives -1, which is passed to setSelection as is.
        val studyCountIntArray: IntArray = context!!.resources.getIntArray(R.array.setting_interval)
        val studyCountList: ArrayList<Int> = studyCountIntArray.toCollection(ArrayList())

        requireView().findViewById<Spinner>(R.id.studyCount_spinner).adapter = AskNumberSpinnerAdapter(context!!, studyCountList)
        val indexOf = studyCountList.indexOf(SharedPreferencesUtil.getLearningWordCount())
        requireView().findViewById<Spinner>(R.id.studyCount_spinner).setSelection(indexOf)

        requireView().findViewById<Spinner>(R.id.studyCount_spinner).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The pick is compared with the stored count, so the callback that setSelection
                // triggers on first layout neither rewrites the preference nor calls updateUser.
                if(SharedPreferencesUtil.getLearningWordCount() != studyCountList[position]) {
                    // The preference is written before the server call and is never rolled back,
                    // because both UserSource callbacks are empty. A failed update leaves the
                    // local count changed without telling the user.
                    SharedPreferencesUtil.setLearningWordCount(studyCountList[position])

                    val map = LinkedHashMap<String, Any>()
                    // The server field for this setting is "rememberWordNumber". A LinkedHashMap
                    // keeps insertion order for whatever UserSource does with the map.
                    map["rememberWordNumber"] = studyCountList[position]

                    // currentUser!! requires a signed-in Firebase user when the spinner value
                    // changes.
                    UserSource.updateUser(false, FirebaseAuth.getInstance().currentUser!!, map, object : UserSourceInterface {
                        override fun onSuccess(userModel: UserModel) {
                        }
                        override fun onFailure(error: String) {
                        }
                    })
                }
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        requireView().findViewById<TextView>(R.id.pushOnOff_TextView).text = getString(
            if(SharedPreferencesUtil.isAlarm()) R.string.word_alarm_setting_on else R.string.word_alarm_setting_off)
        // Hour and minute are zero-padded to two digits, so 7 and 5 show as "07:05".
        requireView().findViewById<TextView>(R.id.alarmTime_TextView).text = String.format("%02d:%02d",
            SharedPreferencesUtil.getAlarmTimeHour(), SharedPreferencesUtil.getAlarmTimeMinute())
        requireView().findViewById<LinearLayout>(R.id.pushOnOff_Layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the row only flips the stored flag and relabels the row. Nothing in this
                // click calls AlarmUtil.
                SharedPreferencesUtil.setAlarm(!(SharedPreferencesUtil.isAlarm()))
                requireView().findViewById<TextView>(R.id.pushOnOff_TextView).text = getString(
                    if(SharedPreferencesUtil.isAlarm()) R.string.word_alarm_setting_on else R.string.word_alarm_setting_off)
            }
        })
        requireView().findViewById<LinearLayout>(R.id.alarmTime_Layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val onTimeSetListener =
                    TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                        Logger.e("hour $hourOfDay :: minute $minute")
                        setAlarm(hourOfDay, minute)
                    }

                // The picker opens at the stored time in 24-hour mode (the last argument is true),
                // and a confirmed choice goes to setAlarm.
                TimePickerDialog(context, onTimeSetListener, SharedPreferencesUtil.getAlarmTimeHour(), SharedPreferencesUtil.getAlarmTimeMinute(), true).show()
            }
        })
        requireView().findViewById<LinearLayout>(R.id.memberShipManagement_Layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 멤버십 관리
                val memberShipManagementFragment = MemberShipManagementFragment()
                // Each screen is added as a child fragment of this one into the content_more
                // container, under its own tag.
                FragmentUtil.addChildFragment(this@MoreFragment, memberShipManagementFragment, R.id.content_more, "MemberShipManagement")
            }
        })
        requireView().findViewById<LinearLayout>(R.id.accountManagement_Layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 계정 관리
                val accountManagementFragment = AccountManagementFragment()
                FragmentUtil.addChildFragment(this@MoreFragment, accountManagementFragment, R.id.content_more, "AccountManagement")
            }
        })
        requireView().findViewById<LinearLayout>(R.id.csCenter_Layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 고객센터
                val csCenterFragment = CSCenterFragment()
                FragmentUtil.addChildFragment(this@MoreFragment, csCenterFragment, R.id.content_more, "CSCenter")
            }
        })
        requireView().findViewById<LinearLayout>(R.id.userInfoEdit_Layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(activity, EditUserInfoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        })

        // When SharedPreferencesUtil reports that the "More" guidance should be shown,
        // GuidanceActivity is started with guidanceType "More" on top of this tab.
        if (SharedPreferencesUtil.isShowGuidance("More")) {
            val intent = Intent(context, GuidanceActivity::class.java)
            intent.putExtra("guidanceType", "More")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }

    /**
     * The profile fields are filled from UserSource.getMUserModel(). When no user is cached, the
     * fields keep their current contents, but the membership_move check below still runs.
     */
    internal fun refreshView(learningListModel: LearningListModel) {
        if(UserSource.getMUserModel() != null) {
            val userName = UserSource.getMUserModel()!!.name
            requireView().findViewById<TextView>(R.id.userName_TextView).text = userName

            val sex = UserSource.getMUserModel()!!.sex
            requireView().findViewById<TextView>(R.id.userSex_TextView).text =
                when (sex) {
                    "M" -> {
                        getString(R.string.auth_sex_male)
                    }
                    "F" -> {
                        getString(R.string.auth_sex_female)
                    }
                    else -> {
                        getString(R.string.auth_sex_other)
                    }
                }


            val nation = UserSource.getMUserModel()!!.nation
            // A null nation or email is shown as an empty string, not the text "null".
            requireView().findViewById<TextView>(R.id.userNation_TextView).text = nation ?: ""

            val email = UserSource.getMUserModel()!!.email
            requireView().findViewById<TextView>(R.id.userEmail_TextView).text = email ?: ""

            val membership = UserSource.getMUserModel()!!.membership
            // The code is upper-cased and a null membership counts as "N", so "a" selects the
            // academy branch. A code matching none of the four branches leaves the icon and text
            // unchanged.
            when (membership?.toUpperCase() ?: "N") {
                "F" -> {
                    requireView().findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.ic_membership_free_g_v)
                    // The free and standard labels are string resources holding markup, passed
                    // through CommonUtil.fromHtml, while the academy and none labels are set as
                    // plain strings.
                    requireView().findViewById<TextView>(R.id.userMemberShip_TextView).text = CommonUtil.fromHtml(getString(R.string.membership_type2_f))
                }
                "S" -> {
                    requireView().findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.ic_membership_free_g_v)
                    requireView().findViewById<TextView>(R.id.userMemberShip_TextView).text = CommonUtil.fromHtml(getString(R.string.membership_type2_s))
                }
                "A" -> {
                    requireView().findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.ic_membership_academy_g_v)
                    requireView().findViewById<TextView>(R.id.userMemberShip_TextView).text = getString(R.string.member_academy)

                    // The education row is made visible only in the academy branch, and nothing in
                    // this method hides it again.
                    requireView().findViewById<LinearLayout>(R.id.userEdu_Layout).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.userEdu_TextView).text = UserSource.getMUserModel()!!.academyName
                }
                "N" -> {
                    requireView().findViewById<ImageView>(R.id.memberShip_ImageView).setImageResource(R.drawable.ic_membership_none_v)
                    requireView().findViewById<TextView>(R.id.userMemberShip_TextView).text = getString(R.string.member_none_name)
                }
            }
        }

        // The "membership_move" argument stays in the fragment's arguments. Every call to
        // refreshView with it set simulates a tap on the membership row, which also happens after
        // each refresh-triggered fetch.
        if(arguments != null && arguments!!.getBoolean("membership_move", false)) {
            requireView().findViewById<LinearLayout>(R.id.memberShipManagement_Layout).callOnClick()
        }
    }

    /**
     * Hour and minute are saved before the label is rebuilt from the preferences and before
     * AlarmUtil.startAlarm is called, so both read the new time.
     */
    internal fun setAlarm(hourOfDay: Int, minute: Int) {
        SharedPreferencesUtil.setAlarmTimeHour(hourOfDay)
        SharedPreferencesUtil.setAlarmTimeMinute(minute)

        requireView().findViewById<TextView>(R.id.alarmTime_TextView).text = String.format("%02d:%02d",
            SharedPreferencesUtil.getAlarmTimeHour(), SharedPreferencesUtil.getAlarmTimeMinute())

        AlarmUtil.startAlarm(context!!)
    }

    /**
     * Otto calls this for every BusEvent posted while the fragment is registered. Only
     * EVENT_TYPE_REFRESH starts a new fetch, and all other event types are ignored.
     */
    @Subscribe
    fun refresh(event: BusEvent) {
        if(event.eventType == EventType.EVENT_TYPE_REFRESH) {
            getData()
        }
    }
}
