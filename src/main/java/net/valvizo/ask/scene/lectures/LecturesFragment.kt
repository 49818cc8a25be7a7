/*
 * Shows the lectures tab: it loads the learning list, then fills a header with the user's name and
 * remaining-time text and builds three paged views over the same eight lecture units. Loading runs
 * from init through getData and getLearningList; the success callback stores the model and calls
 * initView, which wires the views and the adapters. A unit image pager and a unit info pager are
 * linked to each other, and an expandable chapter list pager follows the image pager whenever
 * scrolling stops. The unit, chapter and group ids pick the page to open on and the row to scroll
 * to; isFirstScrollFlag makes that scroll happen only once per load.
 */
package net.valvizo.ask.scene.lectures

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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import me.crosswall.lib.coverflow.CoverFlow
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
import net.valvizo.ask.scene.adapter.AskGroupExpandRecyclerAdapter
import net.valvizo.ask.scene.adapter.UnitInfoPageAdapter
import net.valvizo.ask.scene.base.BaseTabFragment
import net.valvizo.ask.scene.base.NetworkErrorListener
import net.valvizo.ask.scene.guidance.GuidanceActivity
import net.valvizo.ask.scene.main.MainActivity
import net.valvizo.ask.widget.AskCustomDialog

class LecturesFragment : BaseTabFragment() {

    /**
     * These lateinit views and the model are only assigned once a load succeeds, so reading them
     * before initView has run throws UninitializedPropertyAccessException.
     */
    lateinit var unitViewPageContainer: LinkagePagerContainer
    lateinit var unitImgViewPager: LinkagePager
    lateinit var expandListViewPager: SwipeViewPager
    lateinit var unitInfoViewPager: LinkagePager
    lateinit var mLearningListModel: LearningListModel
    /**
     * Three states: null means no page has built the chapter that matches mChapterId; false means
     * a page built it and still has to scroll; true means the scroll has been done.
     */
    var isFirstScrollFlag: Boolean? = null
    var mUnitID: String? = null
        private set
    var mChapterId: String? = null
        private set
    var mGroupId: String? = null
        private set

