package net.valvizo.ask.scene.adapter.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import net.valvizo.ask.R

/**
 * Group row whose unitNumber from 0 to 7 selects the container and underline backgrounds; other
 * values keep the layout defaults.
 */
class AskGroupViewHolder(itemView: View, unitNumber: Int) : RecyclerView.ViewHolder(itemView) {
    val container: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItem_View)
    val textView: TextView = itemView.findViewById<TextView>(R.id.itemChapterTitle_TextView)
    val iconView: ImageView = itemView.findViewById<ImageView>(R.id.itemChapterStatusIcon)
    val underLineView: View = itemView.findViewById<View>(R.id.underLine_View)

    init {
        // Keep each container background with its underline partner, and keep these cases in step
        // with AskGroupExpandHeaderViewHolder.
        when(unitNumber) {
            0 -> {
                container.setBackgroundResource(2131099766)
                underLineView.setBackgroundResource(2131099762)
            }
            1 -> {
                container.setBackgroundResource(2131099743)
                underLineView.setBackgroundResource(2131099732)
            }
            2 -> {
                container.setBackgroundResource(2131099742)
                underLineView.setBackgroundResource(2131099734)
            }
            3 -> {
                container.setBackgroundResource(2131099733)
                underLineView.setBackgroundResource(2131099722)
            }
            4 -> {
                container.setBackgroundResource(2131099737)
                underLineView.setBackgroundResource(2131099721)
            }
            5 -> {
                container.setBackgroundResource(2131099738)
                underLineView.setBackgroundResource(2131099724)
            }
            6 -> {
                container.setBackgroundResource(2131099745)
                underLineView.setBackgroundResource(2131099739)
            }
            7 -> {
                container.setBackgroundResource(2131099749)
                underLineView.setBackgroundResource(2131099740)
            }
        }
    }
}
