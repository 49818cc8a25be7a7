package net.valvizo.ask.scene.guidance

/**
 * One shared list for the whole process; pages keep insertion order.
 */
object WordsStudyGuidanceDatas : ArrayList<Int>() {
    // Drawable resource ids of the guide pages
    init {
        add(2131230852)
        add(2131230845)
    }
}
