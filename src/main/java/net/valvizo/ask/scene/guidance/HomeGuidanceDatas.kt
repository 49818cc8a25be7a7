/*
 * Lists the three Home guidance page drawables in the order they are shown.
 */
package net.valvizo.ask.scene.guidance

import net.valvizo.ask.R

object HomeGuidanceDatas : ArrayList<Int>(){
    init {
        add(R.drawable.guidance_home_1)
        add(R.drawable.guidance_home_2)
        add(R.drawable.guidance_home_3)
    }
}
