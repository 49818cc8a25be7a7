/*
 * Fills a vertical list of chapter rows for one unit, coloring every row from the unit number
 * given at construction. Each row is inflated into an AskGroupViewHolder and rebound per position.
 * The bind step first resets margins, then picks a top, last or middle background so the rows join
 * into one card. Taps go back to the owner through AskGroupRecyclerAdapterInterface, which is the
 * only way a selection leaves the adapter.
 */
package net.valvizo.ask.scene.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import me.crosswall.lib.coverflow.core.Utils

import net.valvizo.ask.R
import net.valvizo.ask.scene.adapter.viewHolder.AskGroupViewHolder

class AskGroupRecyclerAdapter(private val data:ArrayList<ListItem>, private val unitNumber:Int, var askGroupRecyclerAdapterInterface: AskGroupRecyclerAdapterInterface):RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Every row uses the same layout, so a single view type is reported.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // chapter row layout
        val view = inflater.inflate(R.layout.item_words_chapter, parent, false)
        // The unit number is handed to the holder as well as kept here for the background choice
        // in onBindViewHolder.
        return AskGroupViewHolder(view, unitNumber)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        (holder as AskGroupViewHolder).run {
            this.itemView.setOnClickListener {
                // Reports the untrimmed text, while the row shows the trimmed form set below.
                askGroupRecyclerAdapterInterface.onChapterClick(item.id, item.text)
            }

            if (item.complete) {
                iconView.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the text lines up whether
                // or not the chapter is complete.
                iconView.visibility = View.INVISIBLE
            }

            textView.text = item.text.trim()

            val pm = itemView.layoutParams as RecyclerView.LayoutParams
            // Margins are cleared on every bind because holders are recycled; a holder last used
            // for the bottom row would otherwise keep its 30dp bottom margin in a middle position.
            pm.setMargins(0,0,0,0)
            itemView.layoutParams = pm

            // background per unit: first row, last row and middle rows differ
            if (position == 0) {
                // The first check wins, so in a one-item list the sole row gets the top style, a
                // visible underline and no bottom margin.
                underLineView.visibility = View.VISIBLE
                when(unitNumber) {
                    0 -> container.setBackgroundResource(R.drawable.words_row_top_blue)
                    1 -> container.setBackgroundResource(R.drawable.words_row_top_yellow)
                    2 -> container.setBackgroundResource(R.drawable.words_row_top_purple)
                    3 -> container.setBackgroundResource(R.drawable.words_row_top_pink)
                    4 -> container.setBackgroundResource(R.drawable.words_row_top_orange)
                    5 -> container.setBackgroundResource(R.drawable.words_row_top_green)
                    6 -> container.setBackgroundResource(R.drawable.words_row_top_gray)
                    7 -> container.setBackgroundResource(R.drawable.words_row_top_red)
                }
            } else if (position == data.size -1) {
                val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams
                // Extra space after the last row, converted from 30dp to pixels for the current
                // screen density.
                layoutParams.setMargins(0,0,0,Utils.convertDpToPixel(30f, container.context).toInt())
                itemView.layoutParams = layoutParams

                underLineView.visibility = View.GONE
                when(unitNumber) {
                    0 -> container.setBackgroundResource(R.drawable.words_row_last_blue)
                    1 -> container.setBackgroundResource(R.drawable.words_row_last_yellow)
                    2 -> container.setBackgroundResource(R.drawable.words_row_last_purple)
                    3 -> container.setBackgroundResource(R.drawable.words_row_last_pink)
                    4 -> container.setBackgroundResource(R.drawable.words_row_last_orange)
                    5 -> container.setBackgroundResource(R.drawable.words_row_last_green)
                    6 -> container.setBackgroundResource(R.drawable.words_row_last_gray)
                    7 -> container.setBackgroundResource(R.drawable.words_row_last_red)
                }
            } else {
                underLineView.visibility = View.VISIBLE
                when(unitNumber) {
                    // Middle rows take a flat color; a unit number outside 0 to 7 matches no
                    // branch in any of the three choices and leaves the layout's own background.
                    0 -> container.setBackgroundResource(R.color.unit_bg_blue)
                    1 -> container.setBackgroundResource(R.color.unit_bg_yellow)
                    2 -> container.setBackgroundResource(R.color.unit_bg_purple)
                    3 -> container.setBackgroundResource(R.color.unit_bg_pink)
                    4 -> container.setBackgroundResource(R.color.unit_bg_orange)
                    5 -> container.setBackgroundResource(R.color.unit_bg_green)
                    6 -> container.setBackgroundResource(R.color.unit_bg_gray)
                    7 -> container.setBackgroundResource(R.color.unit_bg_red)
                }
            }
        }
    }

    /**
     * Data for one chapter row: id and text go to the click callback, and complete drives the
     * check icon.
     */
    class ListItem(val id:String, private val numText:String, val text:String, val complete:Boolean)

    interface AskGroupRecyclerAdapterInterface {
        fun onChapterClick(chapterId:String, chapterName:String)
    }
}
