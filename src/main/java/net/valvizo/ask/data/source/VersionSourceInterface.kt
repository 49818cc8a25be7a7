/*
 * Callbacks for VersionSource: a version model, possibly null, or an error.
 */
package net.valvizo.ask.data.source

import net.valvizo.ask.data.model.VersionModel

interface VersionSourceInterface {
    fun onSuccess(versionModel: VersionModel?)
    fun onFailure(error: String?)
}
