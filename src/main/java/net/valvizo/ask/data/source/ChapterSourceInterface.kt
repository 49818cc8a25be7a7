/*
 * Callbacks for a chapter load: model, error text, progress end.
 */
package net.valvizo.ask.data.source

import net.valvizo.ask.data.model.ChapterModel

interface ChapterSourceInterface {
    fun onSuccess(chapterModel: ChapterModel?)
    fun onFailure(error: String)
    fun onEndProgress()
}
