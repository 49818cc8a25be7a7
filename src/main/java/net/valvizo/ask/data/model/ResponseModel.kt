/*
 * Copies an OkHttp response's status code, message and body text into plain fields; resultCode
 * stays -1 when built without a response.
 */
package net.valvizo.ask.data.model

import java.io.IOException

import okhttp3.Response

class ResponseModel() {
    var resultCode: Int = -1
    var resultMessage: String? = null
    var resultBody: String? = null

    @Throws(IOException::class)
    constructor(response: Response) : this() {
        resultCode = response.code
        resultMessage = response.message
        resultBody = response.body!!.string()
    }
}
