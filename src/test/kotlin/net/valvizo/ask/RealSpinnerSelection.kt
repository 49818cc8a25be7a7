package net.valvizo.ask

import android.widget.AbsSpinner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAbsSpinner
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Robolectric's own AbsSpinner shadow reports every setSelection to the listener at once, even an unchanged
 * one, so a listener that restores its previous choice (LoginPhoneActivity) loops forever. A device reports a
 * selection only when it changes: this shadow runs AbsSpinner's real setSelection.
 */
@Implements(AbsSpinner::class)
class RealSpinnerSelection : ShadowAbsSpinner() {
    @RealObject
    private lateinit var spinner: AbsSpinner

    @Implementation
    override fun setSelection(position: Int) = reflector(Real::class.java, spinner).setSelection(position)

    @Implementation
    override fun setSelection(position: Int, animate: Boolean) = reflector(Real::class.java, spinner).setSelection(position, animate)

    @ForType(AbsSpinner::class)
    interface Real {
        @Direct fun setSelection(position: Int)
        @Direct fun setSelection(position: Int, animate: Boolean)
    }
}
