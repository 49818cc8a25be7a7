
/*
 * Stores app settings in a private preferences file named ASK, fetched from the application
 * instance on every call. The typed setters write through apply and the getters read with a
 * default. Because apply updates memory at once, a value read right after it is set is already
 * visible. The lower section wraps these helpers with fixed keys and defaults, and the push token
 * is stored only in encrypted form.
 */
package net.valvizo.ask.common.util

import android.content.Context
import android.content.SharedPreferences
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.EncryptUtil.getDESDecrypt
import net.valvizo.ask.common.util.EncryptUtil.getDESEncrypt

object SharedPreferencesUtil {

private fun getSharedPredPreferense(): SharedPreferences {
    return GlobalApplication.instance.getSharedPreferences("ASK", Context.MODE_PRIVATE)
}

private fun getEditor(): SharedPreferences.Editor {
    return getSharedPredPreferense().edit()
}

/**
 * apply writes to disk in the background and returns no success result, so a failed write is not
 * reported here.
 */
fun setString(key: String, value: String) {
    getEditor().apply {
        putString(key, value)
        apply()
    }
}

/**
 * A missing key reads as an empty string, and the elvis operator covers the nullable platform
 * return.
 */
fun getString(key: String): String {
    return getString(key, "") ?: ""
}

fun getString(key: String, defaultValue: String): String? {
    return getSharedPredPreferense().getString(key, defaultValue)
}

fun setInt(key: String, value: Int) {
    getEditor().apply {
        putInt(key, value)
        apply()
    }
}

fun getInt(key: String, defaultValue: Int): Int {
    return getSharedPredPreferense().getInt(key, defaultValue)
}

fun setBoolean(key: String, value: Boolean) {
    getEditor().apply {
        putBoolean(key, value)
        apply()
    }
}

fun getBoolean(key: String, defaultValue: Boolean): Boolean {
    return getSharedPredPreferense().getBoolean(key, defaultValue)
}

// ======================================= ASK common

fun getPushToken(): String {
    // A missing token reaches the decrypt step as an empty string, and any exception is logged and
    // returns an empty token.
    val storedToken = getString("ASK_PUSH_TOKEN")
    return try {
        getDESDecrypt(storedToken)
    } catch (e: Exception) {
        Logger.e("", e)
        ""
    }
}

fun setPushToken(pushToken: String) {
    // If encryption throws, an empty string is stored and replaces any earlier token.
    val newToken: String = try {
        getDESEncrypt(pushToken)
    } catch (e: Exception) {
        Logger.e("", e)
        ""
    }

    setString("ASK_PUSH_TOKEN", newToken)
}

/** 가이드 화면 보기 여부 설정 */
fun setShowTutorial(isShowTutorial: Boolean) {
    setBoolean("ASK_SHOW_TUTORIAL", isShowTutorial)
}

/** 가이드 화면 보기 여부 가져옴 */
fun isShowTutorial(): Boolean {
    return getBoolean("ASK_SHOW_TUTORIAL", true)
}

/** 기능 가이드 보기 여부 설정 */
fun setShowGuidance(guidanceType: String, isShowGuidance: Boolean) {
    // Each guidance type gets its own key, so type "quiz" becomes ASK_SHOW_GUIDANCE_quiz. Unset
    // types default to showing.
    setBoolean("ASK_SHOW_GUIDANCE_$guidanceType", isShowGuidance)
}

/** 기능 가이드 보기 여부 가져오기 */
fun isShowGuidance(guidanceType: String): Boolean {
    return getBoolean("ASK_SHOW_GUIDANCE_$guidanceType", true)
}

/** 알림 시간(시) */
fun setAlarmTimeHour(hour: Int) {
    setInt("ASK_ALARM_SETTING_HOUR", hour)
}

/** 알림 시간(시) 가져오기 */
fun getAlarmTimeHour(): Int {
    // If nothing was saved, this and the minute getter together read as 12:00.
    return getInt("ASK_ALARM_SETTING_HOUR", 12)
}

/** 알림 시간(분) */
fun setAlarmTimeMinute(minute: Int) {
    setInt("ASK_ALARM_SETTING_MINUTE", minute)
}

/** 알림 시간(분) 가져오기 */
fun getAlarmTimeMinute(): Int {
    return getInt("ASK_ALARM_SETTING_MINUTE", 0)
}

/** 알람 설정 */
fun setAlarm(isAlarm: Boolean) {
    setBoolean("ASK_ALARM_SETTING", isAlarm)
}

/** 알람 설정 값 가져오기 */
fun isAlarm(): Boolean {
    return getBoolean("ASK_ALARM_SETTING", false)
}

/** 학습 단어 수 설정 */
fun setLearningWordCount(count: Int) {
    setInt("ASK_LEARNING_WORD_COUNT", count)
}

/** 학습 단어 수 가져오기*/
fun getLearningWordCount(): Int {
    // Defaults to 10 words when no count was ever set.
    return getInt("ASK_LEARNING_WORD_COUNT", 10)
}

/** 로그인 타입 설정*/
fun setLoginType(type: String) {
    setString("ASK_LOGIN_TYPE", type)
}

/** 로그인 타입 가져오기*/
fun getLoginType(): String {
    // Returns an empty string if no login type was saved.
    return getString("ASK_LOGIN_TYPE")
}

/** 알람 권한 팝업*/
fun setPermissionDialogConfirm(isShowPermission: Boolean) {
    setBoolean("ASK_SHOW_PERMISSION", isShowPermission)
}

/** 알람 권한 팝업 */
fun isPermissionDialogConfirm(): Boolean {
    // Defaults to false until a confirmation has been recorded.
    return getBoolean("ASK_SHOW_PERMISSION", false)
}
}
