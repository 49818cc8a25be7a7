/*
 * Shows the word-learning tab. Once the view exists, it fetches the learning list over the network
 * and, on success, fills the header and binds three pagers from the same model. getData checks
 * connectivity and getLearningList runs the request. Its callback stores mLearningListModel before
 * initView reads it, so every view and adapter step depends on that order. The unit image pager
 * and unit info pager are linked, and when the image pager settles the chapter list pager moves to
 * the same index. Results from the chapter screen (request code 9003) refresh the time text,
 * reload, or hand navigation to MainActivity.
 */
package net.valvizo.ask.scene.words

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.view.LinkagePager
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.marcinmoskala.arcseekbar.ArcProgressBar

import java.util.ArrayList

import me.crosswall.lib.coverflow.core.LinkagePagerContainer
import me.crosswall.lib.coverflow.core.SwipeViewPager

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.common.util.SharedPreferencesUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.data.source.LearningListSource
import net.valvizo.ask.data.source.LearningListSourceInterface
import net.valvizo.ask.data.source.UserSource
import net.valvizo.ask.scene.account.LoginActivity
import net.valvizo.ask.scene.adapter.AskGroupRecyclerAdapter
import net.valvizo.ask.scene.adapter.UnitInfoPageAdapter
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.guidance.GuidanceActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.widget.AskCustomDialog

/**
 * Description: 영단어
 */
class WordsFragment : BaseTabFragment() {

    lateinit var unitImgViewPager: LinkagePager
    lateinit var unitInfoViewPager: LinkagePager
    lateinit var listViewPager: SwipeViewPager
    lateinit var unitViewPageContainer: LinkagePagerContainer

    /**
     * Set only in the onSuccess callback. initView, setRecentData and both page adapters read it,
     * so reading it before the first successful load throws.
     */
    private lateinit var mLearningListModel: LearningListModel
    /**
     * Null after init. WordsListPageAdapter sets it to false when a page holds the chapter
     * matching mChapterId, and that makes the page scroll to it.
     */
    var isFirstScrollFlag: Boolean? = null

