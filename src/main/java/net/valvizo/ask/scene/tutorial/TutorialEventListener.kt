/*
 * Callback through which tutorial pages ask their host to move on.
 */
package net.valvizo.ask.scene.tutorial

interface TutorialEventListener {
        fun onNext()
}
