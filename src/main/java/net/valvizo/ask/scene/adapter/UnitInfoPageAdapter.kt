/*
 * Shows eight unit summary pages, each with its unit number, the title of the matching lecture or
 * word unit, and its own position indicator turned on. isLecture chooses which list of
 * learningListModel supplies the titles.
 */
package net.valvizo.ask.scene.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import net.valvizo.ask.R
import net.valvizo.ask.data.model.LearningListModel

class UnitInfoPageAdapter(private val context: Context, private var learningListModel: LearningListModel, private var isLecture: Boolean) : PagerAdapter() {
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // unit info page layout
        val view = inflater.inflate(R.layout.layout_unit_info, container, false)

        // Positions start at 0, so the shown unit number is position + 1.
        view.findViewById<TextView>(R.id.lectureCurrentUnitText1_TextView).text = String.format(context.resources.getString(R.string.unit_number), position + 1)

        // Looks up the indicator view by name; position 2 resolves the id named indicator3_View,
        // and a name with no matching id gives 0.
        val indicatorId = context.resources.getIdentifier("indicator" + (position + 1) + "_View", "id", context.packageName)

        val unitInfo =
            if (isLecture)
                (learningListModel.lecture[position] as LearningListModel.LectureUnit).title
            else
                (learningListModel.word[position] as LearningListModel.WordUnit).title

        view.findViewById<TextView>(R.id.lectureCurrentUnitText2_TextView).text = unitInfo

        // highlight the indicator of the current unit
        view.findViewById<View>(indicatorId).setBackgroundResource(R.drawable.unit_indicator_on)
        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        // There are always eight pages, so the chosen list must hold at least eight units for
        // positions 0 to 7 to be read.
        return 8
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
}
