/*
 * Renders one tutorial page. Its layout is chosen by position, and an optional GIF named by the
 * "resId" argument is loaded with Glide. The host activity must implement TutorialEventListener,
 * since onAttach casts the context to it, and the start button forwards to its onNext. Once
 * loaded, the GIF is kept in gifDrawable, and the activity calls animationStart or animationStop
 * on page changes to replay it once or freeze it on its first frame.
 */
package net.valvizo.ask.scene.tutorial

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition
import net.valvizo.ask.R
import net.valvizo.ask.scene.base.BaseFragment

class TutorialFragment : BaseFragment() {

    var imageView: ImageView? = null
        private set

    /**
     * Stays null until Glide delivers the GIF, and for pages without one; while it is null, both
     * animation methods do nothing.
     */
    var gifDrawable: GifDrawable? = null

    lateinit var tutorialEventListener: TutorialEventListener

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Throws ClassCastException if the host does not implement TutorialEventListener.
        tutorialEventListener = context as TutorialEventListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The arguments must be set before the view is created, since arguments!! throws when they
        // are missing.
        val resId = arguments!!.getInt("resId")
        val isEnd = arguments!!.getBoolean("isEnd")
        val position = arguments!!.getInt("position")

        // Looks up the layout by name from position: position 0 loads fragment_tutorial_1 and
        // position 2 loads fragment_tutorial_3.
        val view = inflater.inflate(resources.getIdentifier("fragment_tutorial_" + (position + 1), "layout", activity!!.packageName), container, false)
        imageView = view.findViewById<ImageView>(R.id.tutorial_ImageView)

        // A 0 entry from TutorialDatas skips loading, so gifDrawable stays null and the animation
        // calls on this page have no effect.
        if (resId > 0) {

            Glide
                    .with(context!!)
                    .asGif()
                    .load(resId)
                    .into(object : ImageViewTarget<GifDrawable>(imageView!!) {
                        // Left empty so the target never sets the drawable itself; onResourceReady
                        // decides between playing the GIF and showing a still first frame.
                        override fun setResource(resource: GifDrawable?) {}

                        override fun onResourceReady(resource: GifDrawable, transition: Transition<in GifDrawable>?) {
                            super.onResourceReady(resource, transition)

                            gifDrawable = resource

                            if (gifDrawable == null) {
                                return
                            }

                            // Page 0 plays once as soon as it loads because it is the page already
                            // showing. Other pages show a still first frame until they are
                            // selected.
                            if (position == 0) {
                                imageView!!.setImageDrawable(gifDrawable)
                                gifDrawable!!.setLoopCount(1)
                                gifDrawable!!.startFromFirstFrame()

                            } else {
                                imageView!!.setImageBitmap(gifDrawable!!.firstFrame)
                                gifDrawable!!.stop()
                            }
                        }
                    })
        }




        if (isEnd) {
            val studyStart_Layout = view.findViewById<View>(R.id.studyStart_Layout)
            studyStart_Layout.visibility = View.VISIBLE
        }

        // The listener is attached on every page, but the button is made visible above only when
        // isEnd is set.
        view.findViewById<View>(R.id.studyStart_Layout).setOnClickListener({
            tutorialEventListener.onNext()
        })

        return view
    }

    fun animationStart() {
        gifDrawable?.let {
            // Stopping first resets any playback in progress, so startFromFirstFrame replays a
            // single loop from the beginning.
            it.stop()
            it.setLoopCount(1)
            it.startFromFirstFrame()
            imageView!!.setImageDrawable(gifDrawable)
        }
    }

    fun animationStop() {
        gifDrawable?.let {
            it.stop()
            // Replaces the drawable with a still first frame, so the page looks reset when the
            // user returns to it.
            imageView!!.setImageBitmap(it.firstFrame)
        }
    }
}
