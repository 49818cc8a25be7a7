package net.valvizo.ask.scene.guidance

import net.valvizo.ask.R

/**
 * One shared list for the whole process, holding one page.
 */
object MoreGuidanceDatas : ArrayList<Int>() {
    // Drawable resource ids of the guide pages
    init {
        add(R.drawable.guidance_more_1)
    }
}