    private var TAG = "LecturesFragment"


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lectures, container, false)
    }

    /**
     * init only starts an asynchronous load, so the guidance screen can open before the list data
     * arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()

        if(SharedPreferencesUtil.isShowGuidance("Lectures")) {
            val intent = Intent(context, GuidanceActivity::class.java)
            intent.putExtra("guidanceType", "Lectures")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }

    private fun init() {
        // Resetting the flag to null lets a reload, for example after a data_refresh result,
        // scroll to the recent group again.
        isFirstScrollFlag = null
        getData()
    }

    internal fun getData() {
        // With a connection the list loads straight away; without one, the popup's callback calls
        // getLearningList, so no second network check happens before that load.
        if (CommonUtil.isCurrNetwork()) {
            getLearningList()
        } else {
            showNetworkPopup(object : NetworkErrorListener {
                override fun onNetworkConnectFailed() {
                    getLearningList()
                }
            })
        }
    }

    private fun getLearningList() {
        showLoading()
        LearningListSource.getLearningListData(object : LearningListSourceInterface {
            override fun onHideProgress() {
                hideLoading()
            }

            override fun onSuccess(userLearningResponseModel: LearningListModel?) {
                // The callback can arrive after the fragment has been detached or its activity is
                // finishing, and returning early avoids touching views that no longer exist.
                if (activity == null || requireActivity().isFinishing) {
                    return
                }

                mLearningListModel = userLearningResponseModel!!

                this@LecturesFragment.initView()
            }

            override fun onFailure(error: String?) {
                if (activity == null || requireActivity().isFinishing) {
                    return
                }

                // Only the exact error strings "network_error" and "token_error" get their own
                // handling; any other value, including null, takes the toast path.
                if ("network_error" == error) {
                    showNetworkPopup(object : NetworkErrorListener {
                        override fun onNetworkConnectFailed() {
                            getData()
                        }
                    })
                } else if ("token_error" == error) {
                    // The current activity is finished before the login screen is started, so
                    // pressing back from login does not return to this tab.
                    requireActivity().finish()
                    val intent = Intent(activity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                } else {
                    Toast.makeText(context, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
                    // Any other error shows a toast and asks again after a pause.
                    retryAfterAPause { getData() }
                }
            }
        })
    }

    internal fun initView() {

        // This must come first because the list adapter reads mChapterId and mGroupId and the
        // posted runnable reads mUnitID.
        setRecentData()

        requireView().findViewById<TextView>(R.id.lecturesUserName_TextView).text = UserSource.getMUserModel()!!.name
        // A null membership counts as "N"; a value outside N, A, F and S leaves the time text as
        // it was in the layout.
        val membership = UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N"

        when (membership) {
            "N" -> {

                // For "N", a leftTime of zero shows the no-time text; any other value is formatted
                // by CommonUtil.limitTimeFormat.
                if (mLearningListModel.user.leftTime == 0) {
                    requireView().findViewById<TextView>(R.id.lecturesUserTime_TextView).text = getString(R.string.time_free_none)
                } else {
                    requireView().findViewById<TextView>(R.id.lecturesUserTime_TextView).text = CommonUtil.limitTimeFormat(context!!, mLearningListModel.user.leftTime)
                }
            }
            "A" -> {
                requireView().findViewById<TextView>(R.id.lecturesUserTime_TextView).text = getString(R.string.time_academy)
            }
            "F" -> {
                val ddayText = resources.getString(R.string.time_free_dday)
                requireView().findViewById<TextView>(R.id.lecturesUserTime_TextView).text = String.format(ddayText, UserSource.dDay)
            }
            "S" -> {

                requireView().findViewById<TextView>(R.id.lecturesUserTime_TextView).text = getString(R.string.time_sponsor)
            }
        }

        // Below Lollipop the status bar color is left alone; from M on, the getColor overload that
        // takes a theme is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                activity!!.window.statusBarColor = resources.getColor(R.color.navyColor)
            } else {
                activity!!.window.statusBarColor = resources.getColor(R.color.navyColor, null)
            }
        }

        unitImgViewPager = requireView().findViewById<LinkagePagerContainer>(R.id.lectures_LinkagePagerContainer).viewPager
        unitViewPageContainer = requireView().findViewById(R.id.lectures_LinkagePagerContainer)
        unitInfoViewPager = requireView().findViewById<LinkagePager>(R.id.lectureUnitInfo_LinkagePager)
        expandListViewPager = requireView().findViewById<SwipeViewPager>(R.id.lecturesExpand_ViewPager)

        val lectureAppBarLayout = requireView().findViewById<AppBarLayout>(R.id.lecture_AppBarLayout)

        // Fade the unit image pager out as the app bar collapses
        lectureAppBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollRange = appBarLayout.totalScrollRange.toFloat()
            // verticalOffset runs from 0 down to minus the scroll range; with a range of 200 and
            // an offset of -50 this gives 0.25, so the alpha becomes 0.75.
            val currentScrollPercentage: Float = Math.abs(verticalOffset).toFloat() / totalScrollRange
            unitViewPageContainer.alpha = 1 - currentScrollPercentage
        })

        // Each pager is registered as the other's linkage, so swiping either one moves both.
        unitImgViewPager.setLinkagePager(unitInfoViewPager)
        unitInfoViewPager.setLinkagePager(unitImgViewPager)

        unitInfoViewPager.setAdapter(UnitInfoPageAdapter(context!!, mLearningListModel, true))

        // Eight matches the adapter's fixed count, so every unit image page stays created instead
        // of being destroyed and rebuilt.
        unitImgViewPager.offscreenPageLimit = 8
        unitImgViewPager.setAdapter(LectureUnitImagePageAdapter())
        expandListViewPager.setAdapter(LectureListPageAdapter(context!!))

        // The cover flow transform shrinks pages next to the centre one by the 0.3 scale, with no
        // margin or spacing between pages.
        val builderLinkageCoverFlow = CoverFlow.Builder()
        builderLinkageCoverFlow.withLinkage(unitImgViewPager)
                .pagerMargin(0f)
                .scale(0.3f)
                .spaceSize(0f)
                .build()

        unitImgViewPager.addOnPageChangeListener(object : LinkagePager.OnPageChangeListener {
            private var mScrollState: Int = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                    return
                }
            }

            override fun onPageSelected(position: Int) {

            }

            // The chapter list pager switches only when a scroll has settled into the idle state,
            // not on every page selection.
            override fun onPageScrollStateChanged(state: Int) {
                mScrollState = state
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.e("Changed", "item " + unitImgViewPager.currentItem)
                    expandListViewPager.currentItem = unitImgViewPager.currentItem
                }
            }
        })

        // Posting runs this after the pending layout pass, so the pagers have their adapters and
        // sizes before currentItem is set.
        expandListViewPager.post(object : Runnable {
            override fun run() {

                hideLoading()

                if (mUnitID != null) {
                    var i = 0
                    // The loop does not stop at a match; if several lectures share mUnitID, the
                    // last one wins.
                    for (item in mLearningListModel.lecture) {
                        if (item.id == mUnitID) {
                            unitImgViewPager.currentItem = i
                            unitInfoViewPager.currentItem = i
                        }
                        i++
                    }
                }
            }
        })
    }

    /**
     * Fragment arguments take priority: when a bundle is present, missing keys give null ids and
     * the recent lecture is ignored.
     */
    private fun setRecentData() {
        if (arguments != null) {
            mUnitID = arguments!!.getString("unit_id")
            mChapterId = arguments!!.getString("chapter_id")
            mGroupId = arguments!!.getString("gruop_id")
        } else {
            if (mLearningListModel.user.recentLectureComplete != null) {
                mUnitID = mLearningListModel.user.recentLectureComplete!!.unit
                mChapterId = mLearningListModel.user.recentLectureComplete!!.chapter
                mGroupId = mLearningListModel.user.recentLectureComplete!!.group
            }
        }
    }

    /**
     * Builds one ImageView per unit and assumes the model's lecture list has at least eight
     * entries.
     */
    private inner class LectureUnitImagePageAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            val view = ImageView(activity)
            val resID: Int

            if (mLearningListModel.lecture[position].isComplete) {
                // Drawable names are 1-based: position 2 of a completed unit looks up
                // "img_class_3_medal", and position 2 of an unfinished unit looks up
                // "img_class_3".
                resID = resources.getIdentifier("img_class_" + (position + 1) + "_medal", "drawable", activity!!.packageName)
            } else {
                resID = resources.getIdentifier("img_class_" + (position + 1), "drawable", activity!!.packageName)
            }

            view.setImageResource(resID)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return 8
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

    /**
     * Each page is a RecyclerView listing the chapters of one lecture unit together with their
     * groups.
     */
    inner class LectureListPageAdapter(val context: Context) : PagerAdapter() {
        lateinit var inflater: LayoutInflater

        init {
            inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val pager_layout = inflater.inflate(R.layout.item_word_list, container, false)

            val recyclerView = pager_layout.findViewById<RecyclerView>(R.id.recyclerView)

            val groupData: ArrayList<AskGroupExpandRecyclerAdapter.ExpandListItem> = ArrayList()

            // The matched chapter is stored expanded, as a header row followed by its group rows.
            // Every other chapter is one header row that keeps its groups inside, so a matched
            // chapter with three groups adds four rows.
            for (chapterItem in mLearningListModel.lecture[position].children) {

                // A completed chapter gets true, an unfinished one with a positive allCount gets
                // false, and anything else gets null.
                var isComplete: Boolean? = null

                if (chapterItem.isComplete) {
                    isComplete = true
                } else if (chapterItem.allCount > 0) {
                    isComplete = false
                }

                val number = String.format(context.resources.getString(R.string.chapter_number), chapterItem.num)

                if (chapterItem.id == mChapterId) {
                    groupData.add(AskGroupExpandRecyclerAdapter.ExpandListItem(chapterItem.id, AskGroupExpandRecyclerAdapter.HEADER, number, chapterItem.title, isComplete))

                    val childData: ArrayList<AskGroupExpandRecyclerAdapter.ExpandListItem> = ArrayList()

                    for (groupItem in chapterItem.children) {
                        childData.add(AskGroupExpandRecyclerAdapter.ExpandListItem(groupItem.id, AskGroupExpandRecyclerAdapter.CHILD, groupItem.title, groupItem.isComplete))
                    }

                    // This marks that a scroll is due; the check below performs it on this same
                    // page.
                    isFirstScrollFlag = false

                    groupData.addAll(childData)
                } else {
                    val childData: ArrayList<AskGroupExpandRecyclerAdapter.ExpandListItem> = ArrayList()

                    for (groupItem in chapterItem.children) {
                        childData.add(AskGroupExpandRecyclerAdapter.ExpandListItem(groupItem.id, AskGroupExpandRecyclerAdapter.CHILD, groupItem.title, groupItem.isComplete))
                    }

                    groupData.add(AskGroupExpandRecyclerAdapter.ExpandListItem(chapterItem.id, AskGroupExpandRecyclerAdapter.HEADER, number, chapterItem.title, childData, isComplete))
                }
            }

            recyclerView.layoutManager = LinearLayoutManager(context)
            // The adapter also receives the page position together with callbacks for taps on
            // chapter headers and on groups.
            recyclerView.adapter = AskGroupExpandRecyclerAdapter(groupData, position, object : AskGroupExpandRecyclerAdapter.AskGroupExpandRecyclerItemInterface {
                override fun onGroupClick(groupId: String, groupName: String) {

                    // A null membership counts as "N", the same default used in initView.
                    val userPerDay = UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N"

                    // Only an "N" user whose leftTime is exactly zero is stopped with the dialog;
                    // every other user opens the lecture.
                    if (userPerDay == "N" && mLearningListModel.user.leftTime == 0) {
                        // The variable is declared before the builder runs so the button listeners
                        // can dismiss the dialog that build returns.
                        var customDialog: AskCustomDialog? = null
                        customDialog = AskCustomDialog.Builder(this@LectureListPageAdapter.context)
                                .setTitle(getString(R.string.no_time_dialog_title))
                                .setContent(getString(R.string.no_time_dialog_content))
                                .setLeftButtonText(getString(R.string.go_membership))
                                .setImageResId(R.drawable.popup_no_time)
                                .setRightButtonText(getString(R.string.go_home))
                                .setCancelFlag(true)
                                .setLeftButtonOnClickListener(object : View.OnClickListener {
                                    override fun onClick(p0: View?) {
                                        (activity as MainActivity).moveMemberShip()
                                        customDialog!!.dismiss()
                                    }
                                }).setRightButtonOnClickListener(object : View.OnClickListener {
                                    override fun onClick(p0: View?) {
                                        (activity as MainActivity).moveHome()
                                        customDialog!!.dismiss()
                                    }
                                })
                                .setIsRoundDialog(true).build()
                        customDialog!!.show()
                    } else {
                        val intent = Intent(activity!!, LecturesWebActivity::class.java)
                                .putExtra("group_name", groupName)
                                .putExtra("gruop_id", groupId)

                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

                        // Request code 9002 is the one onActivityResult checks to refresh the time
                        // text and handle navigation flags.
                        startActivityForResult(intent, 9002)
                        // Passing zero for both animations removes the transition into the lecture
                        // screen.
                        activity!!.overridePendingTransition(0, 0)
                    }
                }

                override fun onChapterClick(chapterId: String, chapterNumText: String) {
                    val intent = Intent(activity!!, ChapterInfoActivity::class.java)
                            .putExtra("chapter_id", chapterId)
                            .putExtra("capter_num_text", chapterNumText)

                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }
            })

            // Only the first page built while the flag is false scrolls; setting it to true keeps
            // later pages from scrolling again.
            if (isFirstScrollFlag != null && !isFirstScrollFlag!!) {
                isFirstScrollFlag = true

                var j = 0
                // j counts headers and expanded child rows alike, so it is an index into the
                // flattened groupData, and the last row whose id matches is the one scrolled to.
                for (item in groupData) {
                    if (item.id == mGroupId) {
                        recyclerView.scrollToPosition(j)
                    }
                    j++
                }
            }

            container.addView(pager_layout)
            return pager_layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * The count is fixed at eight, the same as the image adapter, so index i of every linked
         * pager refers to the same unit.
         */
        override fun getCount(): Int {
            return 8
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    /**
     * After the lecture screen closes, the time text is refreshed from UserSource rather than from
     * the stored list model, which this does not reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == 9002) {

            if ("N" == (UserSource.getMUserModel()!!.membership?.toUpperCase() ?: "N")) {
                val leftTime = UserSource.getMUserModel()!!.leftTime
                requireView().findViewById<TextView>(R.id.lecturesUserTime_TextView).text = CommonUtil.limitTimeFormat(context!!, leftTime)
            }

            // The extras are checked in a fixed order, so data_refresh wins over home_move and
            // home_move wins over membership_move; other result codes do nothing further.
            if (resultCode == Activity.RESULT_OK) {
                if (data!!.getBooleanExtra("data_refresh", false)) {

                    // init clears the scroll flag and fetches the list again, and initView then
                    // rebuilds all the pagers.
                    init()
                } else if (data.getBooleanExtra("home_move", false)) {

                    (activity as MainActivity).moveHome()
                } else if (data.getBooleanExtra("membership_move", false)) {
                    (activity as MainActivity).moveMemberShip()
                }
            }
        }
    }
}
