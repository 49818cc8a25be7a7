/*
 * Shows the details of one chapter. The chapter id and a number label come from the launching
 * intent. The chapter is fetched through ChapterSource while a modal loading dialog is on screen,
 * then the Korean text fields are filled, plus a second set of translation fields chosen by the
 * device country code. showLoading creates the dialog lazily, and hideLoading tears it down;
 * hideLoading runs from the fetch's end-of-progress callback and again in onDestroy. chapterId
 * must be set before initView starts the fetch, and chapterModel is set only in the success
 * callback, right before dataBind reads it.
 */
package net.valvizo.ask.scene.lectures

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import net.valvizo.ask.R
import net.valvizo.ask.common.util.CommonUtil
import net.valvizo.ask.data.model.ChapterModel
import net.valvizo.ask.data.source.ChapterSource
import net.valvizo.ask.data.source.ChapterSourceInterface

class ChapterInfoActivity: AppCompatActivity() {

    /**
     * Id handed to ChapterSource.getChapter; it is assigned in init from the intent extras and
     * must be set before initView runs, because reading an unset lateinit property throws.
     */
    lateinit var chapterId: String

    /**
     * Label shown unchanged in the number TextView, read from the extra keyed "capter_num_text".
     */
    lateinit var chapterNumText: String

    /**
     * Assigned only by the success callback when the fetched model is non-null, immediately before
     * dataBind reads it, so dataBind must not be called earlier.
     */
    lateinit var chapterModel: ChapterModel

