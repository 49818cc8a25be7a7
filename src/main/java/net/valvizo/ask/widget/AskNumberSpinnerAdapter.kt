/*
 * Feeds a list of integers to a spinner, showing each one as decimal text. The closed spinner and
 * the drop-down list use two different layouts. Both view methods reuse a recycled view when one
 * is given and otherwise inflate a new one, then write the number into the spinnerText view. Item
 * ids are simply the positions.
 */
package net.valvizo.ask.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import net.valvizo.ask.R

class AskNumberSpinnerAdapter(private val context:Context, private val data:List<Int>): BaseAdapter() {

    lateinit var inflater : LayoutInflater


    init{
        // Fetched once from the context and shared by both view methods.
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Example: for data [5, 10] and position 1, the TextView shows "10".
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if ( view == null){
            view = inflater.inflate(R.layout.spinner_item, parent, false)
        }
        if(data != null){
            val item : String = data[position].toString()
            val textView: TextView = view!!.findViewById(R.id.spinnerText)
            textView.text = item

        }

        return view!!
    }

    /**
     * Delegates to BaseAdapter, which treats every position as enabled.
     */
    override fun isEnabled(position: Int): Boolean {
        return super.isEnabled(position)
    }

    /**
     * Uses spinner_dropdown_item, so list rows can look different from the selected item while
     * sharing the spinnerText id.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view = convertView
        if(view == null){
            view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false)
        }
        val item : String = data[position].toString()
        val textView:TextView = view!!.findViewById(R.id.spinnerText)
        textView.text=item
        return view


    }

    override fun getItem(position: Int): Any {
        return data[position]
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Positions double as ids, so an id does not stay with its number if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
