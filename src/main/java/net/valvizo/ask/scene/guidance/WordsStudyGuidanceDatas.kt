package net.valvizo.ask.scene.guidance

import net.valvizo.ask.R

/**
 * One shared list for the whole process; pages keep insertion order.
 */
object WordsStudyGuidanceDatas : ArrayList<Int>() {
    // Drawable resource ids of the guide pages
    init {
        add(R.drawable.guidance_words_study_1)
        add(R.drawable.guidance_words_study_2)
    }
}
