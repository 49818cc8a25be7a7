/*
 * A paged walkthrough of guidance images chosen by the "guidanceType" intent extra. initView picks
 * the status bar colour and the drawable list for that type, then attaches the pager and sets the
 * starting buttons. Each page change stores the position and calls refreshButton to swap the left,
 * right and cancel controls. Two layout sets are used: bottom controls for "Words" and "Lectures",
 * and centre controls for everything else. Back is ignored, so the only exit is the cancel
 * control. Cancel closes the screen and records in shared preferences that this guidance type
 * should not be shown again.
 */
package net.valvizo.ask.scene.guidance

import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout

import net.valvizo.ask.R
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.scene.adapter.GuidancePagerAdapter
import net.valvizo.ask.scene.base.BaseActivity

class GuidanceActivity : BaseActivity() {

    /**
     * Read once from the intent. It selects the status bar colour, the page list, the control
     * layout set and the preference key written on cancel.
     */
    lateinit var guidanceType: String

    /**
     * The last page reported by the pager. onMoveClick steps one page from it, and it starts at 0
     * to match the pager's first page.
     */
    private var currentPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guidance)
        init()
    }

    // initialize
    private fun init() {
        initView()
    }

    // set up status bar, guidance pages and move buttons
    private fun initView() {
        guidanceType = getIntent().getStringExtra("guidanceType")
        // Only "Home" gets the home status bar colour, and every other type, including unknown
        // ones, gets navy.
        when (guidanceType) {
            "Home" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        window.statusBarColor = resources.getColor(R.color.status_bar_home)
                    } else {
                        window.statusBarColor = resources.getColor(R.color.status_bar_home, null)
                    }
                }
            }
            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        window.statusBarColor = resources.getColor(R.color.navyColor)
                    } else {
                        window.statusBarColor = resources.getColor(R.color.navyColor, null)
                    }
                }
            }
        }
        // Home pages are the default, so an unrecognised type shows the Home guidance.
        var guidance: MutableList<Int> = HomeGuidanceDatas
        when (guidanceType) {
            "Home" -> guidance = HomeGuidanceDatas
            "Words" -> guidance = WordsGuidanceDatas
            "Lectures" -> guidance = LectureGuidanceDatas
            "More" -> guidance = MoreGuidanceDatas
            "LecturesStudy" -> guidance = LectureStudyGuidanceDatas
            "WordsStudy" -> guidance = WordsStudyGuidanceDatas
        }
        val mAdapter = GuidancePagerAdapter(supportFragmentManager, guidance)
        findViewById<ViewPager>(R.id.viewPager).setAdapter(mAdapter)
        // Setting the offscreen limit to the page count keeps every page alive. For example, the
        // three Home pages stay loaded while any one is shown.
        findViewById<ViewPager>(R.id.viewPager).setOffscreenPageLimit(guidance.size)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The pager does not report the initial page, so initButton sets the controls for page
            // 0 and this callback handles later moves.
            override fun onPageSelected(position: Int) {
                currentPosition = position
                refreshButton(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        initButton()
    }

    private fun initButton() {
        // With a single page, only cancel is shown. Otherwise the right control is shown, bottom
        // for "Words" or "Lectures" and centre otherwise. For example, the two Lecture pages show
        // rightMoveBottom_Layout.
        val size = findViewById<ViewPager>(R.id.viewPager).getAdapter()!!.count
        if (size == 1) {
            findViewById<LinearLayout>(R.id.cancelButton_Layout).setVisibility(View.VISIBLE)
        } else {
            when (guidanceType) {
                "Words", "Lectures" -> findViewById<LinearLayout>(R.id.rightMoveBottom_Layout).setVisibility(View.VISIBLE)
                else -> findViewById<LinearLayout>(R.id.rightMoveCenter_Layout).setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Cancel is hidden first and shown again only on the last page. Page 0 hides the left control,
     * the last page hides the right control, and middle pages show both. For a two-page list, page
     * 1 is the last page, so the middle branch never runs.
     */
    private fun refreshButton(position: Int) {
        findViewById<LinearLayout>(R.id.cancelButton_Layout).setVisibility(View.GONE)
        if (position == 0) {
            when (guidanceType) {
                "Words", "Lectures" -> {
                    findViewById<LinearLayout>(R.id.leftMoveBottom_Layout).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.rightMoveBottom_Layout).setVisibility(View.VISIBLE)
                }
                "WordsStudy" -> {
                    findViewById<LinearLayout>(R.id.leftMoveCenter_Layout).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.rightMoveCenter_Layout).setVisibility(View.VISIBLE)
                }
                else -> {
                    // For types other than the three listed, only the left control is hidden here,
                    // and the right control is left as it was.
                    findViewById<LinearLayout>(R.id.leftMoveCenter_Layout).setVisibility(View.GONE)
                }
            }
        } else if (position == findViewById<ViewPager>(R.id.viewPager).getAdapter()!!.count - 1) {
            findViewById<LinearLayout>(R.id.cancelButton_Layout).setVisibility(View.VISIBLE)
            when (guidanceType) {
                "Words", "Lectures" -> {
                    findViewById<LinearLayout>(R.id.leftMoveBottom_Layout).setVisibility(View.VISIBLE)
                    findViewById<LinearLayout>(R.id.rightMoveBottom_Layout).setVisibility(View.GONE)
                }
                "WordsStudy" -> {
                    findViewById<LinearLayout>(R.id.leftMoveCenter_Layout).setVisibility(View.VISIBLE)
                    findViewById<LinearLayout>(R.id.rightMoveCenter_Layout).setVisibility(View.GONE)
                }
                else -> {
                    findViewById<LinearLayout>(R.id.rightMoveCenter_Layout).setVisibility(View.GONE)
                }
            }
        } else {
            when (guidanceType) {
                "Words", "Lectures" -> {
                    findViewById<LinearLayout>(R.id.leftMoveBottom_Layout).setVisibility(View.VISIBLE)
                    findViewById<LinearLayout>(R.id.rightMoveBottom_Layout).setVisibility(View.VISIBLE)
                }
                else -> {
                    findViewById<LinearLayout>(R.id.leftMoveCenter_Layout).setVisibility(View.VISIBLE)
                    findViewById<LinearLayout>(R.id.rightMoveCenter_Layout).setVisibility(View.VISIBLE)
                }
            }
        }
    }

    /**
     * Left and right controls from all three layout sets move one page from currentPosition with a
     * smooth scroll. The page change then triggers refreshButton.
     */
    fun onMoveClick(view: View) {
        val id = view.id
        when (id) {
            R.id.leftMoveBottom_Layout, R.id.leftMoveCenter_Layout, R.id.leftMoveTop_Layout -> findViewById<ViewPager>(R.id.viewPager).setCurrentItem(currentPosition - 1, true)

            R.id.rightMoveBottom_Layout, R.id.rightMoveCenter_Layout, R.id.rightMoveTop_Layout -> findViewById<ViewPager>(R.id.viewPager).setCurrentItem(currentPosition + 1, true)
        }
    }

    fun onCancelClick(view: View) {
        finish()
        // Marks this guidance type as not to be shown again, keyed by the same string that chose
        // the pages.
        SharedPreferencesUtil.setShowGuidance(guidanceType, false)
    }

    override fun finish() {
        super.finish()
    }

    /**
     * Back does nothing, so the guidance can be left only through cancel, which appears on the
     * last page or on a single-page guide.
     */
    override fun onBackPressed() {
        return
    }
}
