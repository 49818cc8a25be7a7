/*
 * Lets a signed-in user buy in-app products and subscriptions through Google Play Billing, and
 * records each purchase on the user's stored profile. On start it loads the user, connects a
 * BillingClient and queries the product IDs held in InAppDatas and SubsDatas. It writes the
 * returned titles and prices into those shared lists and into matching layout rows, and wires each
 * row to launch a billing flow. A completed or already-owned purchase is consumed in
 * consumePurchases and handed to setData, which stores it through PurchaseSource.
 * setMemberShipData then rewrites membership, benefit and purchaseList on the user and posts a
 * refresh event. The network steps re-run themselves after a network popup or a server error
 * message.
 */
package net.valvizo.ask.scene.more.memberShip

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import net.valvizo.ask.R
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.PurchaseModel
import net.valvizo.ask.data.model.UserModel
import net.valvizo.ask.data.source.PurchaseSource
import net.valvizo.ask.data.source.PurchaseSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.data.source.UserSourceInterface
import net.valvizo.ask.scene.base.BaseInfoActivity
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.event.BusEvent
import net.valvizo.ask.scene.event.BusProvider
import net.valvizo.ask.scene.event.EventType
import net.valvizo.ask.scene.more.memberShip.data.InAppDatas
import net.valvizo.ask.scene.more.memberShip.data.PurchaseItem
import net.valvizo.ask.scene.more.memberShip.data.SubsDatas
import net.valvizo.ask.widget.AskCustomDialog

/**
 * Registered as the purchase listener on billingClient, so the result of every billing flow
 * launched from the item rows comes back to onPurchasesUpdated.
 */
