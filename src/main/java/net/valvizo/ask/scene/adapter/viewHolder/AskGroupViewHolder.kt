/*
 * Holds the views of a plain group row and tints it by unit when it is built. The view lookups and
 * the colour choice run once in the constructor. Text, icon and any later changes are left to
 * whoever binds the holder.
 */
package net.valvizo.ask.scene.adapter.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import net.valvizo.ask.R

/**
 * unitNumber is read only by the init block; it is not kept as a field.
 */
class AskGroupViewHolder(itemView: View, unitNumber: Int) : RecyclerView.ViewHolder(itemView) {
    val container: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItem_View)
    val textView: TextView = itemView.findViewById<TextView>(R.id.itemChapterTitle_TextView)
    val iconView: ImageView = itemView.findViewById<ImageView>(R.id.itemChapterStatusIcon)
    val underLineView: View = itemView.findViewById<View>(R.id.underLine_View)

    init {
        // Same colour table as the expandable header: 0 to 7 map to paired background and
        // underline colours. Any other number keeps the layout's defaults. Because this runs only
        // at construction, rebinding a holder never changes its colours.
        when(unitNumber) {
            0 -> {
                container.setBackgroundResource(R.color.unit_bg_blue)
                underLineView.setBackgroundResource(R.color.unit_line_blue)
            }
            1 -> {
                container.setBackgroundResource(R.color.unit_bg_yellow)
                underLineView.setBackgroundResource(R.color.unit_line_yellow)
            }
            2 -> {
                container.setBackgroundResource(R.color.unit_bg_purple)
                underLineView.setBackgroundResource(R.color.unit_line_purple)
            }
            3 -> {
                container.setBackgroundResource(R.color.unit_bg_pink)
                underLineView.setBackgroundResource(R.color.unit_line_pink)
            }
            4 -> {
                container.setBackgroundResource(R.color.unit_bg_orange)
                underLineView.setBackgroundResource(R.color.unit_line_orange)
            }
            5 -> {
                container.setBackgroundResource(R.color.unit_bg_green)
                underLineView.setBackgroundResource(R.color.unit_line_green)
            }
            6 -> {
                container.setBackgroundResource(R.color.unit_bg_gray)
                underLineView.setBackgroundResource(R.color.unit_line_gray)
            }
            7 -> {
                container.setBackgroundResource(R.color.unit_bg_red)
                underLineView.setBackgroundResource(R.color.unit_line_red)
            }
        }
    }
}
