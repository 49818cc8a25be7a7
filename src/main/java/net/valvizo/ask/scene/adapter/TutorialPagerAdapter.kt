/*
 * Builds a TutorialFragment for each resource id in datas and stores it by position, so getItem
 * hands back the stored fragment instead of a new one on later calls.
 */
package net.valvizo.ask.scene.adapter

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import java.util.LinkedHashMap

import net.valvizo.ask.scene.tutorial.TutorialFragment

class TutorialPagerAdapter(fragmentManager:FragmentManager, private val datas:List<Int>):FragmentStatePagerAdapter(fragmentManager) {

    private val fragments = LinkedHashMap<Int, Fragment>()

    override fun getItem(position: Int): Fragment {
        if (fragments[position] != null) {
            return fragments[position]!!
        }

        val tutorialFragment = TutorialFragment()

        val bundle = Bundle()
        bundle.putInt("resId", datas[position])
        // isEnd is true only when position equals datas.size - 1, so a four-page tutorial flags
        // page index 3.
        bundle.putBoolean("isEnd", position == datas.size -1)
        bundle.putInt("position", position)
        tutorialFragment.arguments = bundle

        fragments[position] = tutorialFragment
        return tutorialFragment
    }

    override fun getCount(): Int = datas.size
}
