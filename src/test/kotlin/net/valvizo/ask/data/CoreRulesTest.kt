package net.valvizo.ask.data

import android.content.Context
import android.net.ConnectivityManager
import net.valvizo.ask.TestSupport
import net.valvizo.ask.common.application.GlobalApplication
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.ResponseModel
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.INetworkCallback
import net.valvizo.ask.data.source.NetworkSource
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Before
    fun setUp() = TestSupport.reset()

    /** Which callback NetworkSource picks for the learning-list request with this token. */
    private fun dispatch(token: String): String {
        // Each callback writes its own label, so the returned string names the one that fired;
        // settle loops until one has.
        var outcome = ""
        NetworkSource.requestGetUserLearningList(token, object : INetworkCallback {
            override fun onSuccess(responseModel: ResponseModel) { outcome = "success" }
            override fun onFailure() { outcome = "failure" }
            override fun onNetworkConnectFailed() { outcome = "network" }
            override fun onServerError(responseModel: ResponseModel) { outcome = "server ${responseModel.resultCode}" }
            override fun onUnAuthorization() { outcome = "unauthorized" }
        })
        TestSupport.settle { outcome.isNotEmpty() }
        return outcome
    }

    @Test
    fun responsesAreDispatchedByStatusAndConnectivity() {
        // A token that is not an ID token reaches onUnAuthorization.
        assertEquals("unauthorized", dispatch("not-a-token"))
        TestSupport.signUp(name = null)
        val token = FirebaseAuth.getInstance().currentUser!!.getIdToken(true).result!!.token!!
        // a user without a document: the server answers 404
        assertEquals("server 404", dispatch(token))
        // This sign-up has a name, so it writes a user document, and that user's token gets
        // success.
        TestSupport.signUp("lee@example.com")
        assertEquals("success", dispatch(FirebaseAuth.getInstance().currentUser!!.getIdToken(true).result!!.token!!))
        val cm = GlobalApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, dispatch reports the connectivity callback whatever token is
        // given.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("network", dispatch(token))
    }

    /**
     * startDaysAgo moves the benefit's start back by whole days of 86,400,000 ms; null leaves no
     * benefit set.
     */
    private fun user(membership: String, startDaysAgo: Int? = null, dayCount: Int = 0) = UserModel().apply {
        this.membership = membership
        if (startDaysAgo != null) benefit = UserModel.Benefit().apply {
            startDate = Date(System.currentTimeMillis() - startDaysAgo * 86400000L)
            this.dayCount = dayCount
        }
    }

    @Test
    fun expiryFollowsTheMembership() {
        // For an F membership, 10 days after start with 7 days counted is expired; with 30 days
        // counted it is not.
        UserSource.mUserModel = user("F", startDaysAgo = 10, dayCount = 7)
        assertTrue(UserSource.checkExpired())
        UserSource.mUserModel = user("F", startDaysAgo = 10, dayCount = 30)
        assertFalse(UserSource.checkExpired())
        // An S membership is not expired even 100 days past its start with 30 days counted.
        UserSource.mUserModel = user("S", startDaysAgo = 100, dayCount = 30)
        assertFalse(UserSource.checkExpired())
        // a free member's time is renewed once the server clock has moved to another day
        UserSource.mUserModel = user("N")
        GlobalApplication.instance.mServerTime = Date()
        assertFalse(UserSource.checkExpired())
        GlobalApplication.instance.mServerTime = Date(System.currentTimeMillis() - 86400000L)
        // The assertion only runs when yesterday's day of the month is smaller than today's, so on
        // the first of a month it is skipped.
        if (GlobalApplication.instance.mServerTime!!.date < Date().date) assertTrue(UserSource.checkExpired())
    }

    @Test
    fun studyTimeReadsAsMinutesAndSecondsOfTwoDigits() {
        val context = GlobalApplication.instance
        // 605 s is 10 min 5 s and 65 s gives 01:05. 3905 s is 1 h 5 min 5 s, shown with an hour
        // field that is not padded.
        assertEquals("10:05", CommonUtil.limitTimeFormat(context, 605))
        assertEquals("01:05", CommonUtil.limitTimeFormat(context, 65))
        assertEquals("1:05:05", CommonUtil.limitTimeFormat(context, 3905))
        assertEquals("00:00", CommonUtil.limitTimeFormat(context, 0))
    }

    @Test
    fun thePushTokenIsKeptEncrypted() {
        SharedPreferencesUtil.setPushToken("push-123")
        assertEquals("push-123", SharedPreferencesUtil.getPushToken())
        // The raw value stored under ASK_PUSH_TOKEN must differ from the token, while the getter
        // returns the token decoded.
        assertNotEquals("push-123", SharedPreferencesUtil.getString("ASK_PUSH_TOKEN"))
    }

    @Test
    fun aDeviceWriteThatFailsIsReported() {
        // a signed-in user whose document is gone: each way of writing the device list fails
        TestSupport.signUp(name = null)
        SharedPreferencesUtil.setPushToken("push-new")
        fun device(id: String) = LearningListModel.DeviceInfo().apply { deviceToken = id; pushToken = "push-old" }
        val here = GlobalApplication.instance.getDeviceID()
        // The four device lists are null, empty, another device only, and this device, covering
        // each case of checkDeviceID's list handling.
        for (devices in listOf(null, emptyList(), listOf(device("other")), listOf(device(here)))) {
            UserSource.mUserModel = UserModel().apply { deviceInfo = devices }
            var outcome = ""
            UserSource.checkDeviceID(object : UserSourceInterface {
                override fun onSuccess(userModel: UserModel?) { outcome = "success" }
                override fun onFailure(error: String?) { outcome = "failure" }
            })
            // A 2-second limit: settle fails the test if no callback arrives in time.
            TestSupport.settle(2000) { outcome.isNotEmpty() }
            assertEquals("failure", outcome)
        }
    }

    @Test
    @Config(qualifiers = "ru-rKZ")
    fun russianSpeakingCountriesShareTheRussianPages() {
        // Under the ru-rKZ qualifier getCountryCode gives RU, not KZ; getCountryZipCode maps KZ to
        // 7 and FR to 82.
        assertEquals("RU", CommonUtil.getCountryCode())
        assertEquals(7, CommonUtil.getCountryZipCode("KZ"))
        assertEquals(82, CommonUtil.getCountryZipCode("FR"))
    }
}
