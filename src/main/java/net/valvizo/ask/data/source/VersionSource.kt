/*
 * Fetches the version/android document from Firestore and hands its VersionModel, or an error
 * string, to the callback. Without a network connection it fails with "network_error" before any
 * request is sent.
 */
package net.valvizo.ask.data.source

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.VersionModel

object VersionSource {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun getVersionInfo(versionSourceInterface: VersionSourceInterface) {
        // Offline is reported as "network_error", which the splash answers with its retry popup.
        if (!CommonUtil.isCurrNetwork()) {
            versionSourceInterface.onFailure("network_error")
            return
        }
        db.collection("version").document("android").get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The model is null when the document does not exist, so callers must
                        // handle onSuccess(null).
                        versionSourceInterface.onSuccess((task.result as DocumentSnapshot).toObject(VersionModel::class.java))
                    } else {
                        versionSourceInterface.onFailure(task.exception.toString())
                    }
                }
    }
}
