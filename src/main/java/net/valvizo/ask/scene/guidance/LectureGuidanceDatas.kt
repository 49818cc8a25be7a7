package net.valvizo.ask.scene.guidance

/**
 * Two entries, so initButton shows a move button, not cancel.
 */
object LectureGuidanceDatas : ArrayList<Int>(){
    init {
        add(2131230849)
        add(2131230843)
    }
}
