
/*
 * Keeps the signed-in user's Firestore document in collection "user" and caches it in mUserModel,
 * which most methods read or replace. Writes go through updateUser, which re-reads the document
 * with getUserRefresh so the cache and callbacks always receive the stored state. Device
 * registration is driven by checkDeviceID, which chooses between a first-device write, a
 * push-token update, adding a second device, or refusing a third. Membership expiry and the D-day
 * count use benefit dates, compared against local time shifted by the server time difference.
 * Access records and pre-update snapshots of the user go to separate collections.
 */
package net.valvizo.ask.data.source

import android.os.Build
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.ResponseModel
import net.valvizo.ask.data.model.UserModel

object UserSource {

/**
 * One Firestore instance is shared by every read and write in this object.
 */
private val db = FirebaseFirestore.getInstance()

/**
 * Cached user document: replaced on every successful fetch or device write, cleared after
 * deleteUser, and served by getUser without a fetch once set.
 */
var mUserModel: UserModel? = null
    /**
     * The JVM names differ from the default accessor names so they do not clash with the explicit
     * getMUserModel and setMUserModel below.
     */
    @JvmName("mUserModel") get
    @JvmName("mUserModel") set
fun getMUserModel() = mUserModel
fun setMUserModel(userModel: UserModel?) { mUserModel = userModel }
/**
 * Computed on every read through getDDay, so reading it needs a cached model whose benefit and
 * startDate are non-null.
 */
val dDay: Int @JvmName("dDay") get() = getDDay()

/**
 * Forces a token refresh (true) instead of a cached token, then reports one of three outcomes: the
 * token, the exception text, or onNoCurrentUser when nobody is signed in.
 */
fun getToken(userTokenInterface: UserTokenInterface){
    FirebaseAuth.getInstance().currentUser?.let {
        it
            .getIdToken(true)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val idToken: String? = task.result!!.token

                    userTokenInterface.onSuccess(idToken!!)
                } else {
                    // Handle error -> task.getException();
                    userTokenInterface.onFailure(task.exception.toString())
                }
            }
    } ?: userTokenInterface.onNoCurrentUser()
}

/**
 * Overwrites the whole document with the model, so userId must be set; the caller's callback only
 * fires after updateUserFirstDevice has added the device fields and the document has been re-read.
 */
fun setUser(userModel: UserModel, userSourceInterface: UserSourceInterface){
    db.collection("user")
        .document(userModel.userId!!)
        .set(userModel)
        .addOnSuccessListener {
            // device 정보 등록 logic
            updateUserFirstDevice(userSourceInterface)

        }.addOnFailureListener { e ->
            userSourceInterface.onFailure("${e.toString()}")
        }
}

/**
 * With logFlag true, the cached model is first appended to the change log, which needs mUserModel
 * to be non-null. Firestore update fails when the document does not exist. On success the document
 * is fetched again, so the callback gets the merged result and the cache is replaced.
 */
fun updateUser(logFlag: Boolean, firebaseUser: FirebaseUser, data: Map<String, Any?>, userSourceInterface: UserSourceInterface){

    if(logFlag == true){
        setUserLog()
    }
    db.collection("user")
        .document(firebaseUser.uid)
        .update(data)
        .addOnCompleteListener { task ->
            if(task.isSuccessful == true){
                getUserRefresh(firebaseUser.uid, userSourceInterface)
            }else{
                userSourceInterface.onFailure("${task.exception.toString()}")
            }
        }
}


/**
 * Removes the Firestore document first and the auth account only after that succeeds. Nothing is
 * called back when no user is signed in.
 */
fun deleteUser( userSourceInterface: UserSourceInterface)
{
    var user = FirebaseAuth.getInstance().currentUser
    if(user != null){
        var userRef = db.collection("user").document(user!!.uid)
        userRef.delete().addOnCompleteListener { task ->
        if(task.isSuccessful == true){
                Log.e("Delete", "userRef.delete")
                Log.e("Delete", "user.delete")
                // user 콜렉션에서 삭제한 뒤 authentication 에서도 삭제
                user!!.delete().addOnCompleteListener { deleteTask ->
                    if (deleteTask.isSuccessful) {
                        FirebaseAuth.getInstance().signOut()
                        // The last cached model is passed on before the cache is cleared, so the
                        // caller still sees the deleted user's data.
                        userSourceInterface.onSuccess(mUserModel)
                        mUserModel = null
                    } else {
                        userSourceInterface.onFailure("${deleteTask.exception.toString()}")
                    }
                }
            }else{
                userSourceInterface.onFailure("${task.exception.toString()}")
            }
        }
    }
}

