/*
 * Callbacks for the region list: onHideProgress first, then the models or an error.
 */
package net.valvizo.ask.data.source

import net.valvizo.ask.data.model.RegionModel

interface RegionSourceInterface {
    fun onSuccess(regionModels: MutableList<RegionModel>?)
    fun onHideProgress()
    fun onFailure(error: String?)
}
