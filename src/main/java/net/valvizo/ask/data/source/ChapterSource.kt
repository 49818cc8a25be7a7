/*
 * Reads one document by id from the Firestore "chapter" collection, maps it to a ChapterModel, and
 * reports the result through the ChapterSourceInterface the caller passes in.
 */
package net.valvizo.ask.data.source

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import net.valvizo.ask.data.model.ChapterModel

object ChapterSource {
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    fun getChapter(id: String, chapterSourceInterface: ChapterSourceInterface) {
        db.collection("chapter").document(id).get()
                .addOnCompleteListener { task ->
                    chapterSourceInterface.onEndProgress()
                    // onEndProgress has already fired whatever the outcome; if the document does
                    // not exist, toObject yields null and onSuccess receives null.
                    if (task.isSuccessful) {
                        val model = (task.result as DocumentSnapshot).toObject(ChapterModel::class.java)
                        chapterSourceInterface.onSuccess(model)
                    } else {
                        chapterSourceInterface.onFailure(task.exception.toString())
                    }
                }
    }
}
