/*
 * Singleton list holding one type "S" product, period 30, blank name and price.
 */
package net.valvizo.ask.scene.more.memberShip.data

object SubsDatas : ArrayList<PurchaseItem>() {

    init {
        add(PurchaseItem("p100001", 30, "S", "", ""))
    }
}
