/*
 * Runs two GET requests against NetworkConstants URLs on AsyncTask threads, sharing one lazily
 * built OkHttp client. doInBackground builds the Request, executes it synchronously, and wraps the
 * response in a ResponseModel. Any exception becomes null instead. onPostExecute runs on the main
 * thread and hands the result to one shared dispatcher. The dispatcher turns the status code and
 * current connectivity into exactly one INetworkCallback call.
 */
package net.valvizo.ask.data.source

import android.os.AsyncTask
import android.os.Build

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

import net.valvizo.ask.common.constants.NetworkConstants
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.ResponseModel

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object NetworkSource {
    /**
     * Both timeouts are in milliseconds: 30000 ms is 30 seconds for connecting and for each read.
     */
    private val CONNECT_TIMEOUT: Long = 30000
    private val READ_TIMEOUT: Long = 30000
    private val HEADER_CONTENT_TYPE_VALUE = "application/json; charset=UTF-8"
    /**
     * Nullable because toMediaTypeOrNull returns null for a type it cannot parse.
     */
    private val REQUEST_MEDIA_TYPE: MediaType? = HEADER_CONTENT_TYPE_VALUE.toMediaTypeOrNull()
    private var httpClient: OkHttpClient? = null
    /**
     * The first access stores a client built by okHttpClient; later requests reuse that same
     * instance and its connection pool.
     */
    private val client: OkHttpClient?
        get() {
            if (httpClient == null) {
                httpClient = okHttpClient
            }
            return httpClient
        }

    /**
     * Builds a brand-new client on every read, so callers should go through client to share one. A
     * builder exception is rethrown unchecked.
     */
    val okHttpClient: OkHttpClient
        get() {
            try {
                val okHttpClient = OkHttpClient().newBuilder()
                okHttpClient.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                okHttpClient.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                return okHttpClient.build()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }

        }

    private val executor: Executor
        get() = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            AsyncTask.THREAD_POOL_EXECUTOR
        } else {
            AsyncTask.SERIAL_EXECUTOR
        }

    fun requestGetUserLearningList(userToken: String?, responseCallback: INetworkCallback) {

        object : AsyncTask<Void, Void, ResponseModel>() {

            override fun doInBackground(vararg params: Void): ResponseModel? {
                try {
                    val request = Request.Builder()
                            .addHeader("Authorization", userToken!!)
                            .url(NetworkConstants.API_GET_REQUEST_USER_LEARNING_EVENT_LIST_URI())
                            .get()
                            .build()
                    val okHttpClient = client
                    val response = okHttpClient!!.newCall(request).execute() ?: return null
                    return ResponseModel(response)
                } catch (e: Exception) {
                    // Logs the exception and returns null, which the dispatcher treats as a
                    // request that produced no response.
                    Logger.e("", e)
                    return null
                }

            }

            override fun onPostExecute(responseModel: ResponseModel?) {
                NetworkSource.onPostExecute(responseCallback, responseModel)
            }

        }.executeOnExecutor(executor)

    }

    fun requestGetServerTime(responseCallback: INetworkCallback) {

        object : AsyncTask<Void, Void, ResponseModel>() {

            override fun doInBackground(vararg params: Void): ResponseModel? {
                try {
                    val request = Request.Builder()
                            .url(NetworkConstants.API_GET_SERVER_TIME())
                            .get()
                            .build()
                    val okHttpClient = client
                    val response = okHttpClient!!.newCall(request).execute() ?: return null
                    return ResponseModel(response)
                } catch (e: Exception) {
                    Logger.e("", e)
                    return null
                }

            }

            override fun onPostExecute(responseModel: ResponseModel?) {
                NetworkSource.onPostExecute(responseCallback, responseModel)
            }

        }.executeOnExecutor(executor)

    }

    // Dispatches the response to the callback by status code and connectivity
    private fun onPostExecute(responseCallback: INetworkCallback, responseModel: ResponseModel?) {
        // The OK code maps to onSuccess and the unauthorized code to onUnAuthorization. Any other
        // code gives onServerError when connected, or onNetworkConnectFailed when offline. No
        // response gives onFailure when connected, or onNetworkConnectFailed when offline.
        if (responseModel != null) {
            val resultCode = responseModel.resultCode
            if (resultCode == NetworkConstants.HTTP_STATUS_CODE_OK) {
                responseCallback.onSuccess(responseModel)
            } else if (resultCode == NetworkConstants.HTTP_STATUS_CODE_UNAUTHORIZED) {
                responseCallback.onUnAuthorization()
            } else {
                // Connectivity is checked when the result is dispatched, not when the request was
                // sent, so an error status received while now offline is reported as a network
                // failure.
                if (CommonUtil.isCurrNetwork()) {
                    responseCallback.onServerError(responseModel)
                } else {
                    responseCallback.onNetworkConnectFailed()
                }
            }
        } else if (CommonUtil.isCurrNetwork()) {
            responseCallback.onFailure()
        } else {
            responseCallback.onNetworkConnectFailed()
        }
    }
}
