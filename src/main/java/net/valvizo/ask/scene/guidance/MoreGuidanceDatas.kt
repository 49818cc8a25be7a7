package net.valvizo.ask.scene.guidance

/**
 * One shared list for the whole process, holding one page.
 */
object MoreGuidanceDatas : ArrayList<Int>() {
    // Drawable resource ids of the guide pages
    init {
        add(2131230850)
    }
}
