package net.valvizo.ask.scene.tutorial

import java.util.ArrayList

import net.valvizo.ask.R

// GIF resource per tutorial page; 0 means the page has no animation
object TutorialDatas : ArrayList<Int>() {
    /**
     * Insertion order is page order. The size sets both the page count and the indicator dot
     * count.
     */
    init {
        add(0)
        add(0)
        add(R.drawable.tutorial_page_3)
    }
}
