package net.valvizo.ask.scene.base

/**
 * Base of the sign-in and registration screens.
 */
open class BaseLoginActivity : BaseActivity()