class MemberShipUpgradeUserActivity : BaseInfoActivity(), PurchasesUpdatedListener {
    /**
     * Built and connected in init; consumePurchases and the row click handlers both use it, so
     * none of them may run before init has assigned it.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Null until getUserData succeeds. The subscription click handler reads membership from it,
     * and setMemberShipData updates that membership locally after a purchase. While it is null,
     * membership is not "F", so clicks skip the confirmation dialog.
     */
    var mUserModel: UserModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain the title bar and the purchaseInAppItemN and purchaseSubsItemN
        // rows that are looked up by name later.
        setContentView(R.layout.activity_upgrade_member_ship_user)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Only an OK result with a non-null list is handled; cancelled or failed flows are dropped
     * without any message. Each returned purchase is consumed and then recorded.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            consumePurchases(purchases)
        }
    }

    private fun init() {
        // User loading starts first but completes asynchronously, so mUserModel may still be null
        // when the billing queries finish and the rows become clickable.
        getData()
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .build()

        // Products are queried only after setup reports OK; if setup fails, no row gets a title, a
        // price or a click handler.
        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingSetupFinished(billingResponseCode: Int) {
                if( billingResponseCode == BillingClient.BillingResponse.OK) {
                    val inAppSkuList = mutableListOf<String>()

                    // The SKU list keeps the order of InAppDatas, e.g. three entries give three
                    // IDs queried in one request.
                    for(i in 0 until InAppDatas.size) { inAppSkuList.add(InAppDatas[i].productId) }

                    val inAppQueryBuilder = SkuDetailsParams.newBuilder().setSkusList(inAppSkuList).setType(BillingClient.SkuType.INAPP)
                    // The in-app and subscription queries are independent. Their callbacks may
                    // arrive in either order, and each fills only its own rows.
                    billingClient.querySkuDetailsAsync(inAppQueryBuilder.build(), object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
                            if( responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                for( skuDetails in skuDetailsList) {
                                    val sku = skuDetails.sku
                                    val price = skuDetails.price
                                    Logger.e("sku : $sku price : $price")

                                    // Finds the position of the returned SKU in InAppDatas. That
                                    // position selects the layout row, so the order of InAppDatas
                                    // must match the rows in the layout.
                                    for( i in 0 until InAppDatas.size ) {
                                        if( InAppDatas[i].productId == sku ) {
                                            // Writes the store title and formatted price back into
                                            // the shared InAppDatas entry, which consumePurchases
                                            // later copies into the stored purchase record.
                                            InAppDatas[i].productName = skuDetails.title
                                            InAppDatas[i].price = skuDetails.price
                                            // Row IDs are resolved by name from the 1-based
                                            // position, e.g. index 0 resolves purchaseInAppItem1
                                            // and index 2 resolves purchaseInAppItem3.
                                            val idLayout = resources.getIdentifier("purchaseInAppItem" + (i+1), "id", packageName)
                                            val itemView = findViewById<View>(idLayout)

                                            (itemView.findViewById<View>(R.id.itemName_TextView) as TextView).text = skuDetails.title
                                            (itemView.findViewById<View>(R.id.itemPrice_TextView) as TextView).text = skuDetails.price

                                            // The handler captures this skuDetails, so each row
                                            // launches the flow for its own product.
                                            itemView.setOnClickListener {
                                                val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

                                                // When the store reports the item as already owned,
                                                // the existing purchases of that type are fetched
                                                // and consumed so the product can be bought again.
                                                if( billingClient.launchBillingFlow(this@MemberShipUpgradeUserActivity, purchaseParams) ==
                                                    BillingClient.BillingResponse.ITEM_ALREADY_OWNED ) {
                                                    // queryPurchases returns the purchases known for
                                                    // this SKU type; its list may be null, and
                                                    // consumePurchases then does nothing.
                                                    val purchasesResult = billingClient.queryPurchases(skuDetails.type)
                                                    val purchaseList = purchasesResult.purchasesList
                                                    consumePurchases(purchaseList)
                                                }
                                            }
                                            // Each SKU fills at most one row, so the search stops
                                            // at the first matching entry.
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    })


                    val subsSkuList = mutableListOf<String>()

                    // Built the same way as the in-app list but from SubsDatas, and queried with
                    // the SUBS type.
                    for(i in 0 until SubsDatas.size) { subsSkuList.add(SubsDatas[i].productId) }

                    val subsQueryBuilder = SkuDetailsParams.newBuilder().setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS)
                    billingClient.querySkuDetailsAsync(subsQueryBuilder.build(), object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
                            if( responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                for( skuDetails in skuDetailsList) {
                                    val sku = skuDetails.sku
                                    val price = skuDetails.price
                                    Logger.e("sku : $sku price : $price")
                                    for( i in 0 until SubsDatas.size ) {
                                        if( SubsDatas[i].productId == sku ) {
                                            SubsDatas[i].productName = skuDetails.title
                                            SubsDatas[i].price = skuDetails.price
                                            // Subscription rows follow the same 1-based naming,
                                            // e.g. index 1 resolves purchaseSubsItem2.
                                            val idLayout = resources.getIdentifier("purchaseSubsItem" + (i+1), "id", packageName)
                                            val itemView = findViewById<View>(idLayout)

                                            (itemView.findViewById<View>(R.id.itemName_TextView) as TextView).text = skuDetails.title
                                            (itemView.findViewById<View>(R.id.itemPrice_TextView) as TextView).text = skuDetails.price

                                            itemView.setOnClickListener {
                                                // Users whose membership is "F" must confirm in a
                                                // dialog before the flow starts. Its confirm button
                                                // launches the flow and closes the dialog, and that
                                                // path does no already-owned handling.
                                                if( mUserModel?.membership == "F") {
                                                    // Declared before assignment so that the button
                                                    // listener can refer to the dialog it belongs to and
                                                    // dismiss it.
                                                    var dialog: AskCustomDialog? = null
                                                    dialog = AskCustomDialog.Builder(this@MemberShipUpgradeUserActivity)
                                                        .setTitle(getString(R.string.subscribe__dialog_title))
                                                        .setContent(getString(R.string.subscribe__dialog_description))
                                                        .setLeftButtonText(getString(R.string.subscribe__dialog_cancel))
                                                        .setRightButtonText(getString(R.string.subscribe__dialog_ok))
                                                        .setRightButtonOnClickListener(View.OnClickListener {
                                                            val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                                                            billingClient.launchBillingFlow(this@MemberShipUpgradeUserActivity, purchaseParams)
                                                            dialog!!.dismiss()
                                                        })
                                                        .setIsRoundDialog(true)
                                                        .build()
                                                    dialog?.show()
                                                } else {
                                                    // Any other membership, including a user not yet
                                                    // loaded, launches the flow at once and consumes
                                                    // already-owned purchases as the in-app rows do.
                                                    val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()

                                                    if (billingClient.launchBillingFlow(this@MemberShipUpgradeUserActivity, purchaseParams) ==
                                                        BillingClient.BillingResponse.ITEM_ALREADY_OWNED ) {
                                                        val purchasesResult = billingClient.queryPurchases(skuDetails.type)
                                                        val purchaseList = purchasesResult.purchasesList
                                                        consumePurchases(purchaseList)
                                                    }
                                                }
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            }

            // Disconnection is not handled; the connection is started only once, from init.
            override fun onBillingServiceDisconnected() {}
        })

        // The back button is wired whatever the outcome of billing setup.
        initView()
    }

    /**
     * Checks connectivity before loading. When offline, the network popup's callback calls getData
     * again, so loading repeats until it can proceed.
     */
    fun getData() {
        if(CommonUtil.isCurrNetwork()) {
            getUserData()
        } else {
            showNetworkPopup(object :NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }


    private fun getUserData() {
        // The loading indicator shown here is hidden in onSuccess.
        showLoading()
        UserSource.getUser(object :UserSourceInterface {
            override fun onSuccess(userModel: UserModel?) {
                // Callbacks may arrive after the activity has begun finishing; returning early
                // avoids updating a closing screen.
                if(isFinishing) {
                    return
                }
                hideLoading()
                mUserModel = userModel
            }

            override fun onFailure(error: String?) {
                if(isFinishing) {
                    return
                }
                // The "network_error" string selects the network popup. Any other error shows a
                // server error toast and hands getData to retryAfterAPause.
                if("network_error" == error) {
                    showNetworkPopup(object :NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            getData()
                        }
                    })
                } else {
                    Toast.makeText(this@MemberShipUpgradeUserActivity, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                    retryAfterAPause { getData() }
                }
            }
        })
    }

    // 인앱 상품 소모/확정 처리
    fun consumePurchases(purchases: List<Purchase>?) {
        // A null list does nothing. Each purchase is handled on its own, with its own PurchaseInfo
        // and its own consume call.
        purchases?.let {
            for( purchase in purchases ) {
                val purchaseInfo = PurchaseModel.PurchaseInfo()
                // Stays empty when the SKU is in neither list; the stored record then has no type,
                // name, period or price.
                var productType = ""

                purchaseInfo.orderId = purchase.orderId
                purchaseInfo.productId = purchase.sku

                // In-app entries are checked first, and SubsDatas is searched only when the SKU is
                // not an in-app product. Name and price come from what the SKU detail queries
                // wrote into those entries.
                val inAppItem = contains(InAppDatas, purchase.sku)
                if( inAppItem != null ) {
                    productType = inAppItem.productType
                    purchaseInfo.productName = inAppItem.productName
                    purchaseInfo.period = inAppItem.period
                    purchaseInfo.price = inAppItem.price
                } else {
                    val subsItem = contains(SubsDatas, purchase.sku)
                    if( subsItem != null ) {
                        productType = subsItem.productType
                        purchaseInfo.productName = subsItem.productName
                        purchaseInfo.period = subsItem.period
                        purchaseInfo.price = subsItem.price
                    }
                }
                purchaseInfo.productType = productType
                purchaseInfo.purchaseToken = purchase.purchaseToken
                // Both states start at 0; consumptionState is raised to 1 only when the store
                // confirms consumption.
                purchaseInfo.purchaseState = 0
                purchaseInfo.consumptionState = 0

                // The record is saved whether consumption succeeds or not, and only
                // consumptionState differs: an OK response stores 1, and any other code stores 0.
                billingClient.consumeAsync(purchase.purchaseToken, object : ConsumeResponseListener {
                    override fun onConsumeResponse(responseCode: Int, token: String?) {
                        if( responseCode == BillingClient.BillingResponse.OK) {
                            purchaseInfo.consumptionState = 1
                            setData(purchaseInfo)
                        } else {
                            purchaseInfo.consumptionState = 0
                            setData(purchaseInfo)
                        }
                    }
                })
            }
        }
    }


    /**
     * Entry point for saving a purchase record. When offline it waits on the network popup and
     * then retries itself with the same PurchaseInfo.
     */
    fun setData(purchaseInfo: PurchaseModel.PurchaseInfo) {
        if(CommonUtil.isCurrNetwork()) {
            setPurchaseData(purchaseInfo)
        } else {
            showNetworkPopup(object :NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    setData(purchaseInfo)
                }
            })
        }
    }

    private fun setPurchaseData(purchaseInfo: PurchaseModel.PurchaseInfo) {
        val auth = FirebaseAuth.getInstance()
        // Without a signed-in Firebase user nothing is saved, and the purchase info goes no
        // further.
        if(auth.currentUser != null) {
            PurchaseSource.addPurchaseInfo(purchaseInfo, object : PurchaseSourceInterface {
                override fun onSuccess(purchaseModel: PurchaseModel?) {
                    // Uses the first record in the returned model's list for the membership
                    // update; a null model falls back to the locally built PurchaseInfo.
                    if( purchaseModel != null ) {
                        setMemberShipData(purchaseModel.list[0])
                    } else {
                        setMemberShipData(purchaseInfo)
                    }
                }

                override fun onFailure(error: String?) {
                    if(isFinishing) {
                        return
                    }
                    // On an error while online, a toast is shown and the whole save runs again
                    // through setData, repeating until it succeeds. When offline it waits for the
                    // network popup.
                    if (CommonUtil.isCurrNetwork()) {
                        Toast.makeText(this@MemberShipUpgradeUserActivity, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                        setData(purchaseInfo)
                    } else {
                        showNetworkPopup(object :NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                setData(purchaseInfo)
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * Reads a fresh copy of the user by uid, so that the benefit and purchase list are merged with
     * the current stored values rather than with mUserModel.
     */
    fun setMemberShipData(purchaseInfo: PurchaseModel.PurchaseInfo) {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if(user != null) {
            val uid = user.uid

            UserSource.getUserRefresh(uid, object :UserSourceInterface {
                override fun onSuccess(userModel: UserModel?) {
                    val updateData = mutableMapOf<String, Any>()
                    val benefit = mutableMapOf<String, Any>()

                    if( userModel != null ) {
                        // The type check ignores case because the type is upper-cased; a null type
                        // becomes an empty string and falls to the else branch.
                        var productType = purchaseInfo.productType?.toUpperCase()?: ""
                        // Type "S" always sets membership to "S" and restarts the benefit at
                        // server time with only this purchase's period, so any earlier day count
                        // is not carried over.
                        if( productType == "S" ) {
                            mUserModel?.membership = "S"
                            updateData.put("membership", "S")

                            updateData.put("membershipChangeDate", FieldValue.serverTimestamp())
                            benefit.put("startDate", FieldValue.serverTimestamp())
                            benefit.put("dayCount", purchaseInfo.period)
                        } else {
                            // Any other type sets membership to "F" unless it already is; a null
                            // membership counts as "N" and so is changed too. The change date is
                            // written only when membership changes.
                            var membership = userModel.membership?.toUpperCase()?: "N"
                            if( membership != "F" ) {
                                mUserModel?.membership = "F"
                                updateData.put("membership", "F")
                                updateData.put("membershipChangeDate", FieldValue.serverTimestamp())
                            }

                            val userBenefit = userModel.benefit
                            // With no benefit, or a day count of 0 or less, the benefit starts now
                            // with the purchase period. Otherwise the days are added and the old
                            // start date is kept, e.g. a stored dayCount of 20 plus a period of 30
                            // stores 50.
                            if( userBenefit == null || userBenefit.dayCount <= 0) {
                                benefit.put("startDate", FieldValue.serverTimestamp())
                                benefit.put("dayCount", purchaseInfo.period)
                            } else {
                                if(userBenefit.startDate != null) {
                                    benefit.put("startDate", userBenefit.startDate!!)
                                } else {
                                    // An existing count without a start date gets server time as
                                    // its start.
                                    benefit.put("startDate", FieldValue.serverTimestamp())
                                }
                                benefit.put("dayCount", userBenefit.dayCount+purchaseInfo.period)
                            }
                        }
                        // purchaseFlag and the benefit map are written for every product type.
                        updateData.put("purchaseFlag", true)
                        updateData.put("benefit", benefit)

                        var purchaseList = mutableListOf<MutableMap<String, Any?>>()
                        var mList = userModel.purchaseList
                        // Earlier purchase entries are copied only when the type is "C". For any
                        // other type the written purchaseList holds just the new entry, e.g. a
                        // user with two stored purchases who buys an "S" product is written a list
                        // of one.
                        if(productType == "C" && mList != null) {
                            for (purchaseItem in mList) {
                                var purchase = mutableMapOf<String, Any?>()
                                purchase.put("orderId", purchaseItem.orderId)
                                purchase.put("productId", purchaseItem.productId)
                                purchase.put("productType", purchaseItem.productType)
                                purchase.put("purchaseToken", purchaseItem.purchaseToken)
                                purchase.put("benefitDay", purchaseItem.benefitDay)
                                purchase.put("regDate", purchaseItem.regDate)
                                purchaseList.add(purchase)
                            }
                        }
                        // The new entry uses the same keys as the copied ones, with the purchase
                        // period stored as benefitDay.
                        var purchaseItem = mutableMapOf<String, Any?>()
                        purchaseItem.put("orderId", purchaseInfo.orderId)
                        purchaseItem.put("productId", purchaseInfo.productId)
                        purchaseItem.put("productType", purchaseInfo.productType)
                        purchaseItem.put("purchaseToken", purchaseInfo.purchaseToken)
                        purchaseItem.put("benefitDay", purchaseInfo.period)
                        purchaseItem.put("regDate", purchaseInfo.regDate)
                        purchaseList.add(purchaseItem)

                        updateData.put("purchaseList", purchaseList)

                        // Success posts EVENT_TYPE_REFRESH on the shared bus. Failure reruns the
                        // whole membership update, which reads the user again first.
                        UserSource.updateUser(true, auth.currentUser!!, updateData, object :UserSourceInterface {
                            override fun onSuccess(mUserModel: UserModel?) {
                                BusProvider.BUS.post(BusEvent(EventType.EVENT_TYPE_REFRESH))
                            }

                            override fun onFailure(error: String?) {
                                if(isFinishing) {
                                    return
                                }
                                if(CommonUtil.isCurrNetwork()) {
                                    Toast.makeText(this@MemberShipUpgradeUserActivity, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                                    setMemberShipData(purchaseInfo)
                                } else {
                                    showNetworkPopup(object :NetworkErrorListener {
                                        override fun onNetworkConnectFailed() {
                                            setMemberShipData(purchaseInfo)
                                        }
                                    })
                                }
                            }
                        })
                    }

                }

                // A failed user read retries as a failed update does: toast and retry when online,
                // network popup otherwise.
                override fun onFailure(error: String?) {
                    if(isFinishing) {
                        return
                    }
                    if(CommonUtil.isCurrNetwork()) {
                        Toast.makeText(this@MemberShipUpgradeUserActivity, R.string.server_error_msg, Toast.LENGTH_SHORT).show()
                        setMemberShipData(purchaseInfo)
                    } else {
                        showNetworkPopup(object :NetworkErrorListener {
                            override fun onNetworkConnectFailed() {
                                setMemberShipData(purchaseInfo)
                            }
                        })
                    }
                }
            })
        }
    }

    /**
     * The left layout of the title bar acts as the back button.
     */
    private fun initView() {
        findViewById<LinearLayout>(R.id.titleBarLeft_Layout).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Linear search that returns the first entry whose productId equals the SKU, or null when none
     * does, e.g. an empty list always gives null.
     */
    private fun contains(itemList: ArrayList<PurchaseItem>, sku: String) : PurchaseItem? {
        for( i in 0 until itemList.size ) {
            if( itemList[i].productId == sku )
                return itemList[i]
        }
        return null
    }

}
