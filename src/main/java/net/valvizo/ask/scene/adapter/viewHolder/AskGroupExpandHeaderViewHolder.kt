/*
 * Builds the header row of a grouped, expandable list and tints it by unit. The constructor looks
 * up the row's views once, then picks background colours for the container and underline from
 * unitNumber. The adapter reads these views and sets refferalGroupExpandListItem when it binds a
 * row.
 */
package net.valvizo.ask.scene.adapter.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import net.valvizo.ask.R
import net.valvizo.ask.scene.adapter.AskGroupExpandRecyclerAdapter

class AskGroupExpandHeaderViewHolder(itemView: View, unitNumber: Int) : RecyclerView.ViewHolder(itemView) {
    val container: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItem_View)
    val headerTitle: TextView = itemView.findViewById<TextView>(R.id.itemChapterTitle_TextView)
    /**
     * Fetched as a plain View and then cast, so the cast throws ClassCastException if this id is
     * not an ImageView in the layout.
     */
    val btnExpandToggle = itemView.findViewById<View>(R.id.itemChapterArrow_ImageView) as ImageView
    val headerNumTitle: TextView = itemView.findViewById<TextView>(R.id.itemChapterNum_TextView)
    val statusView: ImageView = itemView.findViewById<ImageView>(R.id.itemChapterStatusIcon)
    val underLineView: View = itemView.findViewById<View>(R.id.underLine_View)
    /**
     * Uses the same id as headerNumTitle, so both fields point at the same TextView.
     */
    val titleContainer: TextView = itemView.findViewById<TextView>(R.id.itemChapterNum_TextView)
    /**
     * Null until the adapter assigns it; it holds the list entry this header was last bound to.
     */
    var refferalGroupExpandListItem: AskGroupExpandRecyclerAdapter.ExpandListItem? = null

    init {
        // Runs only once, at construction, so a recycled holder keeps its unit colours. Values
        // outside 0 to 7 skip every branch and leave the layout's own backgrounds. For example,
        // unitNumber 8 changes nothing.
        when (unitNumber) {
            0-> {
                // Each branch colours the row background and its underline from one matching
                // colour pair.
                container.setBackgroundResource(R.color.unit_bg_blue)
                underLineView.setBackgroundResource(R.color.unit_line_blue)
            }
            1-> {
                container.setBackgroundResource(R.color.unit_bg_yellow)
                underLineView.setBackgroundResource(R.color.unit_line_yellow)
            }
            2-> {
                container.setBackgroundResource(R.color.unit_bg_purple)
                underLineView.setBackgroundResource(R.color.unit_line_purple)
            }
            3-> {
                container.setBackgroundResource(R.color.unit_bg_pink)
                underLineView.setBackgroundResource(R.color.unit_line_pink)
            }
            4-> {
                container.setBackgroundResource(R.color.unit_bg_orange)
                underLineView.setBackgroundResource(R.color.unit_line_orange)
            }
            5-> {
                container.setBackgroundResource(R.color.unit_bg_green)
                underLineView.setBackgroundResource(R.color.unit_line_green)
            }
            6-> {
                container.setBackgroundResource(R.color.unit_bg_gray)
                underLineView.setBackgroundResource(R.color.unit_line_gray)
            }
            7-> {
                container.setBackgroundResource(R.color.unit_bg_red)
                underLineView.setBackgroundResource(R.color.unit_line_red)
            }
        }
    }
}
