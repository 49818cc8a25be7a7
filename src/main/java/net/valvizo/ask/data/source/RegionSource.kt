package net.valvizo.ask.data.source

import com.google.firebase.firestore.FirebaseFirestore

import net.valvizo.ask.data.model.RegionModel

/**
 * The countries, cities and academies of the academy form: one Firestore document per country in "region".
 */
object RegionSource {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun getResion(regionSourceInterface: RegionSourceInterface) {
        db.collection("region").get()
                .addOnCompleteListener { task ->
                    // onHideProgress runs first on both outcomes, as ChapterSource's onEndProgress does.
                    regionSourceInterface.onHideProgress()
                    if (task.isSuccessful) {
                        regionSourceInterface.onSuccess(task.result!!.documents.map { it.toObject(RegionModel::class.java)!! }.toMutableList())
                    } else {
                        regionSourceInterface.onFailure(task.exception.toString())
                    }
                }
    }
}
