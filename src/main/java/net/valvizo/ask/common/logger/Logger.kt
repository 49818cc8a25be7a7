package net.valvizo.ask.common.logger

import android.util.Log

import net.valvizo.ask.R
import net.valvizo.ask.common.application.GlobalApplication

//[Class 설명] - logger class 선언하기
//[Class Dependency]
// Android System
class Logger {
    //[companion obj 변수 정의부]
    companion object {

        /**
         * Set when the companion first loads, so GlobalApplication.instance must already be
         * assigned before Logger is first used.
         */
        val TAG = GlobalApplication.instance.resources.getString(R.string.logger_tag)

        /**
         * Only d() checks this flag; both e() overloads always log.
         */
        @JvmField
        var isDebug = false
        //debug 변수

        @JvmStatic
        //[logger d 함수 설명] - throwable과 함께 logger 확인하기 위한 디버깅 함수
        fun d(msg: String?, throwable: Throwable) {
            if (isDebug)
                Log.d(TAG, msg ?: "null", throwable)
        }

        @JvmStatic
        //[logger e 함수 설명] - 문자열 메시지 출력하기 위한 함수
        fun e(msg: String?) {
            Log.e(TAG, msg ?: "null")
        }

        @JvmStatic
        //[logger e 함수 설명] - throwable과 함께 logger 확인하기 위한 함수
        fun e(msg: String?, throwable: Throwable) {
            Log.e(TAG, msg ?: "null", throwable)
        }
    }
    //[전체 선언부 종료]
}
