/*
 * Outcome callbacks for one request, split by HTTP status and connectivity.
 */
package net.valvizo.ask.data.source

import net.valvizo.ask.data.model.ResponseModel

interface INetworkCallback {
    fun onSuccess(responseModel: ResponseModel)
    fun onUnAuthorization()
    fun onServerError(responseModel: ResponseModel)
    fun onNetworkConnectFailed()
    fun onFailure()
}
