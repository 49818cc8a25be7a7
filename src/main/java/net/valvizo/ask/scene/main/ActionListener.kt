/*
 * Declares a single callback so a fragment can ask its host to run its back-navigation logic.
 */
package net.valvizo.ask.scene.main

interface ActionListener {
    fun onBackMoved()
}
