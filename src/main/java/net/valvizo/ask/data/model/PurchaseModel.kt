/*
 * Wraps the purchase records a mapper fills in; the lateinit ids, token, name and price throw if
 * read before being set.
 */
package net.valvizo.ask.data.model

import java.util.Date
import kotlin.jvm.JvmField

class PurchaseModel {
    lateinit var list : List<PurchaseInfo>
    class PurchaseInfo {
        lateinit var orderId : String
        lateinit var productId : String
        lateinit var productName : String
        lateinit var purchaseToken : String
        // JvmField exposes a plain public field named isCanceled, with no getter or setter.
        @JvmField var isCanceled : Boolean = false
        var period = 0
        var regDate : Date? = null
        var modDate : Date? = null
        var productType : String? = null
        var consumptionState = 0
        var purchaseState = 0
        lateinit var price : String
    }
}