/**
 * Always reads from the server and overwrites the cache. When the document is missing, toObject
 * yields null and onSuccess receives null.
 */
fun getUserRefresh(userUID: String, userSourceInterface: UserSourceInterface){
    db.collection("user")
        .document(userUID!!)
        .get()
        .addOnCompleteListener { task ->
            if(task.isSuccessful == true){
                mUserModel = (task.result as DocumentSnapshot).toObject(UserModel::class.java)
                userSourceInterface.onSuccess(mUserModel)
            }else{
                userSourceInterface.onFailure("${task.exception.toString()}")
            }
        }
}

fun getUser(userSourceInterface: UserSourceInterface){
    // Requires a signed-in user; a null currentUser throws here.
    val firebaseUser = FirebaseAuth.getInstance().currentUser!!
    getUser(firebaseUser.uid, userSourceInterface)
}

fun getUser(userUID: String, userSourceInterface: UserSourceInterface){
    // Any cached model is returned as is, without reading userUID; only an empty cache leads to a
    // fetch, whose result is then cached.
    if(mUserModel != null){
        userSourceInterface.onSuccess(mUserModel)
    }else{
        db.collection("user")
            .document(userUID)
            .get()
            .addOnCompleteListener { task ->
                if(task.isSuccessful == true){
                    mUserModel = (task.result as DocumentSnapshot).toObject(UserModel::class.java)
                    userSourceInterface.onSuccess(mUserModel)
                }else{
                    userSourceInterface.onFailure("${task.exception.toString()}")
                }
            }
    }
}

/**
 * Four outcomes: onLogOut when not signed in, onUserInfoRegister when signed in but no user
 * document exists (null model), onLogin when it exists, and onFailure on a read error.
 */
fun getLoginStatus(userLoginStatusInterface: UserLoginStatusInterface){
    FirebaseAuth.getInstance().currentUser?.let { user ->
        getUserRefresh(user.uid, object: UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                userModel?.let{
                    userLoginStatusInterface.onLogin()
                }?: run{
                    userLoginStatusInterface.onUserInfoRegister()
                }
            }
            override fun onFailure(error: String) {
                userLoginStatusInterface.onFailure(error)
            }
        })
    } ?: run{
        userLoginStatusInterface.onLogOut()
    }
}

/**
 * Stores the remaining seconds together with a server timestamp, without a change-log entry. On
 * success the value is mirrored into the loaded learning model, if there is one; failures are
 * ignored.
 */
fun updateUserLeftTime(sec: Int){
    val data: MutableMap<String, Any?> = mutableMapOf()
    data["leftTime"] = sec
    data["leftTimeDate"] = FieldValue.serverTimestamp()
    FirebaseAuth.getInstance().currentUser!!.let{ firebaseUser->
        updateUser(false, firebaseUser, data, object: UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                LearningListSource.userLearningModel?.let{
                    it.user.leftTime = sec
                }
            }
            override fun onFailure(error: String) {
            }
        })
    }
}

/**
 * Writes a one-entry deviceInfo for this device plus server timestamps for regDate,
 * membershipChangeDate and modDate. It runs after setUser and when checkDeviceID finds no
 * deviceInfo at all.
 */
