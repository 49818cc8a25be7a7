/*
 * Robolectric tests for the membership screens: the info screen for each membership type, the
 * intro page, a rejected application, the purchase list, the academy application form and in-app
 * purchases. user() signs a user up with the given document fields and loads the list. Some tests
 * reset and sign up again with a different email to cover more cases within one test. The store
 * tests play Google Play Billing from the test side. An item tap with nothing reported grants
 * nothing, while a purchase placed in ownedPurchases and reported through onPurchasesUpdated is
 * consumed, recorded and granted. Results are read from the user document, the purchase collection
 * and the user's change log.
 */
package net.valvizo.ask.scene.more.memberShip

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.FirebaseFirestore
import net.valvizo.ask.R
import net.valvizo.ask.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class MemberShipTest {

    @Before
    fun setUp() = TestSupport.reset()

    private fun user(fields: Map<String, Any?>, email: String = "mina@example.com"): String {
        val uid = TestSupport.signUp(email, fields = fields)
        TestSupport.loadList()
        return uid
    }

    private fun info() = Robolectric.buildActivity(MemberShipInfoActivity::class.java).setup().get()
    private fun text(screen: android.app.Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun shown(screen: android.app.Activity, id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun theInfoScreenFollowsTheMembership() {
        // a 30-day pass begun 27 days ago (a pass that has ended is ended by the server)
        val start = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -27) }
        user(mapOf("membership" to "F", "benefit" to mapOf("startDate" to start.timeInMillis, "dayCount" to 30)))
        var screen = info()
        assertEquals(screen.getString(R.string.membership_type_f), text(screen, R.id.memberShipType_TextView))
        assertTrue(screen.findViewById<View>(R.id.memberShipType_TextView).isShown)
        // The end date shown is the start plus 30 days. The Long literal keeps 30 × 86,400,000 ms
        // (2,592,000,000) from overflowing Int, and only the first 10 characters, the yyyy.MM.dd
        // date, are compared.
        assertEquals(SimpleDateFormat("yyyy.MM.dd").format(start.timeInMillis + 30 * 86400000L), text(screen, R.id.memberShipBenefit_TextView).substring(0, 10))
        assertTrue(shown(screen, R.id.memberShipAcademy_Button))
        // An F member gets the academy button but not the personal upgrade button.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.memberShipPersonal_Button).visibility)
        // a free-pass holder's academy button asks first, then opens the academy form
        screen.findViewById<Button>(R.id.memberShipAcademy_Button).performClick()
        val dialog = TestSupport.awaitDialog()
        assertEquals(screen.getString(R.string.academy_upgrade_dialog_title), TestSupport.title(dialog))
        // The dialog's right button confirms and opens the academy form.
        dialog.findViewById<Button>(R.id.dialogRight_Button).performClick()
        assertEquals(MemberShipUpgradeAcademyActivity::class.java, TestSupport.nextStarted(screen))

        TestSupport.reset()
        user(mapOf("membership" to "A", "academyName" to "Hangang Academy", "academyEmail" to "office@hangang.example"), "a@example.com")
        screen = info()
        assertEquals(screen.getString(R.string.membership_type_a), text(screen, R.id.memberShipType_TextView))
        assertEquals("Hangang Academy", text(screen, R.id.memberShipAcademy_TextView))
        // An A member sees the academy name, a manager line made of the academy email followed by
        // a newline and a dash, and no academy button.
        assertEquals("office@hangang.example\n-", text(screen, R.id.memberShipManager_TextView))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.memberShipAcademy_Button).visibility)

        TestSupport.reset()
        user(mapOf("membership" to "N"), "n@example.com")
        screen = info()
        assertEquals(screen.getString(R.string.membership_type_n), text(screen, R.id.memberShipType_TextView))
        assertTrue(screen.findViewById<View>(R.id.memberShipType_TextView).isShown)
        // An N member has both upgrade buttons, each opening its own form.
        screen.findViewById<Button>(R.id.memberShipPersonal_Button).performClick()
        assertEquals(MemberShipUpgradeUserActivity::class.java, TestSupport.nextStarted(screen))
        screen.findViewById<Button>(R.id.memberShipAcademy_Button).performClick()
        assertEquals(MemberShipUpgradeAcademyActivity::class.java, TestSupport.nextStarted(screen))
    }

    @Test
    fun theIntroPageOpensWithTheUsersToken() {
        val uid = user(mapOf("membership" to "N"))
        val intro = Robolectric.buildActivity(MemberShipIntroActivity::class.java).setup().get()
        val web = intro.findViewById<android.webkit.WebView>(R.id.memberShipIntro_WebView)
        TestSupport.settle { shadowOf(web).lastLoadedUrl != null }
        // The intro page URL also carries the user's ID token, which resolves back to the uid.
        val url = shadowOf(web).lastLoadedUrl
        assertTrue(url, url.startsWith("https://app-pages.example/board/policy/EN/membership?token="))
        assertEquals(uid, com.google.firebase.auth.FirebaseAuth.uidOfIdToken(url.substringAfter("token=")))
    }

    @Test
    fun aRejectedApplicationIsAcknowledgedAndResetToN() {
        // the status is read in either case
        for ((status, email) in listOf("R" to "mina@example.com", "r" to "lee@example.com")) {
            // Each round resets and signs up a different email, so the two users never share a
            // document.
            TestSupport.reset()
            val uid = user(mapOf("membershipStatus" to status), email)
            val screen = info()
            assertEquals(screen.getString(R.string.membership_status_r), text(screen, R.id.memberShipStatus_TextView))
            // Tapping the rejected status and then the dialog's left button stores N, updates the
            // label and adds exactly one change log entry.
            screen.findViewById<View>(R.id.memberShipStatus_Layout).performClick()
            TestSupport.awaitDialog().findViewById<Button>(R.id.dialogLeft_Button).performClick()
            TestSupport.settle { TestSupport.userDoc(uid)!!["membershipStatus"] == "N" }
            assertEquals(screen.getString(R.string.membership_status_n), text(screen, R.id.memberShipStatus_TextView))
            assertEquals(1, TestSupport.docs("user_log/$uid/user_change_log").size)
        }
    }

    @Test
    fun thePurchaseListShowsTheUsersPurchases() {
        val uid = user(mapOf("purchaseFlag" to true))
        FirebaseFirestore.getInstance().collection("purchase").document(uid).set(mapOf("list" to listOf(
                mapOf("orderId" to "GPA.1", "productId" to "p000003", "productName" to "30-day pass (ASK)", "purchaseToken" to "t1",
                        "price" to "USD 3.99", "isCanceled" to false, "period" to 30, "productType" to "C", "regDate" to 1767225600000L))))
        val screen = info()
        screen.findViewById<View>(R.id.memberShipPurchase_Layout).performClick()
        val list = Robolectric.buildActivity(PurchaseListActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.purchaseList_RecyclerView)
        TestSupport.settle { rows.childCount == 1 }
        // The row shows the stored product name with the parenthesised part removed, keeping the
        // trailing space, and the price as stored.
        assertEquals("30-day pass ", rows.getChildAt(0).findViewById<TextView>(R.id.itemName_TextView).text.toString())
        assertEquals("USD 3.99", rows.getChildAt(0).findViewById<TextView>(R.id.itemPrice_TextView).text.toString())
    }

    @Test
    fun anAcademyApplicationIsWrittenToTheUser() {
        val uid = user(mapOf("membership" to "N"))
        val form = Robolectric.buildActivity(MemberShipUpgradeAcademyActivity::class.java).setup().get()
        TestSupport.settle { form.findViewById<Spinner>(R.id.country_Spinner).adapter != null }
        // Submitting before anything is chosen shows the error text.
        form.findViewById<Button>(R.id.academy_Button).performClick()
        assertTrue(shown(form, R.id.academyError_TextView))

        // Each spinner gets its adapter only after a choice in the one before it: country, then
        // city, then academy.
        form.findViewById<Spinner>(R.id.country_Spinner).setSelection(1)
        TestSupport.settle { form.findViewById<Spinner>(R.id.city_Spinner).adapter != null }
        form.findViewById<Spinner>(R.id.city_Spinner).setSelection(1)
        TestSupport.settle { form.findViewById<Spinner>(R.id.academy_Spinner).adapter != null }
        form.findViewById<Spinner>(R.id.academy_Spinner).setSelection(1)
        TestSupport.settle { text(form, R.id.academy_TextView) == "Hangang Academy" }
        form.findViewById<Button>(R.id.academy_Button).performClick()
        // A submitted application sets membershipStatus to A and copies the academy's id and phone
        // number into the user document, then shows the success dialog.
        TestSupport.settle { TestSupport.userDoc(uid)!!["membershipStatus"] == "A" }
        val doc = TestSupport.userDoc(uid)!!
        assertEquals("A1", doc["academy"])
        assertEquals("+82-2-0000-0001", doc["academyPhoneNumber"])
        assertEquals(form.getString(R.string.academy_apply_success_title), TestSupport.title(TestSupport.awaitDialog()))
    }

    @Test
    fun anUnpaidPurchaseGrantsNothing() {
        val uid = user(mapOf("membership" to "N"))
        val store = Robolectric.buildActivity(MemberShipUpgradeUserActivity::class.java).setup().get()
        val item = store.findViewById<View>(R.id.purchaseInAppItem3)
        TestSupport.settle { item.findViewById<TextView>(R.id.itemName_TextView).text.isNotEmpty() }
        // The store labels its in-app and subscription items by product id.
        assertEquals("ASK p000003", item.findViewById<TextView>(R.id.itemName_TextView).text.toString())
        assertEquals("ASK p100001", store.findViewById<View>(R.id.purchaseSubsItem1).findViewById<TextView>(R.id.itemName_TextView).text.toString())
        item.performClick()
        // After the tap, with no purchase reported, membership stays N and no purchase document
        // exists.
        TestSupport.settle { true }
        assertEquals("N", TestSupport.userDoc(uid)!!["membership"])
        assertNull(FirebaseFirestore.getInstance().collection("purchase").document(uid).get().result!!.data)
    }

    @Test
    fun aPaidPassIsConsumedRecordedAndGranted() {
        val uid = user(mapOf("membership" to "N"))
        val store = Robolectric.buildActivity(MemberShipUpgradeUserActivity::class.java).setup().get()
        TestSupport.settle { store.findViewById<View>(R.id.purchaseInAppItem3).findViewById<TextView>(R.id.itemName_TextView).text.isNotEmpty() }
        // test code alone plays a paid store: the user owns the pass and Play reports the purchase
        val purchase = Purchase("""{"orderId":"GPA.9","productId":"p000003","purchaseToken":"tok-9","type":"inapp"}""", "sig")
        BillingClient.ownedPurchases().add(purchase)
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, mutableListOf(purchase))
        TestSupport.settle { TestSupport.userDoc(uid)!!["membership"] == "F" }

        // The reported purchase is consumed, so nothing stays owned. The user document gets the
        // 30-day benefit, purchaseFlag and a purchaseList holding the order. The purchase
        // collection keeps the order with consumptionState 1 and the store's product name, and one
        // change log entry is written.
        assertTrue(BillingClient.ownedPurchases().isEmpty())
        val doc = TestSupport.userDoc(uid)!!
        assertEquals(30, (doc["benefit"] as Map<*, *>)["dayCount"])
        assertEquals(true, doc["purchaseFlag"])
        assertEquals("GPA.9", ((doc["purchaseList"] as List<*>).single() as Map<*, *>)["orderId"])
        val stored = (FirebaseFirestore.getInstance().collection("purchase").document(uid).get().result!!.data!!["list"] as List<*>).single() as Map<*, *>
        assertEquals(1, stored["consumptionState"])
        assertEquals("ASK p000003", stored["productName"])
        assertEquals(1, TestSupport.docs("user_log/$uid/user_change_log").size)
    }
}
