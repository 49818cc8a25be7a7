/*
 * Shows a paged tutorial built from TutorialDatas and keeps a row of indicator dots and left/right
 * arrow buttons in step with the selected page. The ViewPager listener stops the animation of the
 * page being left, starts the one on the new page and refreshes the indicators. currentPosition
 * holds the old index until the listener updates it. When a page's start button calls onNext, the
 * activity finishes, saves the tutorial flag as false and opens the screen that matches the user's
 * login status.
 */
package net.valvizo.ask.scene.tutorial

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import kotlinx.android.synthetic.main.activity_tutorial.*
import net.valvizo.ask.R
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.source.UserLoginStatusInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.account.RegisterUserInfoActivity
import net.valvizo.ask.scene.adapter.TutorialPagerAdapter
import net.valvizo.ask.scene.base.BaseActivity
import net.valvizo.ask.scene.main.MainActivity

class TutorialActivity : BaseActivity(), TutorialEventListener {

    /**
     * Index of the selected page. The listener reads it as the page being left, and the arrow
     * buttons use it to compute the target page.
     */
    private var currentPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        init()
    }

    private fun init() {
        initView()
    }

    private fun initView() {

        val adapter = TutorialPagerAdapter(supportFragmentManager, TutorialDatas)

        viewPager.adapter = adapter
        // With the limit equal to the page count (three entries in TutorialDatas), every page
        // fragment and its loaded GIF stay alive, so animationStart and animationStop can act on
        // them whenever pages change.
        viewPager.offscreenPageLimit = TutorialDatas.size
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Stops the old page before starting the new one. This relies on currentPosition still
            // holding the previous index, which is why it is updated only at the end.
            override fun onPageSelected(position: Int) {
                (adapter.getItem(currentPosition) as TutorialFragment).animationStop()
                (adapter.getItem(position) as TutorialFragment).animationStart()

                refreshIndicator(position)

                currentPosition = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        initIndicator()
    }

    private fun initIndicator() {
        // Adds one dot per tutorial page. Only the first dot starts on, because the pager opens on
        // page 0 and onPageSelected is not called for that initial page.
        for (i in TutorialDatas.indices) {
            val view = LayoutInflater.from(this).inflate(R.layout.layout_tutorial_indicator, null)
            if (i == 0) {
                view.findViewById<ImageView>(R.id.tutorial_indicator).setImageResource(R.drawable.point_on)
            }
            viewPagerIndicatior_Layout.addView(view)
        }

        leftMove_Layout.setOnClickListener {
            // ViewPager clamps the index into range, so a tap on the first or last page keeps the
            // pager where it is.
            viewPager.setCurrentItem(currentPosition - 1, true)
        }

        rightMove_Layout.setOnClickListener {
            viewPager.setCurrentItem(currentPosition + 1, true)
        }
    }

    private fun refreshIndicator(position: Int) {
        // Turns every dot off, then turns on the one at position; for example, position 1 of 3
        // gives off, on, off.
        for (i in 0..viewPagerIndicatior_Layout.childCount-1) {
            viewPagerIndicatior_Layout.getChildAt(i).findViewById<ImageView>(R.id.tutorial_indicator).setImageResource(R.drawable.point_off)
            if (i == position) {
                viewPagerIndicatior_Layout.getChildAt(i).findViewById<ImageView>(R.id.tutorial_indicator).setImageResource(R.drawable.point_on)
            }
        }

        // The first page hides the left arrow, the last page hides the right one and middle pages
        // show both. With a single page only the first branch runs, so the right arrow stays
        // visible.
        if (position == 0) {
            leftMove_Layout.visibility = View.GONE
            rightMove_Layout.visibility = View.VISIBLE
        } else if (position == TutorialDatas.size-1) {
            rightMove_Layout.visibility = View.GONE
            leftMove_Layout.visibility = View.VISIBLE
        } else {
            leftMove_Layout.visibility = View.VISIBLE
            rightMove_Layout.visibility = View.VISIBLE
        }
    }

    /**
     * Called from a fragment's start button. The activity finishes and the flag is saved as false
     * before the login-status lookup, so both happen whatever the lookup returns.
     */
    override fun onNext() {
        finish()

        SharedPreferencesUtil.setShowTutorial(false)

        UserSource
                .getLoginStatus(object : UserLoginStatusInterface {
                    override fun onLogin() {

                        val intent = Intent(this@TutorialActivity, MainActivity::class.java)
                        // Every branch uses clear-top with single-top, so an existing instance of
                        // the target activity is reused and the activities above it are removed.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }

                    override fun onUserInfoRegister() {

                        val intent = Intent(this@TutorialActivity, RegisterUserInfoActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }

                    override fun onLogOut() {

                        val intent = Intent(this@TutorialActivity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        startActivity(intent)
                    }

                    override fun onFailure(error: String) {
                    }
                })
    }
}
