/*
 * Singleton list of five type "C" products with increasing periods; names and prices start empty
 * and are mutable per item.
 */
package net.valvizo.ask.scene.more.memberShip.data

object InAppDatas : ArrayList<PurchaseItem>() {

    init {
        add(PurchaseItem("p000001", 7, "C", "", ""))
        add(PurchaseItem("p000002", 15, "C", "", ""))
        add(PurchaseItem("p000003", 30, "C", "", ""))
        add(PurchaseItem("p000004", 60, "C", "", ""))
        add(PurchaseItem("p000005", 90, "C", "", ""))
    }
}
