/*
 * Reports soft-keyboard show and hide events by comparing the window's visible display height
 * across global layout passes. The listener is registered in the constructor, so callers must call
 * detachKeyboardListeners when finished to stop the callbacks.
 */
package net.valvizo.ask.common.util

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.Window

class KeyboardVisibilityUtils(private val window: Window,
                              private val onShowKeyboard: ((keyboardHeight: Int) -> Unit)?,
                              private val onHideKeyboard: (() -> Unit)?) {
        /**
         * Height changes smaller than this many pixels fire neither callback, so minor layout
         * shifts are ignored.
         */
        private val MIN_KEYBOARD_HEIGHT_PX = 150
        private val windowVisibleDisplayFrame = Rect()
        private var lastVisibleDecorViewHeight: Int = 0
        private val onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    window.decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)
                    val visibleDecorViewHeight = windowVisibleDisplayFrame.height()

                    // The first layout pass only records a baseline, because zero means no earlier
                    // height exists yet.
                    if (lastVisibleDecorViewHeight != 0) {
                        // For example, a previous height of 2000 and a new height of 1200 gives
                        // 2000 > 1350, so the keyboard is shown. A new height of 1900 fires
                        // nothing.
                        if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                            // The keyboard height is the gap between the decor view's bottom and
                            // the visible frame's bottom.
                            val currentKeyboardHeight = window.decorView.height - windowVisibleDisplayFrame.bottom
                            onShowKeyboard?.invoke(currentKeyboardHeight)
                        } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                            onHideKeyboard?.invoke()
                        }
                    }

                    lastVisibleDecorViewHeight = visibleDecorViewHeight
                }
            }

        init {
            window.decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }

        fun detachKeyboardListeners() {
            window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
}
