/*
 * Holds the views of a child row in the expandable list, looked up once so the adapter can bind
 * rows without repeated searches.
 */
package net.valvizo.ask.scene.adapter.viewHolder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import net.valvizo.ask.R

class AskGroupExpandItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val subTitle: TextView = itemView.findViewById<TextView>(R.id.itemChapterSub_TextView)
    val completeView: View = itemView.findViewById<View>(R.id.itemChapterCompleteView)
    val underLineView: View = itemView.findViewById<View>(R.id.underLine_View)
    /**
     * The view type is inferred from the declared field type, RelativeLayout.
     */
    val container: RelativeLayout = itemView.findViewById(R.id.listItem_View)
}
