package net.valvizo.ask.scene.event

/**
 * Event Type Setting
 */
enum class EventType {
    /**
     * Constant order fixes each ordinal; reordering changes ordinal() values.
     */
    EVENT_TYPE_REFRESH,
    EVENT_TYPE_NONE
}
