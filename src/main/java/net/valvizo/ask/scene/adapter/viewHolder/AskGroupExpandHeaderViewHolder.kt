package net.valvizo.ask.scene.adapter.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import net.valvizo.ask.R
import net.valvizo.ask.scene.adapter.AskGroupExpandRecyclerAdapter

/**
 * Row header whose unitNumber from 0 to 7 picks a container and underline background pair; any
 * other value keeps the layout's own backgrounds.
 */
class AskGroupExpandHeaderViewHolder(itemView: View, unitNumber: Int) : RecyclerView.ViewHolder(itemView) {
    val container: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.listItem_View)
    val headerTitle: TextView = itemView.findViewById<TextView>(R.id.itemChapterTitle_TextView)
    val btnExpandToggle = itemView.findViewById<View>(R.id.itemChapterArrow_ImageView) as ImageView
    val headerNumTitle: TextView = itemView.findViewById<TextView>(R.id.itemChapterNum_TextView)
    val statusView: ImageView = itemView.findViewById<ImageView>(R.id.itemChapterStatusIcon)
    val underLineView: View = itemView.findViewById<View>(R.id.underLine_View)
    /**
     * Uses the same view id as headerNumTitle, so both properties hold the same TextView.
     */
    val titleContainer: TextView = itemView.findViewById<TextView>(R.id.itemChapterNum_TextView)
    /**
     * Starts null; nothing in this class assigns it.
     */
    var refferalGroupExpandListItem: AskGroupExpandRecyclerAdapter.ExpandListItem? = null

    init {
        // These eight pairs match AskGroupViewHolder case for case, so change both together.
        when (unitNumber) {
            0-> {
                container.setBackgroundResource(2131099766)
                underLineView.setBackgroundResource(2131099762)
            }
            1-> {
                container.setBackgroundResource(2131099743)
                underLineView.setBackgroundResource(2131099732)
            }
            2-> {
                container.setBackgroundResource(2131099742)
                underLineView.setBackgroundResource(2131099734)
            }
            3-> {
                container.setBackgroundResource(2131099733)
                underLineView.setBackgroundResource(2131099722)
            }
            4-> {
                container.setBackgroundResource(2131099737)
                underLineView.setBackgroundResource(2131099721)
            }
            5-> {
                container.setBackgroundResource(2131099738)
                underLineView.setBackgroundResource(2131099724)
            }
            6-> {
                container.setBackgroundResource(2131099745)
                underLineView.setBackgroundResource(2131099739)
            }
            7-> {
                container.setBackgroundResource(2131099749)
                underLineView.setBackgroundResource(2131099740)
            }
        }
    }
}
