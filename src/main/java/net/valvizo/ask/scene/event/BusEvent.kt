/*
 * Carries an EventType as the payload posted on the event bus.
 */
package net.valvizo.ask.scene.event

class BusEvent(eventType: EventType) {

    val eventType: EventType

    init {
        this.eventType = eventType
    }
}
