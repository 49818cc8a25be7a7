/*
 * Hosts five bottom tabs that each swap a fragment into content_main and log a Firebase Analytics
 * tab-click event. onCreate runs init, which clears the shared learning and user models, creates
 * the analytics instance and the exit handler, then initView wires the tab listeners and shows
 * Home. The selected tab is held only in the five views' isSelected flags: initTabSelected clears
 * all of them before one is marked. moveHome, moveMemberShip and moveLecture switch tabs from
 * code, optionally passing arguments. Back presses pop the current fragment's child back stack
 * before anything else.
 */
package net.valvizo.ask.scene.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.RelativeLayout

import com.google.firebase.analytics.FirebaseAnalytics

import net.valvizo.ask.R
import net.valvizo.ask.common.BackPressCloseHandler
import net.valvizo.ask.common.util.FragmentUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.home.HomeFragment
import net.valvizo.ask.scene.lectures.LecturesFragment
import net.valvizo.ask.scene.more.MoreFragment
import net.valvizo.ask.scene.video.VideoFragment
import net.valvizo.ask.scene.words.WordsFragment

class MainActivity : BaseActivity(), View.OnClickListener, ActionListener {
    /**
     * Created in init and used by onBackPressed only when neither the current fragment's child
     * stack nor the activity's stack has entries.
     */
    private lateinit var backPressCloseHandler: BackPressCloseHandler
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    //Life Cycle 관련 Method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Main layout resource id
        setContentView(R.layout.activity_main)
        // init runs whether or not savedInstanceState is null, so a recreated activity also gets
        // the Home fragment and cleared models.
        init()
    }

    //Implement 관련 Method
    override fun onClick(v: View?) {
        // The !! throws if a null view is passed. Returning on an already-selected tab avoids
        // rebuilding its fragment and logging a duplicate event.
        if (v!!.isSelected) return

        if (!isFinishing) {
            // All five tabs are cleared first so that only the clicked one ends up selected.
            initTabSelected()
            v.isSelected = true

            val fragment: Fragment?
            var tag = ""
            val bundle: Bundle
            when (v.id) {
                R.id.homeTab_Layout -> {
                    tag = "Home"
                    fragment = HomeFragment()

                    // Home Tab Click Firebase Analytics
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Home Tab")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Home Tab Click")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
                    mFirebaseAnalytics.logEvent("Home_Tab_Click", bundle)
                }
                R.id.lecturesTab_Layout -> {
                    tag = "Lectures"
                    fragment = LecturesFragment()

                    // Lectures Tab Click Firebase Analytics
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Lectures Tab")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lectures Tab Click")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
                    mFirebaseAnalytics.logEvent("Lectures_Tab_Click", bundle)
                }
                R.id.videoTab_Layout -> {
                    tag = "video"
                    fragment = VideoFragment()

                    // Video Tab Click Firebase Analytics
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Video Tab")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Video Tab Click")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
                    mFirebaseAnalytics.logEvent("Video_Tab_Click", bundle)
                }
                R.id.wordsTab_Layout -> {
                    tag = "Words"
                    fragment = WordsFragment()

                    // Words Tab Click Firebase Analytics
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Words Tab")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Words Tab Click")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
                    mFirebaseAnalytics.logEvent("Words_Tab_Click", bundle)
                }
                R.id.moreTab_Layout -> {
                    tag = "More"
                    fragment = MoreFragment()

                    // More Tab Click Firebase Analytics
                    bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "More Tab")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "More Tab Click")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
                    mFirebaseAnalytics.logEvent("More_Tab_Click", bundle)
                }
                else -> fragment = null
            }

            // For a view id outside the five tabs, the tabs are still cleared and the view marked
            // selected, but the content is left unchanged.
            if (fragment != null) FragmentUtil.replaceFragment(this, fragment, R.id.content_main, tag)
        }
    }

    /**
     * Resolution order: pop the child back stack of the fragment in content_main if it has
     * entries. Otherwise, if the activity's own back stack is empty, hand off to
     * backPressCloseHandler. Otherwise, fall back to default handling. Having no fragments, or
     * none in content_main, also goes to the default.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        val fragmentsSize = fm.fragments.size

        if (fragmentsSize > 0) {
            val fragment = fm.findFragmentById(R.id.content_main)
            if (fragment != null) {
                if (fragment.childFragmentManager.backStackEntryCount > 0) {
                    fragment.childFragmentManager.popBackStack()
                } else if (supportFragmentManager.backStackEntryCount == 0) {
                    if (fragment.childFragmentManager.backStackEntryCount > 0) {
                        fragment.childFragmentManager.popBackStack()
                    } else {
                        backPressCloseHandler.onBackPressed()
                    }
                } else {
                    supportFragmentManager.fragments.size
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Lets a fragment trigger the same back handling as the system back button.
     */
    override fun onBackMoved() {
        onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Sets the shared models back to null, the same reset init performs on creation.
        LearningListSource.setUserLearningModel(null)
        UserSource.setMUserModel(null)
    }

    //Custom Method
    fun moveHome() {
        if (!isFinishing) {
            // callOnClick goes through onClick, so the selection, fragment and analytics event
            // match a real tap. If Home is already selected, nothing happens.
            findViewById<RelativeLayout>(R.id.homeTab_Layout).callOnClick()
        }
    }

    /**
     * Unlike onClick, this replaces MoreFragment even when More is already selected, and it logs
     * no analytics event.
     */
    fun moveMemberShip() {
        if (!isFinishing) {
            initTabSelected()

            findViewById<RelativeLayout>(R.id.moreTab_Layout).isSelected = true
            val bundle = Bundle()
            // MoreFragment receives membership_move=true in its arguments; tab clicks create it
            // with no arguments.
            bundle.putBoolean("membership_move", true)

            val moreFragment = MoreFragment()
            moreFragment.arguments = bundle
            FragmentUtil.replaceFragment(this, moreFragment, R.id.content_main, "More")
        }
    }

    /**
     * unit_id is always set. Group and chapter ids are added only when the most recently completed
     * lecture is in the same unit and the value is non-empty. Example: with recent unit "u1",
     * group "g2" and chapter "", moveLecture("u1") passes gruop_id "g2" and chapter_id null, while
     * moveLecture("u3") passes both as null.
     */
    fun moveLecture(unitId: String, user: LearningListModel.User) {
        if (!isFinishing) {
            initTabSelected()

            findViewById<RelativeLayout>(R.id.lecturesTab_Layout).isSelected = true

            val bundle = Bundle()
            bundle.putString("unit_id", unitId)
            // Both ids start as null and are overwritten only by the checks below. The key
            // spellings "gruop_id" and "chapter_id" are exactly what the fragment receives.
            bundle.putString("gruop_id", null)
            bundle.putString("chapter_id", null)

            if((user.recentLectureComplete != null) &&
                    (unitId == user.recentLectureComplete!!.unit)) {
                if((user.recentLectureComplete!!.group != null) &&
                        (user.recentLectureComplete!!.group?.isNotEmpty() == true)) {
                    bundle.putString("gruop_id", user.recentLectureComplete!!.group)
                }

                if((user.recentLectureComplete!!.chapter != null) &&
                        (user.recentLectureComplete!!.chapter?.isNotEmpty() == true)) {
                    bundle.putString("chapter_id", user.recentLectureComplete!!.chapter)
                }
            }

            val lecturesFragment = LecturesFragment()
            lecturesFragment.arguments = bundle
            FragmentUtil.replaceFragment(this, lecturesFragment, R.id.content_main, "Lectures")

            // Lectures Tab Click Firebase Analytics
            val bundle_for_analy = Bundle()
            // Logs the same event as a Lectures tab tap, so moves made from code count as tab
            // clicks.
            bundle_for_analy.putString(FirebaseAnalytics.Param.ITEM_ID, "Lectures Tab")
            bundle_for_analy.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lectures Tab Click")
            bundle_for_analy.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
            mFirebaseAnalytics.logEvent("Lectures_Tab_Click", bundle_for_analy)
        }
    }

    //Init
    private fun init() {
        // Init Data Model
        LearningListSource.setUserLearningModel(null)
        // Clears any models left over from an earlier activity before any fragment is shown.
        UserSource.setMUserModel(null)

        // Init Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Init Exit Handler
        backPressCloseHandler = BackPressCloseHandler(this)

        // initView needs mFirebaseAnalytics, so it must run after the analytics instance is
        // assigned above.
        initView()
    }

    private fun initView() {
        findViewById<RelativeLayout>(R.id.homeTab_Layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.lecturesTab_Layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.videoTab_Layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.wordsTab_Layout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.moreTab_Layout).setOnClickListener(this)

        // Home is shown directly rather than through callOnClick, so its selection and analytics
        // event are set by hand below.
        FragmentUtil.replaceFragment(this, HomeFragment(), R.id.content_main, "Home")
        findViewById<RelativeLayout>(R.id.homeTab_Layout).isSelected = true

        // Home Tab Click Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Home Tab")
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Home Tab Click")
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Tab_Click")
        mFirebaseAnalytics.logEvent("Home_Tab_Click", bundle)
    }

    /**
     * Resets every tab's selected state. Each caller marks exactly one tab afterwards.
     */
    private fun initTabSelected() {
        findViewById<RelativeLayout>(R.id.homeTab_Layout).isSelected = false
        findViewById<RelativeLayout>(R.id.lecturesTab_Layout).isSelected = false
        findViewById<RelativeLayout>(R.id.videoTab_Layout).isSelected = false
        findViewById<RelativeLayout>(R.id.wordsTab_Layout).isSelected = false
        findViewById<RelativeLayout>(R.id.moreTab_Layout).isSelected = false
    }
}
