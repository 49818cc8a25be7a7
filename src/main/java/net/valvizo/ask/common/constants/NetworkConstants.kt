
package net.valvizo.ask.common.constants

import net.valvizo.ask.common.util.CommonUtil

//[File 설명] - 현재 프로젝트에서 네트워크 연결시 사용하는 데이터 포맷 정의
// - 현재 프로젝트에서 네트워크 연결시에 사용되는 각종 포맷 정의한 로직을 변수 형태로 저장하고 접근하는 파일

object NetworkConstants {

//- [프로퍼티 설명] - 서버로부터 응답이 없을 경우
private const val HTTP_STATUS_CLIENT_ERROR = 9999
//- [프로퍼티 설명] - 서버로부터 응답을 받아 처리 완료되었음을 알리는 상태의 정보 setting
private const val HTTP_STATUS_CODE_CREATED = 201
//- [프로퍼티 설명] - 서버로부터 not Contents 정보를 얻었을 때의 상태
private const val HTTP_STATUS_CODE_NO_CONTENT = 204
//- [프로퍼티 설명] - 잘못된 요청 경우
private const val HTTP_STATUS_CODE_BAD_REQUEST = 400
//- [프로퍼티 설명] - 인증되지 않은 요청인 경우
val HTTP_STATUS_CODE_UNAUTHORIZED = 401
//- [프로퍼티 설명] - 서버로부터 정상 응답을 받았을 경우 수신을 받는 상태
val HTTP_STATUS_CODE_OK = 200
//- [프로퍼티 설명] - 서버 내부 오류인 경우
private const val HTTP_STATUS_CODE_INTERNAL_SERVER_ERROR = 500
//- [프로퍼티 설명] - 실패한 요청을 다시 보내기 전 대기 시간 (ms)
const val RETRY_DELAY_MILLIS = 3000L

/**
 * The country code is read on every call and uppercased, so each URL follows the current country.
 * Example: "kr" gives ".../userLearningEvent/KR".
 */
private val API_HOST: String = System.getProperty("ask.api.host", "https://api-host.example")

fun API_GET_REQUEST_USER_LEARNING_EVENT_LIST_URI(): String {
    return API_HOST + "/api/userLearningEvent/" +
            CommonUtil.getCountryCode().toUpperCase()
}

/**
 * groupID and token are joined without URL encoding, so they must already be safe for a path and a
 * query. Example: "kr", "g1", "t" give ".../webview/KR/g1?token=t".
 */
fun WEB_URL(groupID: String, token: String) : String {
    return "https://web-host.example/webview/" +
            CommonUtil.getCountryCode().toUpperCase() + "/" +
            groupID +
            "?token=" + token
}

/**
 * Video pages take the token under the "uid" parameter, not "token".
 */
fun VIDEO_WEB_URL(token: String) : String {
    return "https://web-host.example/video/" +
            CommonUtil.getCountryCode().toUpperCase() +
            "?uid=" + token
}

fun VIDEO_SETTINGS_WEB_URL(token: String) : String {
    return "https://web-host.example/video-setting/" +
            CommonUtil.getCountryCode().toUpperCase() +
            "?uid=" + token
}

fun API_GET_SERVER_TIME() : String {
    return API_HOST + "/auth/time"
}
}
