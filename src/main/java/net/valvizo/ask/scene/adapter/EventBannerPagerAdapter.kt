package net.valvizo.ask.scene.adapter

import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.LearningListModel
import net.valvizo.ask.scene.more.cs.CSWebActivity

/**
 * Shows one swipeable banner per event, loading each event's first banner image with Glide and
 * opening the event's web page in CSWebActivity when tapped. Pages are plain views added to and
 * removed from the container, and isViewFromObject matches them because instantiateItem returns
 * the view itself.
 */
class EventBannerPagerAdapter(private val datas: List<LearningListModel.Event>) : PagerAdapter() {

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj //보여주는 뷰와 Object 가 일치하는지..

    override fun getCount(): Int = datas.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // banner page layout
        val view = LayoutInflater.from(container.context).inflate(R.layout.item_event_banner, null)
        val imageView = view.findViewById<ImageView>(R.id.banner_ImageView)
        // Only the first entry of bannerImage is read, so each event needs at least one image.
        Glide.with(container.context.applicationContext).load(datas[position].bannerImage[0].url).into(imageView)

        container.addView(view)

        view.setOnClickListener {
            val intent = Intent(container.context, CSWebActivity::class.java)
            intent.putExtra("title", datas[position].title)

            val code = CommonUtil.getCountryCode().toUpperCase()
            // The address takes the uppercased country code and the event id as its two path
            // segments.
            val url = String.format("https://event-pages.example/board/events/%1\$s/%2\$s", code, datas[position].id)

            intent.putExtra("url", url)

            // With these flags an existing CSWebActivity in the task is reused and the activities
            // above it are cleared.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            container.context.startActivity(intent)
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
