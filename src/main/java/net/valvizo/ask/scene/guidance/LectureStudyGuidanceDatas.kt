package net.valvizo.ask.scene.guidance

/**
 * One shared list for the whole process; pages keep insertion order.
 */
object LectureStudyGuidanceDatas : ArrayList<Int>() {
    // Drawable resource ids of the guide pages
    init {
        add(2131230848)
        add(2131230841)
        add(2131230846)
    }
}
