/*
 * Account settings screen that loads the current user and then offers back navigation, profile and
 * password editing, logout and account deletion. On view creation it checks the network, fetches
 * the user through UserSource.getUser, and only after that succeeds does initView attach click
 * handlers, so the rows do nothing until data arrives. Logout and deletion each go through a
 * confirmation dialog, call UserSource, and on completion open LoginActivity. The password row's
 * visibility depends on the login type stored in the shared UserSource.mUserModel.
 */
package net.valvizo.ask.scene.more.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuth

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.widget.AskCustomDialog

/**
 * Implements View.OnClickListener itself, so a single onClick handles every row that initView
 * registers, dispatching on the view id.
 */
class AccountManagementFragment : BaseTabFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_account_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init only starts the data load; the click wiring happens later, in initView.
        init()
    }

    override fun onClick(view: View?) {
        // Only the five ids registered in initView reach here, and the when has no else branch, so
        // any other id is ignored.
        when (view!!.id) {

            R.id.titleBarLeft_Layout -> {
                // Back navigation is handed to actionListener rather than handled by this
                // fragment.
                actionListener.onBackMoved()
            }

            // 회원탈퇴
            R.id.userDelete_Layout -> {
                // Only the right button gets a listener here, so only confirming starts the
                // deletion request.
                val logoutDialog = AskCustomDialog.Builder(context!!)
                        .setTitle(getString(R.string.account_delete))
                        .setContent(getString(R.string.account_delete_description))
                        .setLeftButtonText(getString(R.string.account_delete_btn_cancel))
                        .setRightButtonText(getString(R.string.account_delete_btn_ok))
                        .setRightButtonOnClickListener { view ->
                            val mAuth = FirebaseAuth.getInstance()
                            val user = mAuth.currentUser
                            UserSource.deleteUser(object : UserSourceInterface {
                                override fun onSuccess(userModel: UserModel?) {
                                    // The callback can arrive after the fragment is detached or
                                    // the activity has started closing, so navigation happens only
                                    // while the activity is still alive.
                                    activity?.let {
                                        if (!it.isFinishing) {
                                            val resetIntent = Intent(context, LoginActivity::class.java)
                                            // With CLEAR_TOP and SINGLE_TOP, an existing
                                            // LoginActivity in the task has the activities above
                                            // it removed and receives the intent instead of being
                                            // recreated.
                                            resetIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            startActivity(resetIntent)
                                            activity!!.finish()
                                        }
                                    }
                                }

                                override fun onFailure(error: String?) {
                                    // Skips the toast once the fragment is detached, since context
                                    // is then null.
                                    if (activity != null) Toast.makeText(context, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                        .setIsRoundDialog(true)
                        .build()
                logoutDialog.show()
            }

            // 회원정보 수정
            R.id.userInfoEdit_Layout -> {
                val userInfoEditIntent = Intent(activity, EditUserInfoActivity::class.java)
                userInfoEditIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(userInfoEditIntent)
            }

            // 비밀번호 수정
            R.id.passwordEdit_Layout -> {
                val userInfoEditIntent = Intent(activity, EditPasswordActivity::class.java)
                userInfoEditIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(userInfoEditIntent)
            }

            // 로그아웃
            R.id.logout_Layout -> {
                // Declared nullable first so the listener lambda can refer to the dialog built in
                // the same expression; it is assigned before show, so dismiss later sees a
                // non-null value.
                var logoutDialog: AskCustomDialog? = null
                logoutDialog = AskCustomDialog.Builder(context!!)
                        .setTitle(getString(R.string.logout))
                        .setContent(getString(R.string.logout_description))
                        .setLeftButtonText(getString(R.string.cancel))
                        .setRightButtonText(getString(R.string.confirm))
                        .setRightButtonOnClickListener(View.OnClickListener {

                            // The host activity must be a BaseActivity, because its latitude and
                            // longitude are read here. Sign-out waits for this call to finish; a
                            // failed log does not stop it.
                            UserSource.setAccessLog(3, (activity!! as BaseActivity).latitude, (activity!! as BaseActivity).longitude, object : UserSourceInterface{
                                override fun onSuccess(userModel: UserModel?) {
                                    activity?.let {
                                        if (!it.isFinishing) {
                                            // The Firebase session is cleared before the login
                                            // screen is started.
                                            FirebaseAuth.getInstance().signOut()

                                            activity!!.finish()

                                            val loginIntent = Intent(context, LoginActivity::class.java)
                                            loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            startActivity(loginIntent)
                                            // The dialog is dismissed explicitly because the
                                            // button listener is replaced by this one.
                                            logoutDialog!!.dismiss()
                                        }
                                    }
                                }

                                override fun onFailure(error: String?) {
                                    // onSuccess ignores its argument, so null is passed and
                                    // sign-out follows the same path.
                                    onSuccess(null)
                                }
                            })


                        })
                        .setIsRoundDialog(true)
                        .build()
                logoutDialog.show()
            }
        }
    }

    /**
     * 기본 초기 설정
     */
    private fun init() {
        getData()
    }

    /**
     * Also serves as the retry target for the network popups and the failure path, so each retry
     * re-runs the network check first.
     */
    internal fun getData() {
        if (CommonUtil.isCurrNetwork()) {
            // Example: offline gives a popup whose callback calls getData again, so the popup
            // keeps returning until a connection exists, then getUserData runs once.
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
        // Paired with hideLoading in both callbacks below.
        showLoading()
        UserSource.getUser(object : UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                activity?.let {
                    // The view check matters because initView dereferences view with !! for every
                    // row.
                    if (!it.isFinishing && view != null) {
                        initView()
                        hideLoading()
                    }
                }
            }

            override fun onFailure(error: String?) {
                activity?.let {
                    if (!it.isFinishing) {
                        hideLoading()
                        // A network failure re-enters getData through the popup instead of
                        // retrying immediately.
                        if ("network_error" == error) {
                            showNetworkPopup(object : NetworkErrorListener {
                                override fun onNetworkConnectFailed() {
                                    getData()
                                }
                            })

                        } else {

                            // Any other error shows this toast and requests the data again after
                            // a pause.
                            Toast.makeText(context, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                            retryAfterAPause { getData() }
                        }
                    }
                }
            }
        })
    }

    /**
     * 뷰 초기화
     */
    internal fun initView() {
        // 타이틀바 닫기
        view!!.findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener(this)
        // 회원정보 수정
        view!!.findViewById<LinearLayout>(R.id.userInfoEdit_Layout).setOnClickListener(this)

        // The password row gets its listener even when it is not shown; visibility is decided
        // separately below.
        view!!.findViewById<LinearLayout>(R.id.passwordEdit_Layout).setOnClickListener(this)
        // 로그아웃
        view!!.findViewById<LinearLayout>(R.id.logout_Layout).setOnClickListener(this)
        // 회원탈퇴
        view!!.findViewById<LinearLayout>(R.id.userDelete_Layout).setOnClickListener(this)

        // Only loginType "E" makes the password row and its divider visible; for any other type,
        // or when no user model is stored, this code leaves both at their layout visibility.
        if (UserSource.mUserModel != null &&   "E" == UserSource.mUserModel?.loginType) {
            view!!.findViewById<LinearLayout>(R.id.passwordEdit_Layout).visibility = View.VISIBLE
            view!!.findViewById<View>(R.id.passwordEditDivider_View).visibility = View.VISIBLE
        }
    }

}
