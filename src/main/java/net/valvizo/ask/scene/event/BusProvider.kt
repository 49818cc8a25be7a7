/*
 * Holds one process-wide Otto Bus shared by every event poster and subscriber.
 */
package net.valvizo.ask.scene.event

import com.squareup.otto.Bus

object BusProvider {

    val BUS = Bus()
}