private fun updateUserFirstDevice(userSourceInterface: UserSourceInterface){
    val data: MutableMap<String, Any?> = mutableMapOf()
    val map: MutableMap<String, Any?> = mutableMapOf()
    //처음 설치 시 deviceID 와 token을 뽑아와야함.

    map[GlobalApplication.instance.getDeviceID()] = true
    // The deviceToken field holds the device ID, not the push token; checkDeviceID and
    // updateDevice match devices by this field.
    map["deviceToken"] = GlobalApplication.instance.getDeviceID()
    map["pushToken"] = SharedPreferencesUtil.getPushToken()

    // The list replaces the whole deviceInfo array in the document.
    val deviceInfo: List<Map<String,Any?>> = listOf(map)

    data["deviceInfo"] = deviceInfo
    data["membershipChangeDate"] = FieldValue.serverTimestamp()
    // 회원가입 날짜 -> regDate
    data["regDate"] = FieldValue.serverTimestamp()
    data["modDate"] = FieldValue.serverTimestamp()
    FirebaseAuth.getInstance().currentUser!!.let{ firebaseUser->
        updateUser(false, firebaseUser, data, object: UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                mUserModel = userModel
                userSourceInterface.onSuccess(userModel)
            }
            override fun onFailure(error: String) {
                userSourceInterface.onFailure(error)
            }

        })
    }
}


/**
 * Needs a cached model with non-null deviceInfo. An empty list gets this device only. Otherwise
 * the new list is the existing first entry followed by this device, so entries after index 0 are
 * not carried over and the result has two entries.
 */
fun addDevice(userSourceInterface: UserSourceInterface){

    val data: MutableMap<String, Any?> = mutableMapOf()

    val map: MutableMap<String, Any?> = mutableMapOf()
    val map1: MutableMap<String, Any?> = mutableMapOf()

    if (mUserModel!!.deviceInfo!!.size == 0) {
        map[GlobalApplication.instance.getDeviceID()] = true
        map["deviceToken"] = GlobalApplication.instance.getDeviceID()
        map["pushToken"] = SharedPreferencesUtil.getPushToken()

        val deviceInfo: List<Map<String,Any?>> = listOf(map)
        data["modDate"] = FieldValue.serverTimestamp()
        data["deviceInfo"] = deviceInfo

        FirebaseAuth.getInstance().currentUser!!.let{ firebaseUser->
            updateUser(false, firebaseUser, data, object: UserSourceInterface {
                override fun onSuccess(userModel: UserModel?) {
                    mUserModel = userModel
                    userSourceInterface.onSuccess(userModel)
                }
                override fun onFailure(error: String) {
                    userSourceInterface.onFailure(error)
                }

            })
        }
    }else {
        // 기존 첫번째 device 는 그대로 두고 현재 device 를 두번째로 추가
        map[mUserModel!!.deviceInfo!![0].deviceToken!!] = true
        map["deviceToken"] = mUserModel!!.deviceInfo!![0].deviceToken!!
        map["pushToken"] = mUserModel!!.deviceInfo!![0].pushToken

        map1[GlobalApplication.instance.getDeviceID()] = true
        map1["deviceToken"] = GlobalApplication.instance.getDeviceID()
        map1["pushToken"] = SharedPreferencesUtil.getPushToken()

        val deviceInfo: List<Map<String,Any?>> = listOf(map,map1)

        data["modDate"] = FieldValue.serverTimestamp()
        data["deviceInfo"] = deviceInfo

        FirebaseAuth.getInstance().currentUser!!.let { firebaseUser ->
            updateUser(false, firebaseUser, data, object : UserSourceInterface {
                override fun onSuccess(userModel: UserModel?) {
                    mUserModel = userModel
                    userSourceInterface.onSuccess(userModel)
                }

                override fun onFailure(error: String) {
                    userSourceInterface.onFailure(error)
                }

            })
        }
    }

}


// token 을 갱신 해야할때
fun updateDevice(deviceToken: String, userSourceInterface: UserSourceInterface){

    // Rebuilds every cached entry in order with its device ID. Only the entry whose deviceToken
    // equals the argument gets the push token now stored in preferences; for example, with entries
    // A and B and argument B, only B's push token changes.
    val data: MutableMap<String, Any?> = mutableMapOf()

    val list = mutableListOf<MutableMap<String,Any?>>()

    for(i in 0 until mUserModel!!.deviceInfo!!.size){
        val deviceInfo = mUserModel!!.deviceInfo!![i]

        val map: MutableMap<String, Any?> = mutableMapOf()

        map[deviceInfo!!.deviceToken!!] = true
        map["deviceToken"] = deviceInfo!!.deviceToken
        // The false argument makes the comparison case-sensitive.
        if(deviceInfo!!.deviceToken.equals(deviceToken,false))
        {
            // 해당 device의 token 이 바뀔수도 있음으로 업데이트 해줌.
            map["pushToken"] = SharedPreferencesUtil.getPushToken()
        }else
            map["pushToken"] = deviceInfo!!.pushToken
        list.add(map)
    }

    data["modDate"] = FieldValue.serverTimestamp()

    data["deviceInfo"] = list

    FirebaseAuth.getInstance().currentUser!!.let{ firebaseUser->
        updateUser(false, firebaseUser, data, object: UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                mUserModel = userModel
                userSourceInterface.onSuccess(userModel)
            }
            override fun onFailure(error: String) {
                userSourceInterface.onFailure(error)
            }

        })
    }

}


