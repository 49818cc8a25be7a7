/*
 * Callbacks for loading the learning list: model, failure code, hide-progress.
 */
package net.valvizo.ask.data.source

import net.valvizo.ask.data.model.LearningListModel

interface LearningListSourceInterface {
    fun onSuccess(userLearningResponseModel: LearningListModel?)
    fun onFailure(error: String?)
    fun onHideProgress()
}
