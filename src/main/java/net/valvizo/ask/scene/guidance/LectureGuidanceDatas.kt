/*
 * Lists the two Lecture guidance page drawables in display order.
 */
package net.valvizo.ask.scene.guidance

import net.valvizo.ask.R

object LectureGuidanceDatas : ArrayList<Int>(){
    init {
        add(R.drawable.guidance_lecture_1)
        add(R.drawable.guidance_lecture_2)
    }
}