/**
 * Example: stored devices [X] and this device Y gives addDevice and [X, Y]; [X, Z] gives
 * onFailure("Error Device"). An empty list also reaches addDevice, since its size 0 is below 2.
 */
fun checkDeviceID(userSourceInterface: UserSourceInterface){

    if (mUserModel!!.deviceInfo != null) { // 완전 신규가입은 아닌 상백
        var isRegistered = false

        for (deviceInfo in mUserModel!!.deviceInfo!!) {
            if (deviceInfo.deviceToken.equals(
                    GlobalApplication.instance.getDeviceID(),
                    false
                )
            ) {
                // A matching device with the same push token ends the check with onSuccess and no
                // write, even if an earlier entry had set isRegistered.
                if (SharedPreferencesUtil.getPushToken() == deviceInfo.pushToken) {
                    return userSourceInterface.onSuccess(mUserModel)
                } else { //push token이 틀렸을때 수정
                    isRegistered = true
                }
            }
        }

        if (isRegistered == true){

            // A matching device whose push token differs keeps its place in the list and only has
            // its push token rewritten.
            updateDevice(GlobalApplication.instance.getDeviceID(),userSourceInterface)

        }else{ //다른 device 번호가 등록되어 있을때
            // At most two devices can be registered per user.
            if (mUserModel!!.deviceInfo!!.size < 2) {
                addDevice(userSourceInterface)
            }else{
                // 새로운 디바이스 등록한계치에 도달시 error 보내기
         return userSourceInterface.onFailure("Error Device")
            }
        }

    }else{
        //기존에 가입되어 있지 않아 방금 가입한 경우
        return updateUserFirstDevice(userSourceInterface)
    }

}

/**
 * Returns false when nothing is cached. A missing membership counts as "N", and uppercase makes
 * "f" match "F"; any other value always returns false.
 */
fun checkExpired(): Boolean {
    var flag = false

    if(mUserModel != null){
        val membership = mUserModel!!.membership?.uppercase() ?: "N"

        if(membership == "N"){
            // Compares only the day-of-month field of the stored server time with that of the
            // server-adjusted now. When the stored day is lower, it starts a server-time request
            // and returns true right away, without waiting for it. mServerTime must be non-null.
            if(GlobalApplication.instance.mServerTime!!.date < Date(System.currentTimeMillis() + GlobalApplication.instance.mServerTimeDiff).date){
                // 서버 시간을 다시 받아와 차이값 갱신
                NetworkSource.requestGetServerTime(object : INetworkCallback {
                    override fun onSuccess(responseModel: ResponseModel) {
                        // The response body is read as epoch milliseconds. The difference is
                        // server minus local, so adding it to currentTimeMillis gives server time;
                        // for example, a server 1500 ms ahead gives a difference of 1500.
                        GlobalApplication.instance.mServerTime = Date(responseModel.resultBody.toString().toLong())
                        val date = Date()
                        GlobalApplication.instance.mServerTime!!.compareTo(date)
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        GlobalApplication.instance.mServerTimeDiff = GlobalApplication.instance.mServerTime!!.time - date.time
                    }

                    override fun onFailure() {
                    }

                    override fun onNetworkConnectFailed() {
                    }

                    override fun onServerError(responseModel: ResponseModel) {
                    }

                    override fun onUnAuthorization() {
                    }
                })
                flag = true
            }
        }else if(membership == "F"){
           // Expired once startDate plus dayCount days, at the same time of day, is earlier than
           // the server-adjusted now. For example, a start on the 1st with dayCount 30 expires
           // after that time on the 31st, rolling into the next month when needed.
           if(mUserModel!!.benefit != null && mUserModel!!.benefit!!.startDate != null){
               val dayCount = mUserModel!!.benefit!!.dayCount
               val expiredDate = Calendar.getInstance()
               expiredDate.time = mUserModel!!.benefit!!.startDate!!
               expiredDate.add(Calendar.DAY_OF_MONTH, mUserModel!!.benefit!!.dayCount)
               if(Date(expiredDate.timeInMillis).compareTo(Date(System.currentTimeMillis() + GlobalApplication.instance.mServerTimeDiff)) < 0){
                   flag = true
               }
           }
        }
    }

    return flag
}