    /**
     * Unit id of the most recent completed word, taken by setRecentData and used after layout to
     * select the matching pager page. It stays null when the model has no recent entry.
     */
    var mUnitID: String? = null
        private set
    /**
     * Chapter id paired with mUnitID. Each chapter in the list pages is compared with it to pick
     * the scroll target.
     */
    var mChapterId: String? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_words, container, false)
    }

    /**
     * Loading starts first; the guidance screen then opens over the fragment when the stored
     * preference for "Words" says to show it, and the request keeps running behind it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init()

        if (SharedPreferencesUtil.isShowGuidance("Words")) {
            val intent = Intent(context, GuidanceActivity::class.java)
            intent.putExtra("guidanceType", "Words")
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
        }
    }

    private fun init() {
        // Reset so that a reload from onActivityResult recomputes the chapter scroll target from
        // fresh data.
        isFirstScrollFlag = null
        getData()
    }

    /**
     * Without a connection it shows a popup whose callback calls getData again, so the user can
     * retry until the network is back. With a connection it starts the request.
     */
    fun getData() {
        if (CommonUtil.isCurrNetwork()) {
            getLearningList()


        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getData()
                }
            })
        }
    }

    private fun getLearningList() {
        // The loading indicator is cleared by onHideProgress, not by the success or failure
        // branches.
        showLoading()
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                // The callback may arrive after the user has left. Touching views or resources of
                // a missing or finishing activity would fail, so the result is dropped.
                if (activity == null || activity!!.isFinishing)
                    return

                // A null model throws here because of the non-null assertion. initView must come
                // after this assignment, since it reads the field.
                mLearningListModel = userLearningResponseModel!!
                initView()


            }

            override fun onFailure(error: String?) {
                if (activity == null || activity!!.isFinishing)
                    return

                // The error string picks the reaction. A network error offers a retry through
                // getData, a token error sends the user to login, and anything else shows a toast
                // and retries.
                if ("network_error".equals(error)) {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            getData()
                        }
                    })

                } else if ("token_error".equals(error)) {
                    // The host activity is finished before LoginActivity starts, so back
                    // navigation does not return to the tab.
                    activity!!.finish()

                    val intent = Intent(activity, LoginActivity::class.java)
                    intent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(intent)

                } else {
                    Toast.makeText(context, R.string.common_server_error, Toast.LENGTH_SHORT)
                            .show()
                    // Reloads after a pause while a server keeps failing.
                    retryAfterAPause { getData() }
                }
            }

            override fun onHideProgress() {
                hideLoading()
            }


        })

    }


    /**
     * Fills the header from UserSource, sets the status bar colour, then wires the pagers and
     * their adapters from mLearningListModel. It needs the fragment view and a loaded model.
     */
    internal fun initView() {
        // 사용자 이름 설정
        view!!.findViewById<TextView>(R.id.wordsUserName_TextView).text = UserSource.getMUserModel()!!.name


        // 사용자 이용시간 설정
        when (UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N") {
            "F" -> {
                // Membership is upper-cased and a null value counts as "N". A value matching none
                // of the four branches leaves the time text as it is in the layout.
                val startStudyTime = resources.getString(R.string.item_membership_start_time)
                view!!.findViewById<TextView>(R.id.wordsUserTime_TextView).text =
                        String.format(startStudyTime, UserSource.getDDay())
            }

            "A" -> {
                view!!.findViewById<TextView>(R.id.wordsUserTime_TextView).text = getString(
                        R.string.words_title_user_time_string_a)
            }

            "N" -> {
                // A left time of 0 shows the free-user text; any other value is formatted by
                // CommonUtil.limitTimeFormat.
                if (mLearningListModel.user.leftTime == 0) {
                    view!!.findViewById<TextView>(R.id.wordsUserTime_TextView).text = getString(
                            R.string.home_all_free_user)
                } else {
                    view!!.findViewById<TextView>(R.id.wordsUserTime_TextView).text = CommonUtil.limitTimeFormat(
                            context!!, mLearningListModel.user.leftTime)
                }
            }

            "S" -> {
                view!!.findViewById<TextView>(R.id.wordsUserTime_TextView).text = getString(
                        R.string.home_all_sponsor)
            }
        }


        // Must run before the pager setup below, because the posted selection and the list adapter
        // compare against mUnitID and mChapterId.
        setRecentData()

        // 상태바 색상 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The themed getColor overload exists only from API 23, so API 21 and 22 use the older
            // one. Below 21 the status bar is left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                activity!!.window.statusBarColor = resources.getColor(R.color.colorWord)
            } else {
                activity!!.window.statusBarColor = resources.getColor(R.color.colorWord, null)
            }
        }

        // The container holds the image pager. Both references are kept so the alpha fade can act
        // on the whole container.
        unitImgViewPager = view!!.findViewById<LinkagePagerContainer>(R.id.words_LinkagePagerContainer).viewPager
        unitViewPageContainer = view!!.findViewById<LinkagePagerContainer>(R.id.words_LinkagePagerContainer)
        unitInfoViewPager = view!!.findViewById<LinkagePager>(R.id.wordsUnitInfo_LinkagePager)
        listViewPager = view!!.findViewById<SwipeViewPager>(R.id.wordsExpand_ViewPager)

        view!!.findViewById<AppBarLayout>(R.id.words_AppBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // Fades the unit carousel as the app bar collapses. A verticalOffset of -150 with
                // a scroll range of 300 gives offset 0.5 and alpha 0.5; fully collapsed gives
                // alpha 0.
                val offset = Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
                unitViewPageContainer.setAlpha(1f - offset)
            }
        })


        // Linking in both directions makes a swipe on either pager move the other to the same
        // position.
        unitImgViewPager!!.setLinkagePager(unitInfoViewPager)
        unitInfoViewPager!!.setLinkagePager(unitImgViewPager)

        unitInfoViewPager.adapter = UnitInfoPageAdapter(context!!, mLearningListModel, false)
        // With getCount returning 8, a limit of 8 keeps every image page alive once created, so
        // pages are not re-inflated while swiping.
        unitImgViewPager.offscreenPageLimit = 8
        unitImgViewPager.adapter = WordsUnitImagePageAdapter()
        listViewPager!!.adapter = WordsListPageAdapter(context!!)


        // Only the settle event acts. When scrolling returns to idle, the chapter list pager moves
        // to the unit now shown, keeping the three pagers on one index.
        unitImgViewPager.addOnPageChangeListener(object : LinkagePager.OnPageChangeListener {
            private var mScrollState: Int = 0

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position Position index of the first page currently being displayed.
             * Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                    return
                }
            }// Do nothing

            override fun onPageScrollStateChanged(state: Int) {
                // Stored so onPageScrolled can tell a resting pager from a moving one.
                mScrollState = state
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.e("Changed", "item " + unitImgViewPager.getCurrentItem())
                    listViewPager.setCurrentItem(unitImgViewPager!!.getCurrentItem())
                }
            }

            override fun onPageSelected(position: Int) {
            }
        })

        // Posted so the selection runs after the pagers are laid out and their adapters attached.
        // Every unit whose id equals mUnitID is selected, so with duplicate ids the last one wins.
        unitInfoViewPager!!.post {
            if (mUnitID != null) {
                var index = 0

                for (data in mLearningListModel.word) {
                    if (data.id == mUnitID) {
                        unitImgViewPager.setCurrentItem(index)
                        unitInfoViewPager.setCurrentItem(index)
                    }

                    index++
                }

            }
        }
    }

    /**
     * 최근 학습 주제 설정
     */
    private fun setRecentData() {
        // Without a recent entry both ids keep their earlier values, which are null on a first
        // load.
        if (mLearningListModel.user.recentWordComplete != null) {
            mUnitID = mLearningListModel.user.recentWordComplete!!.unit
            mChapterId = mLearningListModel.user.recentWordComplete!!.chapter

        }
    }

    /**
     * 9003 is the request code used to open WordsWebActivity. The time text is refreshed for any
     * result code, using UserSource rather than the cached model.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9003) {
            // Compares the raw membership with "N" exactly, without the upper-casing and null
            // default used in initView.
            if ("N".equals(UserSource.getMUserModel()!!.membership)) {
                view!!.findViewById<TextView>(R.id.wordsUserTime_TextView).text = CommonUtil.limitTimeFormat(
                        context!!, UserSource.getMUserModel()!!.leftTime)
            }

            if (resultCode == Activity.RESULT_OK) {
                // The extras are checked in order and only the first true one acts. A refresh
                // reloads everything through init; otherwise MainActivity switches to home or
                // membership.
                if (data!!.getBooleanExtra("data_refresh", false)) {
                    init()

                } else if (data.getBooleanExtra("home_move", false)) {
                    (activity as MainActivity).moveHome()

                } else if (data.getBooleanExtra("membership_move", false)) {
                    (activity as MainActivity).moveMemberShip()
                }
            }
        }
    }

    /**
     * Builds one page per unit, each a RecyclerView of that unit's chapters. Page position indexes
     * mLearningListModel.word directly, so the model needs at least 8 units to match getCount.
     */
    internal inner class WordsListPageAdapter(val context: Context) : PagerAdapter() {
        var inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            // Fixed at 8, the same count as WordsUnitImagePageAdapter, because the pagers are kept
            // on equal indices.
            return 8
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated view itself, so identity is enough to match a
            // page to its view.
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = inflater.inflate(R.layout.item_word_list, container, false)

            val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

            // 아이템 설정
            val items = ArrayList<AskGroupRecyclerAdapter.ListItem>()

            // Each chapter becomes a ListItem whose number is placed into the
            // R.string.chapter_number format.
            for (data in mLearningListModel.word[position].children) {
                val chapterName = context.resources.getString(
                        R.string.chapter_number)
                val number = String.format(chapterName, data.num)

                items.add(AskGroupRecyclerAdapter.ListItem(data.id, number,
                        data.title,
                        data.isComplete))

                // Marks that the recent chapter is on this page. The flag belongs to the whole
                // fragment, so it also stays false for pages built later.
                if (data.id == mChapterId) {
                    isFirstScrollFlag = false
                }
            }

            // 데이터 보여지기
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.adapter = AskGroupRecyclerAdapter(items, position, object :
                    AskGroupRecyclerAdapter.AskGroupRecyclerAdapterInterface {
                override fun onChapterClick(chapterId: String, chapterName: String) {

                    // A null membership counts as "N". Such users with no left time get the dialog
                    // instead of the chapter screen.
                    if ((UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N").equals(
                            "N") && mLearningListModel.user.leftTime == 0) {
                        // Declared before the builder so the button listeners can dismiss the
                        // built dialog.
                        var mCustomDialog: AskCustomDialog? = null
                        mCustomDialog = AskCustomDialog.Builder(context)
                                .setTitle(getString(R.string.no_time_dialog_title))
                                .setContent(getString(R.string.no_time_dialog_content)).setLeftButtonText(getString(R.string.go_membership)).setImageResId(R.drawable.illust_ending4).setRightButtonText(getString(R.string.go_home))
                                .setCancelFlag(true).setLeftButtonOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        (activity as MainActivity).moveMemberShip()
                                        mCustomDialog!!.dismiss()
                                    }
                                }).setRightButtonOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        (activity as MainActivity).moveHome()
                                        mCustomDialog!!.dismiss()
                                    }
                                }).setIsRoundDialog(true).build()
                        mCustomDialog!!.show()

                    } else {
                        // Opened for a result with code 9003, so onActivityResult can refresh or
                        // redirect when the chapter screen closes.
                        startActivityForResult(Intent(activity!!, WordsWebActivity::class.java)
                                .putExtra("word_chapter_id", chapterId)
                                .putExtra("chapter_name", chapterName)
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                , 9003)

                        // Passing 0 for both animations switches screens without a transition.
                        activity!!.overridePendingTransition(0, 0)

                    }
                }
            })

            // The page is added to the container before it is returned, as PagerAdapter expects.
            container.addView(view)

            // Scrolls to the item whose id equals mChapterId. Pages without that chapter find no
            // match and stay at the top.
            if (isFirstScrollFlag != null && !isFirstScrollFlag!!) {
                var index = 0

                for (data in items) {
                    if (data.id == mChapterId) {
                        recyclerView!!.scrollToPosition(index)
                    }

                    index++
                }
            }


            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }

    /**
     * Unit image PageAdapter Class
     */
    private inner class WordsUnitImagePageAdapter : PagerAdapter() {
        override fun getCount(): Int {
            return 8
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Inflated without a parent and then added by hand. The page shows the unit's completed
         * count against its total, both as an arc and as formatted text.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(container.context)
                    .inflate(R.layout.item_unit_circular_progress, null)
            val arcProgress = view.findViewById<ArcProgressBar>(R.id.progressBar)

            val progressBackgroudGradient = resources.getIntArray(
                    R.array.details_loading_progress_fill_gradient_colors)
            val progressGradient = resources.getIntArray(
                    R.array.details_loading_progress_gradient_colors)

            val allCount = mLearningListModel.word[position].allCount
            val currCount = mLearningListModel.word[position].completeCount

            arcProgress.setProgressBackgroundGradient(*progressBackgroudGradient)
            arcProgress.setProgressGradient(*progressGradient)

            // Integer percentage: 3 of 8 completed gives 300 / 8 = 37. With a total of 0 the
            // division is skipped and the bar keeps its default progress.
            if (allCount > 0) {
                arcProgress.progress = 100 * currCount / allCount
            }

            // The count string is formatted with the completed and total counts and then parsed as
            // HTML, so the resource may carry markup.
            view.findViewById<TextView>(R.id.progressTextView).text =
                    CommonUtil.fromHtml(
                            String.format(getString(R.string.learning_word_count_text),
                                    currCount, allCount))

            container.addView(view)

            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }
    }
}
