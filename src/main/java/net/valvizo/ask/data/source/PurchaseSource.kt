/*
 * Reads and appends the signed-in user's purchase records in Firestore, reporting each outcome to
 * a PurchaseSourceInterface. Both calls stop at once with "no_login" when no user is signed in.
 * addPurchaseInfo chains three Firestore tasks: it reads the document, writes the list back with
 * the new entry appended, then reads it again so the answer carries what the server stored.
 */
package net.valvizo.ask.data.source

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import net.valvizo.ask.data.model.PurchaseModel

/**
 * Each user's purchases are kept in Firestore purchase/{uid} as {"list": [PurchaseInfo, ...]}, newest last.
 */
object PurchaseSource {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun getPurchaseList(purchaseSourceInterface: PurchaseSourceInterface) {
        // The elvis branch calls onFailure and leaves the method, so no Firestore request starts
        // without a uid.
        val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return purchaseSourceInterface.onFailure("no_login")
        db.collection("purchase").document(firebaseUser.uid).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // A user with no purchase yet has no document, which gives null.
                        purchaseSourceInterface.onSuccess((task.result as DocumentSnapshot).toObject(PurchaseModel::class.java))
                    } else {
                        // The exception's string form is passed on; a null exception gives the
                        // text "null".
                        purchaseSourceInterface.onFailure(task.exception.toString())
                    }
                }
    }

    /**
     * Appends the purchase, stamped with the server time, and answers with a model whose list holds
     * just the stored purchase.
     */
    fun addPurchaseInfo(purchaseInfo: PurchaseModel.PurchaseInfo, purchaseSourceInterface: PurchaseSourceInterface) {
        val firebaseUser = FirebaseAuth.getInstance().currentUser ?: return purchaseSourceInterface.onFailure("no_login")
        val ref = db.collection("purchase").document(firebaseUser.uid)
        // If this read fails, read.result throws inside the continuation, which fails the chained
        // task, so the failure reaches the final listener.
        ref.get().continueWithTask { read ->
            @Suppress("UNCHECKED_CAST")
            val list = ((read.result as DocumentSnapshot).data?.get("list") as List<Any?>?).orEmpty().toMutableList()
            // The entry is written as a plain map so that regDate and modDate can hold
            // server-timestamp placeholders, which the server replaces with its own time.
            list.add(mapOf("orderId" to purchaseInfo.orderId, "productId" to purchaseInfo.productId,
                    "productName" to purchaseInfo.productName, "purchaseToken" to purchaseInfo.purchaseToken,
                    "price" to purchaseInfo.price, "isCanceled" to purchaseInfo.isCanceled, "period" to purchaseInfo.period,
                    "productType" to purchaseInfo.productType, "consumptionState" to purchaseInfo.consumptionState,
                    "purchaseState" to purchaseInfo.purchaseState, "regDate" to FieldValue.serverTimestamp(),
                    "modDate" to FieldValue.serverTimestamp()))
            // set replaces the whole document with {"list": list}; returning its task makes the
            // re-read wait for the write.
            ref.set(mapOf("list" to list))
        }.continueWithTask { ref.get() }.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Reading again after the write returns the stored list, with the server
                // timestamps filled in.
                val stored = (task.result as DocumentSnapshot).toObject(PurchaseModel::class.java)!!
                // last() is the entry just appended, since appends go to the end; for example, a
                // stored list of three answers with a one-item list holding the third.
                purchaseSourceInterface.onSuccess(PurchaseModel().apply { list = listOf(stored.list.last()) })
            } else {
                purchaseSourceInterface.onFailure(task.exception.toString())
            }
        }
    }
}
