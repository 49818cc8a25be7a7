/*
 * One product: id, period, type code, plus mutable name and price.
 */
package net.valvizo.ask.scene.more.memberShip.data

data class PurchaseItem(
        val productId: String,
        val period: Int,
        val productType: String,
        var productName: String,
        var price: String
)
