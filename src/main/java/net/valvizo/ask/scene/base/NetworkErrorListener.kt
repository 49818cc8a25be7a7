package net.valvizo.ask.scene.base

/**
 * Implemented by screens that react when a network connection attempt fails.
 */
interface NetworkErrorListener {

    /**
     * Handle network connect failed.
     */
    fun onNetworkConnectFailed()
}
