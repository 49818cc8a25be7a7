package net.valvizo.ask.scene.guidance

/**
 * Shared singleton holding three page entries, shown in this order.
 */
object HomeGuidanceDatas : ArrayList<Int>(){
    init {
        add(2131230840)
        add(2131230842)
        add(2131230847)
    }
}
