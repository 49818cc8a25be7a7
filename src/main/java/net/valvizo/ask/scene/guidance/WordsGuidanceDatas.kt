package net.valvizo.ask.scene.guidance

/**
 * One shared list for the whole process; pages keep insertion order.
 */
object WordsGuidanceDatas : ArrayList<Int>() {
    // Drawable resource ids of the guide pages
    init {
        add(2131230851)
        add(2131230844)
    }
}
