/*
 * Supplies one GuidanceFragment per layout resource id in datas, caching each created fragment by
 * position so later requests for that position return the same instance.
 */
package net.valvizo.ask.scene.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import java.util.LinkedHashMap

import net.valvizo.ask.scene.guidance.GuidanceFragment

class GuidancePagerAdapter(fragmentManager:FragmentManager, private val datas:List<Int>): FragmentStatePagerAdapter(fragmentManager) {

    private val fragments = LinkedHashMap<Int, Fragment>()

    override fun getItem(position: Int): Fragment {
        if (fragments[position] != null) {
            return fragments[position]!!
        }

        val guideMoveFragment = GuidanceFragment()

        val bundle = Bundle()
        bundle.putInt("resId", datas[position])
        // Only the last position is marked as the end; with three ids, position 2 gets true.
        bundle.putBoolean("isEnd", position == datas.size -1)
        bundle.putInt("position", position)
        guideMoveFragment.arguments = bundle

        fragments[position] = guideMoveFragment
        return guideMoveFragment
    }

    override fun getCount(): Int = datas.size
}
