/*
 * Shows a membership screen with four rows that each open a membership activity, and hides the
 * upgrade rows according to the current user's membership code. When the view is created, the
 * fragment registers on the event bus, loads the user (or shows a network popup that retries), and
 * attaches click listeners. The loaded model decides which rows stay visible. A refresh event on
 * the bus repeats the load, and the bus registration made in init is undone in onDestroyView.
 */
package net.valvizo.ask.scene.more.memberShip

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import com.squareup.otto.Subscribe

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.event.BusEvent
import net.valvizo.ask.scene.event.BusProvider
import net.valvizo.ask.scene.event.EventType

class MemberShipManagementFragment : BaseTabFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_member_ship_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // This pairs with the register call in init, which runs on every view creation; without
        // it, a recreated view would register the fragment again while the old registration still
        // stands.
        BusProvider.BUS.unregister(this)
    }

    override fun onClick(view: View?) {
        var intent: Intent? = null

        // Any id other than the four rows leaves intent null, so nothing is started.
        when (view!!.getId()) {
            R.id.memberShipIntro_Layout -> intent = Intent(getContext(), MemberShipIntroActivity::class.java)
            R.id.memberShipInfo_Layout -> intent = Intent(getContext(), MemberShipInfoActivity::class.java)
            R.id.memberShipUpgradeAcademy_Layout -> intent = Intent(getContext(), MemberShipUpgradeAcademyActivity::class.java)
            R.id.memberShipUpgradeUser_Layout -> intent = Intent(getContext(), MemberShipUpgradeUserActivity::class.java)
        }

        if (intent != null) {
            // With CLEAR_TOP plus SINGLE_TOP, an instance of the target activity already in the
            // task has the activities above it cleared and receives the intent through onNewIntent
            // rather than being recreated.
            intent!!.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
    }

    private fun init() {
        BusProvider.BUS.register(this)

        getData()

        initView()

        // Each row id must exist in fragment_member_ship_management; findViewById would return
        // null for a missing id and this call would throw.
        view!!.findViewById<LinearLayout>(R.id.memberShipIntro_Layout).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.memberShipInfo_Layout).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.memberShipUpgradeAcademy_Layout).setOnClickListener(this)
        view!!.findViewById<LinearLayout>(R.id.memberShipUpgradeUser_Layout).setOnClickListener(this)
    }

    private fun initView() {
        view!!.findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                actionListener.onBackMoved()
            }
        })
    }

    /**
     * When offline, the popup's onNetworkConnectFailed calls getData again, so the connectivity
     * check repeats each time the popup reports back.
     */
    internal fun getData() {
        if (CommonUtil.isCurrNetwork()) {
            getUserData()
        } else {
            showNetworkPopup(object : NetworkErrorListener {

                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    private fun getUserData() {
        showLoading()

        UserSource.getUser(object : UserSourceInterface {

            override fun onSuccess(userModel: UserModel?) {
                // The callback can arrive after the activity is gone, so it returns before
                // touching any views.
                if (activity == null || activity!!.isFinishing) {
                    return
                }

                // A null model leaves every row visible but still clears the loading indicator.
                if (userModel != null) {
                    refreshView(userModel)
                }

                hideLoading()
            }

            override fun onFailure(error: String?) {
                if (activity == null || activity!!.isFinishing) {
                    return
                }

                hideLoading()

                // Only the exact string "network_error" selects the popup path; any other value,
                // including null, goes to the toast branch.
                if ("network_error" == error) {
                    showNetworkPopup(object : NetworkErrorListener {

                        override fun onNetworkConnectFailed() {
                            getData()
                        }
                    })
                } else {
                    Toast.makeText(getActivity(), R.string.common_fail_toast, Toast.LENGTH_SHORT).show()

                    // Failures other than "network_error" show a toast and request the user again
                    // after a pause.
                    retryAfterAPause { getData() }
                }
            }
        })
    }

    internal fun refreshView(userModel: UserModel?) {
        // "S" hides only the user-upgrade row and its divider, while "A" hides both upgrade rows
        // and both dividers. Any other code, including null, hides nothing, so all four rows stay
        // visible. The !! throws on a null model, but the only caller here passes a non-null one.
        if ("S" == userModel!!.membership) {
            var layout = view!!.findViewById<LinearLayout>(R.id.memberShipUpgradeUser_Layout)
            layout.visibility = View.GONE
            var divider = view!!.findViewById<View>(R.id.memberShipUpgradeUserDivider_View)
            divider.visibility = View.GONE
        } else if ("A" == userModel!!.membership) {
            var layout = view!!.findViewById<LinearLayout>(R.id.memberShipUpgradeAcademy_Layout)
            layout.visibility = View.GONE
            var divider = view!!.findViewById<View>(R.id.memberShipUpgradeAcademyDivider_View)
            divider.visibility = View.GONE

            layout = view!!.findViewById<LinearLayout>(R.id.memberShipUpgradeUser_Layout)
            layout.visibility = View.GONE
            divider = view!!.findViewById<View>(R.id.memberShipUpgradeUserDivider_View)
            divider.visibility = View.GONE
        }
    }

    @Subscribe
    fun refresh(event: BusEvent) {
        // The check uses identity comparison, and every other event type is ignored.
        if (event.eventType === EventType.EVENT_TYPE_REFRESH) {
            getData()
        }
    }
}
