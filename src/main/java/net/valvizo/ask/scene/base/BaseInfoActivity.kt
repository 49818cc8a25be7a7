package net.valvizo.ask.scene.base

/**
 * Base of the screens opened from the More tab (account, support and membership pages).
 */
open class BaseInfoActivity : BaseActivity()