fun getDDay(): Int{
    // Calendar days from the server-adjusted today to startDate + dayCount, plus one; needs benefit and
    // startDate set. For example, start day 5, dayCount 10 and today day 12 give 15 - 12 + 1 = 4, across months too.
    val endDate = Calendar.getInstance()
    endDate.time = mUserModel!!.benefit!!.startDate!!
    endDate.add(Calendar.DAY_OF_MONTH, mUserModel!!.benefit!!.dayCount)
    // Adding the zone offset before the integer division by 86,400,000 ms gives a local
    // calendar-day number. Time of day is ignored: 23:00 and 01:00 the next day differ by exactly
    // 1.
    val localDay = { time: Long -> (time + TimeZone.getDefault().getOffset(time)) / 86400000L }
    return (localDay(endDate.timeInMillis) - localDay(System.currentTimeMillis() + GlobalApplication.instance.mServerTimeDiff)).toInt() + 1
}

/**
 * Adds a new auto-ID record to user_access_log and requires a signed-in user. Null coordinates are
 * stored as the integer 0, and a failed write calls onFailure with an empty string.
 */
fun setAccessLog(type: Int, latitude: Double?, longitude: Double?, userSourceInterface: UserSourceInterface){
    FirebaseAuth.getInstance().currentUser!!.let{ firebaseUser ->
        val access : MutableMap<String, Any?> = mutableMapOf()
        access["userUID"] = firebaseUser.uid
        access["type"] = type
        access["deviceUID"] = GlobalApplication.instance.getDeviceID()
        // The OS is recorded as the numeric API level.
        access["deviceOS"] = Build.VERSION.SDK_INT
        access["deviceType"] = "ANDROID"
        access["latitude"] = latitude ?: 0
        access["longitude"] = longitude ?: 0
        access["regDate"] = FieldValue.serverTimestamp()


        db.collection("user_access_log")
            .add(access)
            .addOnCompleteListener { task ->
                if(task.isSuccessful == true){
                    userSourceInterface.onSuccess(null)
                }else{
                    userSourceInterface.onFailure("")
                }
            }
    }
}

/**
 * Writes the same record as the overload above, but nothing observes whether the add succeeds.
 */
fun setAccessLog(type: Int, latitude: Double?, longitude: Double?){
    FirebaseAuth.getInstance().currentUser!!.let{ firebaseUser ->
        val access : MutableMap<String, Any?> = mutableMapOf()
        access["userUID"] = firebaseUser.uid
        access["type"] = type
        access["deviceUID"] = GlobalApplication.instance.getDeviceID()
        access["deviceOS"] = Build.VERSION.SDK_INT
        access["deviceType"] = "ANDROID"
        access["latitude"] = latitude ?: 0
        access["longitude"] = longitude ?: 0
        access["regDate"] = FieldValue.serverTimestamp()


        db.collection("user_access_log")
            .add(access)

    }
}

/**
 * Appends the cached model as a new document under user_log/{uid}/user_change_log and needs both a
 * signed-in user and a cached model. updateUser calls it before issuing its update, and the add is
 * not awaited.
 */
fun setUserLog(){
    val wb = db.collection("user_log")
    FirebaseAuth.getInstance().currentUser!!.let { firebaseUser ->
        wb.document(firebaseUser.uid).collection("user_change_log")
            .add(mUserModel!!)
    }
}
}
