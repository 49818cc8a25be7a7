/*
 * Caches the user's learning list in one process-wide field and fills it through a chain of calls:
 * a token from UserSource, then NetworkSource.requestGetUserLearningList, then a Jackson parse,
 * then a UserSource user lookup for the current Firebase uid. getLearningListData returns the
 * cached model while UserSource.checkExpired reports not expired. If the server time is not yet
 * stored, it fetches that first. In every other case it falls back to the full network chain. Each
 * callback branch here calls onHideProgress before onSuccess or onFailure. Failures reach the
 * caller as short code strings such as "token_error", "server_error", "network_error", "no_login"
 * or "onFailure".
 */
package net.valvizo.ask.data.source

import com.google.firebase.auth.FirebaseAuth

import java.util.Date

import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.JacksonUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.model.ResponseModel
import net.valvizo.ask.data.model.UserModel

object LearningListSource {
    /**
     * Shared cache for the whole process; the code here sets it after each successful list parse
     * and never clears it. While it is null, getLearningListData goes straight to the network.
     */
    var userLearningModel: LearningListModel? = null
        @JvmName("userLearningModel") get
        @JvmName("userLearningModel") set
    fun getUserLearningModel() = userLearningModel
    fun setUserLearningModel(model: LearningListModel?) { userLearningModel = model }

    /**
     * Always reloads from the network, ignoring the cache. Success is reported only after
     * UserSource.getUserRefresh also succeeds.
     */
    fun getRefreshLearningListData(learningListSourceInterface: LearningListSourceInterface) {
        UserSource.getToken(object : UserTokenInterface {
            override fun onSuccess(token: String) {
                NetworkSource.requestGetUserLearningList(token, object : INetworkCallback {
                    override fun onSuccess(responseModel: ResponseModel) {
                        // The cache is overwritten here, before the user step. If getUserRefresh
                        // then fails, the caller gets "onFailure", but the new list stays cached.
                        userLearningModel = JacksonUtil.newInstanceObjectMapper().readValue(responseModel.resultBody, LearningListModel::class.java)
                        // A missing membership is treated as "N"
                        if (userLearningModel!!.user.membership == null) {
                            userLearningModel!!.user.membership = "N"
                        }
                        // The uid comes from the Firebase Auth session, not from the parsed list.
                        val user = FirebaseAuth.getInstance().currentUser
                        val uid = user!!.uid
                        UserSource.getUserRefresh(uid, object : UserSourceInterface {
                            override fun onSuccess(userModel: UserModel) {
                                // The refreshed userModel is not passed on; the caller receives
                                // the cached learning list.
                                learningListSourceInterface.onHideProgress()
                                learningListSourceInterface.onSuccess(userLearningModel)
                            }

                            override fun onFailure(error: String) {
                                learningListSourceInterface.onHideProgress()
                                learningListSourceInterface.onFailure("onFailure")
                            }
                        })
                    }

                    // A 401 on the list request maps to "token_error", the same code used when no
                    // token could be obtained.
                    override fun onUnAuthorization() {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("token_error")
                    }

                    override fun onServerError(responseModel: ResponseModel) {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("server_error")
                    }

                    override fun onNetworkConnectFailed() {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("network_error")
                    }

                    override fun onFailure() {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("onFailure")
                    }
                })
            }

            // No signed-in user, so there is nothing to request; this is reported as "no_login".
            override fun onNoCurrentUser() {
                learningListSourceInterface.onHideProgress()
                learningListSourceInterface.onFailure("no_login")
            }

            override fun onFailure(error: String) {
                learningListSourceInterface.onHideProgress()
                learningListSourceInterface.onFailure("token_error")
            }
        })
    }

