/*
 * Inflates one guidance page showing the drawable id given in the "resId" argument. With no
 * arguments at all the !! throws; with no "resId" key getInt gives 0, which leaves the image
 * empty.
 */
package net.valvizo.ask.scene.guidance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import net.valvizo.ask.R
import net.valvizo.ask.scene.base.BaseFragment

/**
 * One guidance page: the image given in the argument resId.
 */
class GuidanceFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_guidance, container, false)
        view.findViewById<ImageView>(R.id.guidance_ImageView).setImageResource(arguments!!.getInt("resId"))
        return view
    }
}
