/*
 * Callbacks for PurchaseSource: a model, possibly null, or an error string.
 */
package net.valvizo.ask.data.source

import net.valvizo.ask.data.model.PurchaseModel

interface PurchaseSourceInterface {
    fun onSuccess(purchaseModel: PurchaseModel?)
    fun onFailure(error: String?)
}