    /**
     * Null whenever no dialog exists; showLoading builds one on demand and hideLoading resets this
     * to null, so the next showLoading builds a fresh dialog.
     */
    private var loadingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chapter_info)
        init()
    }

    /**
     * Both extras are required: the !! turns a missing key into a NullPointerException, and
     * initView then uses chapterId for the request.
     */
    fun init() {
        val intent = intent
        val extras = intent.extras
        if(extras != null) {
            chapterId = extras.getString("chapter_id")!!
            chapterNumText = extras.getString("capter_num_text")!!
        }
        initView()
    }

    fun initView() {
        // The dialog goes up before the request starts and is taken down in onEndProgress, not in
        // the success or failure handlers.
        showLoading()
        ChapterSource.getChapter(chapterId, object: ChapterSourceInterface {
            override fun onSuccess(chapterModel: ChapterModel?) {
                // The isFinishing check drops results that arrive after the screen has begun
                // closing, so views of a closing activity are not written.
                if(this@ChapterInfoActivity == null || this@ChapterInfoActivity.isFinishing == true) {
                    return
                }
                // A null model leaves every field at its layout default, and no toast is shown for
                // this case.
                if(chapterModel != null) {
                    this@ChapterInfoActivity.chapterModel = chapterModel
                    this@ChapterInfoActivity.dataBind()
                }
            }

            override fun onFailure(error: String) {
                // Failure only shows a generic toast; the fields keep their layout defaults.
                if (!this@ChapterInfoActivity.isFinishing) Toast.makeText(this@ChapterInfoActivity, R.string.common_fail_toast, Toast.LENGTH_SHORT).show()
            }

            override fun onEndProgress() {
                hideLoading()
            }
        })
    }

    fun dataBind() {
        // Each field shows the kr variant trimmed, and a null value becomes an empty string; for
        // example, a title of "  Lesson 1  " displays as "Lesson 1".
        findViewById<TextView>(R.id.chapterInfoNumText_TextView).setText(chapterNumText)
        findViewById<TextView>(R.id.chapterInfoTitle_TextView).setText(chapterModel.title.kr?.trim() ?: "")
        findViewById<TextView>(R.id.chapterInfoStudyGoal_TextView).setText(chapterModel.studyGoal.kr?.trim() ?: "")
        findViewById<TextView>(R.id.chapterInfoGrammar_TextView).setText(chapterModel.grammar.kr?.trim() ?: "")
        findViewById<TextView>(R.id.chapterInfoWord_TextView).setText(chapterModel.word.kr?.trim() ?: "")
        findViewById<TextView>(R.id.chapterInfoInfo_TextView).setText(chapterModel.info.kr?.trim() ?: "")

        // Upper-casing makes "vn" and "VN" match alike. The code selects which translation
        // property fills the translation views: VN to vn, EN to en, ID to id, KH to kh, LA to la,
        // RU to ru. Any other code, such as "US", falls through to the branch that hides those
        // views.
        val countryCode = CommonUtil.getCountryCode().toUpperCase()
        if(countryCode == "VN") {
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).setText(chapterModel.title.vn?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).setText(chapterModel.studyGoal.vn?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).setText(chapterModel.grammar.vn?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).setText(chapterModel.word.vn?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).setText(chapterModel.info.vn?.trim() ?: "")
        } else if(countryCode == "EN") {
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).setText(chapterModel.title.en?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).setText(chapterModel.studyGoal.en?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).setText(chapterModel.grammar.en?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).setText(chapterModel.word.en?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).setText(chapterModel.info.en?.trim() ?: "")
        } else if(countryCode == "ID") {
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).setText(chapterModel.title.id?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).setText(chapterModel.studyGoal.id?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).setText(chapterModel.grammar.id?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).setText(chapterModel.word.id?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).setText(chapterModel.info.id?.trim() ?: "")
        } else if(countryCode == "KH") {
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).setText(chapterModel.title.kh?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).setText(chapterModel.studyGoal.kh?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).setText(chapterModel.grammar.kh?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).setText(chapterModel.word.kh?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).setText(chapterModel.info.kh?.trim() ?: "")
        } else if(countryCode == "LA") {
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).setText(chapterModel.title.la?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).setText(chapterModel.studyGoal.la?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).setText(chapterModel.grammar.la?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).setText(chapterModel.word.la?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).setText(chapterModel.info.la?.trim() ?: "")
        } else if(countryCode == "RU") {
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).setText(chapterModel.title.ru?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).setText(chapterModel.studyGoal.ru?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).setText(chapterModel.grammar.ru?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).setText(chapterModel.word.ru?.trim() ?: "")
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).setText(chapterModel.info.ru?.trim() ?: "")
        } else {
            // No translation for this country: hide the translation rows
            findViewById<TextView>(R.id.chapterInfoTranslationTitle_TextView).visibility = View.GONE
            findViewById<TextView>(R.id.chapterInfoTranslationStudyGoal_TextView).visibility = View.GONE
            findViewById<TextView>(R.id.chapterInfoTranslationGrammar_TextView).visibility = View.GONE
            findViewById<TextView>(R.id.chapterInfoTranslationWord_TextView).visibility = View.GONE
            findViewById<TextView>(R.id.chapterInfoTranslationInfo_TextView).visibility = View.GONE
        }

        // Marks the container as needing a new layout pass now that texts and visibilities have
        // changed.
        findViewById<RelativeLayout>(R.id.chapterContainer_Layout).forceLayout()
    }

    /**
     * A dialog already held is reused, so repeated calls only show it again without inflating or
     * loading the GIF a second time.
     */
    fun showLoading() {
        if (loadingDialog == null) {
            val imageView: ImageView
            val inflater = LayoutInflater.from(this)
            val v = inflater.inflate(R.layout.layout_loading, null)
            imageView = v.findViewById(R.id.loading_ImageView) as ImageView

            val factory = applicationContext
            // Glide plays the animated loader GIF with disk caching turned off; the request is
            // bound to the application context rather than to the activity.
            Glide.with(factory)
                    .asGif()
                    .load(R.drawable.loader)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(imageView)

            // The dialog is not cancelable and its window background is transparent, so the back
            // key cannot close it while the fetch runs and only the inflated loading view is
            // visible.
            val mDialog = Dialog(this, R.style.ProgressDialog)
            loadingDialog = mDialog
            loadingDialog?.setCancelable(false)
            loadingDialog?.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))

            loadingDialog?.setContentView(v)
        }
        loadingDialog?.show()
    }

    fun hideLoading() {
        // Nulling the field after dismissing makes a second call, such as the one from onDestroy
        // after onEndProgress already ran, do nothing.
        if (loadingDialog != null) {
            loadingDialog?.hide()
            loadingDialog?.dismiss()
            loadingDialog = null
        }
    }

    override fun onDestroy() {
        // Removes a dialog that is still open when the activity is destroyed, so a fetch still in
        // progress at close does not leave its window attached.
        hideLoading()
        super.onDestroy()
    }

    /**
     * Passing 0 and 0 to overridePendingTransition after super.finish turns off the closing
     * animation for this screen.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