    /**
     * Picks one of three paths. A cached model with no stored server time fetches the time, then
     * checks expiry. A cached model with a known server time checks expiry directly. No cache runs
     * the full load, which uses UserSource.getUser rather than getUserRefresh.
     */
    fun getLearningListData(learningListSourceInterface: LearningListSourceInterface) {
        if (userLearningModel != null) {
            // The server time is fetched only on this cached path, and only while
            // GlobalApplication holds none. Once set, later calls skip this request.
            if (GlobalApplication.instance.mServerTime == null) {
                NetworkSource.requestGetServerTime(object : INetworkCallback {
                    override fun onSuccess(responseModel: ResponseModel) {
                        // The body is read as a decimal count of milliseconds since the epoch; a
                        // body that is not a plain number makes toLong throw inside this callback.
                        GlobalApplication.instance.mServerTime = Date(responseModel.resultBody.toString().toLong())
                        val time = Date()
                        // Offset between server clock and device clock
                        GlobalApplication.instance.mServerTimeDiff = GlobalApplication.instance.mServerTime!!.time - time.time
                        // Once the time is stored, this takes the same expiry branch as the case
                        // where the server time was already known.
                        if (!UserSource.checkExpired()) {
                            learningListSourceInterface.onHideProgress()
                            learningListSourceInterface.onSuccess(userLearningModel)
                        } else {
                            getRefreshLearningListData(learningListSourceInterface)
                        }
                    }

                    // Unlike the list requests, a 401 on the server-time request is reported as
                    // "server_error".
                    override fun onUnAuthorization() {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("server_error")
                    }

                    override fun onServerError(responseModel: ResponseModel) {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("server_error")
                    }

                    override fun onNetworkConnectFailed() {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("network_error")
                    }

                    override fun onFailure() {
                        learningListSourceInterface.onHideProgress()
                        learningListSourceInterface.onFailure("onFailure")
                    }
                })
            } else if (!UserSource.checkExpired()) {
                learningListSourceInterface.onHideProgress()
                learningListSourceInterface.onSuccess(userLearningModel)
            } else {
                getRefreshLearningListData(learningListSourceInterface)
            }
        } else {
            // Same chain as getRefreshLearningListData, except the final step calls
            // UserSource.getUser instead of getUserRefresh.
            UserSource.getToken(object : UserTokenInterface {
                override fun onSuccess(token: String) {
                    NetworkSource.requestGetUserLearningList(token, object : INetworkCallback {
                        override fun onSuccess(responseModel: ResponseModel) {
                            // The cache is replaced here, before the user lookup, so it stays
                            // filled even if getUser fails below.
                            userLearningModel = JacksonUtil.newInstanceObjectMapper().readValue(responseModel.resultBody, LearningListModel::class.java)
                            // A missing membership is treated as "N"
                            if (userLearningModel!!.user.membership == null) {
                                userLearningModel!!.user.membership = "N"
                            }
                            val user = FirebaseAuth.getInstance().currentUser
                            val uid = user!!.uid
                            UserSource.getUser(uid, object : UserSourceInterface {
                                override fun onSuccess(userModel: UserModel) {
                                    learningListSourceInterface.onHideProgress()
                                    learningListSourceInterface.onSuccess(userLearningModel)
                                }

                                override fun onFailure(error: String) {
                                    learningListSourceInterface.onHideProgress()
                                    learningListSourceInterface.onFailure("onFailure")
                                }
                            })
                        }

                        override fun onUnAuthorization() {
                            learningListSourceInterface.onHideProgress()
                            learningListSourceInterface.onFailure("token_error")
                        }

                        override fun onServerError(responseModel: ResponseModel) {
                            learningListSourceInterface.onHideProgress()
                            learningListSourceInterface.onFailure("server_error")
                        }

                        override fun onNetworkConnectFailed() {
                            learningListSourceInterface.onHideProgress()
                            learningListSourceInterface.onFailure("network_error")
                        }

                        override fun onFailure() {
                            learningListSourceInterface.onHideProgress()
                            learningListSourceInterface.onFailure("onFailure")
                        }
                    })
                }

                override fun onNoCurrentUser() {
                    learningListSourceInterface.onHideProgress()
                    learningListSourceInterface.onFailure("no_login")
                }

                override fun onFailure(error: String) {
                    learningListSourceInterface.onHideProgress()
                    learningListSourceInterface.onFailure("token_error")
                }
            })
        }
    }
}
