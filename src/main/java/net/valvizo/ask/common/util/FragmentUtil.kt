/*
 * Wraps fragment transactions so they commit even after the activity state is saved and never
 * throw to the caller. replaceFragment swaps the fragment in an activity container, and
 * addChildFragment stacks a child fragment inside a parent fragment.
 */
package net.valvizo.ask.common.util

import android.support.v4.app.Fragment
import net.valvizo.ask.common.logger.Logger
import net.valvizo.ask.scene.base.BaseActivity

object FragmentUtil {

    @JvmStatic
    fun replaceFragment(activity: BaseActivity, fragment: Fragment, containerId: Int, tag: String): Fragment {
        try {
            val fm = activity.supportFragmentManager

            val fragmentOld = fm.findFragmentById(containerId)

            if (fragmentOld != null) {
                // Removes the current occupant of the container in its own transaction before the
                // replace runs.
                fm.beginTransaction().remove(fragmentOld).commitAllowingStateLoss()
            }

            fm.beginTransaction().replace(containerId, fragment, tag).commitAllowingStateLoss()

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The passed fragment is returned even when the transaction failed.
        return fragment
    }

    @JvmStatic
    fun addChildFragment(parentFragment: Fragment, fragment: Fragment, containerId: Int, tag: String) {
        try {
            // Adding to the back stack lets a Back press pop this child again.
            parentFragment.getChildFragmentManager().beginTransaction().add(containerId, fragment, tag).show(fragment).addToBackStack(null).commitAllowingStateLoss()
        } catch (e: Exception) {
            Logger.e("", e)
        }

    }
}
