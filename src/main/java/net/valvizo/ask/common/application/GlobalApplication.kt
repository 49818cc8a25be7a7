package net.valvizo.ask.common.application

import android.content.Context
import android.provider.Settings
import android.support.multidex.MultiDexApplication

import com.facebook.FacebookSdk

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Date
import java.util.UUID

//[Class 설명] - GlobalApplication 로직입니다.
//- entire processing global 변수 및 application 공통 사항 정의한다 [클래스 설명 끝]
//[Class Dependency]
// Multidex Application
open class GlobalApplication : MultiDexApplication() {
    //유저 국적정보
    var mIntCountry : Int = 0
    var mStrCountry : String? = null

    //서버시간 정보 저장
    var mServerTime : Date? = null
    var mServerTimeDiff : Long = 0

    //기기 식별용 UUID
    @Volatile
    private var uuid: UUID? = null

    private val PREFS_FILE = "device_id.xml"
    private val PREFS_DEVICE_ID = "device_id"

    /**
     * Runs when the object is constructed, before onCreate, so instance is set before any activity
     * can read it.
     */
    init {
        // 프로젝트 내부 모든 액티비티에서 접근가능하게 해주기 위한 instance 설정
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        FacebookSdk.sdkInitialize(applicationContext)

        if (uuid == null) {
            if (uuid == null) {
                // The id is saved once and read back afterwards, so the same UUID is kept across
                // restarts until app data is cleared.
                val prefs = applicationContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                val id = prefs.getString(PREFS_DEVICE_ID, null)

                if (id != null) {
                    uuid = UUID.fromString(id)
                } else {
                    val cs = Charset.forName("utf8")
                    val androidId = Settings.Secure.getString(
                        applicationContext.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )

                    // nameUUIDFromBytes is a hash (type 3), so the same android_id always gives
                    // the same UUID. Only the listed value, or a device with no android_id at all,
                    // falls back to a random one.
                    uuid = try {
                        // 여러 기기에서 공통으로 나오는 android_id 값이면 랜덤 UUID 사용
                        if (androidId != null && "9774d56d682e549c" != androidId) {
                            UUID.nameUUIDFromBytes(androidId.toByteArray(cs))
                        } else {
                            UUID.randomUUID()
                        }
                    } catch (e: UnsupportedEncodingException) {
                        throw RuntimeException(e)
                    }
                    // commit() writes synchronously, so the id is stored before onCreate returns.
                    prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit()
                }
            }
        }
    }

    //[onTerminate 함수 설명] - 프로젝트 종료시에 발생하는 함수.
    override fun onTerminate() {
        super.onTerminate()
    }

    //[getters/setters]
    fun getDeviceID(): String = uuid.toString()

    companion object {
        // 현재 프로젝트 내에서 전역 컨텍스트를 사용할 수 있도록 구현
        lateinit var instance: GlobalApplication
    }
}
//[Class 선언부 끝]
