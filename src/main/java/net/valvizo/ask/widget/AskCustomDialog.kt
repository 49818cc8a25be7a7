/*
 * Shows a full-screen translucent dialog with a title, body text, optional sub text, an image and
 * up to three buttons, all configured through the nested Builder. Callers chain Builder setters
 * and then call build(). At construction the dialog copies every builder value into its own
 * read-only fields, so later builder calls do not change a dialog that is already built. The
 * layout is only inflated and filled in onCreate, which runs when the dialog is first shown. There
 * the views are bound, optional parts are made visible and click handlers are attached; for round
 * dialogs, backgrounds are chosen by how many buttons have text.
 */
package net.valvizo.ask.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import net.valvizo.ask.R

/**
 * Uses a translucent no-title theme, so the content layout itself supplies the visible box and the
 * screen behind shows through.
 */
class AskCustomDialog(builder: Builder) : Dialog(builder.context, android.R.style.Theme_Translucent_NoTitleBar ){

    private val mContext : Context?
    private val mTitle : String?
    private val mContent : String?
    private val mSubContent : String?
    private val mLeftButtonText : String?
    private val mRightButtonText : String?
    private val mCenterButtonText : String?
    private val mLeftButtonOnClickListener: View.OnClickListener?
    private val mRightButtonOnClickListener: View.OnClickListener?
    private val mCenterButtonOnClickListener: View.OnClickListener?
    private val mImageResId : Int
    private val mLayoutId : Int
    private val mIsRoundDialog : Boolean
    /**
     * Bound in onCreate; because these are lateinit, reading them before the dialog is created
     * throws.
     */
    private lateinit var mCustomDialogLayout : LinearLayout
    private lateinit var mCustomDialogContentLayout: LinearLayout
    /**
     * Drives both tap-to-dismiss on the root layout and setCancelable, which governs whether the
     * back key cancels the dialog.
     */
    private var cancelFlag : Boolean

    /**
     * Reads each builder value once; the Builder defaults (default layout, round corners on,
     * cancellable) carry over unless changed.
     */
    init{
        this.mContext = builder.context
        this.mTitle = builder.title
        this.mContent = builder.content
        this.mSubContent = builder.subContent
        this.mLeftButtonText = builder.leftButtonText
        this.mRightButtonText = builder.rightButtonText
        this.mCenterButtonText = builder.centerButtonText
        this.mLeftButtonOnClickListener = builder.leftButtonOnClickListener
        this.mRightButtonOnClickListener=builder.rightButtonOnClickListener
        this.mCenterButtonOnClickListener = builder.centerButtonOnClickListener
        this.mImageResId = builder.imageResId
        this.mLayoutId = builder.layoutId
        this.mIsRoundDialog = builder.isRoundDialog
        this.cancelFlag = builder.cancelFlag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the window attributes with a fresh LayoutParams whose only flag is dim-behind
        // at 0.5, so the screen behind the dialog is darkened by half.
        val setdim: WindowManager.LayoutParams = WindowManager.LayoutParams()
        setdim.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        setdim.dimAmount = 0.5f
        window!!.setAttributes(setdim)
        // Must run before any findViewById below, because every id looked up here has to exist in
        // the layout given by layoutId.
        setContentView(mLayoutId);
        mCustomDialogLayout = findViewById(R.id.customDialog_Layout)

        // With cancelFlag set, a tap on the root layout dismisses the dialog; with it cleared, no
        // handler is attached to the root layout.
        if(cancelFlag){
            mCustomDialogLayout.setOnClickListener {
                dismiss()
            }
        }
        // 點空白處是否返回
        this.setCancelable(cancelFlag)

        //dialog中的view
        mCustomDialogContentLayout = findViewById(R.id.customDialogContent_Layout)
        val mDialogTitle :TextView = findViewById(R.id.dialogTitle_TextView)
        val mDialogContent : TextView = findViewById(R.id.dialogContent_TextView)
        val mDialogSubContent: TextView = findViewById(R.id.dialogSubContent_TextView)
        val mImageView : ImageView = findViewById(R.id.dialog_ImageView)
        val mLeftButton : Button = findViewById(R.id.dialogLeft_Button)
        val mCenterButton : Button = findViewById(R.id.dialogCenter_Button)
        val mRightButton : Button = findViewById(R.id.dialogRight_Button)
        // Counts the buttons that were given text; the total is used at the end to pick
        // round-corner backgrounds.
        var mDialogButtonTotal : Int = 0

        //設定dialog上的内容
        mDialogTitle.text = mTitle
        mDialogContent.text = mContent
        // Sub text, image and buttons are only switched to VISIBLE when supplied; otherwise they
        // keep whatever visibility the layout declares.
        if(mSubContent != null){
            mDialogSubContent.setVisibility(View.VISIBLE)
            mDialogSubContent.text = mSubContent
        }

        // Zero means no image was set, which matches the Builder default.
        if(mImageResId != 0){
            mImageView.setVisibility(View.VISIBLE)
            mImageView.setImageResource(mImageResId)
        }

        if(mLeftButtonText != null){
            mLeftButton.setVisibility(View.VISIBLE)
            mLeftButton.text=mLeftButtonText
            mDialogButtonTotal++
        }
        if(mCenterButtonText !=null){
            mCenterButton.setVisibility(View.VISIBLE)
            mCenterButton.text=mCenterButtonText
            mDialogButtonTotal++
        }
        if(mRightButtonText!=null){
            mRightButton.setVisibility(View.VISIBLE)
            mRightButton.text=mRightButtonText
            mDialogButtonTotal++
        }
        // Any button without its own listener still dismisses the dialog when clicked, so a
        // visible button always does something.
        if(mLeftButtonOnClickListener != null){
            mLeftButton.setOnClickListener(mLeftButtonOnClickListener)
        }else{
            mLeftButton.setOnClickListener {
              dismiss()
            }
        }
        if(mRightButtonOnClickListener != null){
            mRightButton.setOnClickListener(mRightButtonOnClickListener)
        }else{
            mRightButton.setOnClickListener {
                dismiss()
            }
        }
        if(mCenterButtonOnClickListener != null){
            mCenterButton.setOnClickListener(mCenterButtonOnClickListener)
        }else{
            mCenterButton.setOnClickListener {
                dismiss()
            }
        }
        // Worked example: setting left and right texts gives a total of 2, so the content gets the
        // round2 shape and the two buttons get the left and right bottom-corner shapes. With three
        // buttons none of these branches runs, and all backgrounds stay as laid out.
        if(mIsRoundDialog){
            if(mDialogButtonTotal == 0){
                mCustomDialogContentLayout.setBackgroundResource(R.drawable.shape_dialog_round)
            }
            // With a single button, both side buttons get the same enter-button bottom shape,
            // whichever button is the visible one.
            if(mDialogButtonTotal == 1){
                mCustomDialogContentLayout.setBackgroundResource(R.drawable.shape_dialog_round2)
                mLeftButton.setBackgroundResource(R.drawable.shape_dialog_round_bottom_enterbtn)
                mRightButton.setBackgroundResource(R.drawable.shape_dialog_round_bottom_enterbtn)
            }
            if(mDialogButtonTotal == 2){
                mCustomDialogContentLayout.setBackgroundResource(R.drawable.shape_dialog_round2)
                mLeftButton.setBackgroundResource(R.drawable.shape_dialog_round_bottom_leftbtn)
                mRightButton.setBackgroundResource(R.drawable.shape_dialog_round_bottom_rightbtn)
            }
        }

    }

    /**
     * Leaves data untouched, so this dialog adds no keyboard shortcut groups to the system
     * shortcut list.
     */
    override fun onProvideKeyboardShortcuts(
        data: MutableList<KeyboardShortcutGroup>,
        menu: Menu?,
        deviceId: Int
    ) {
        // No keyboard shortcuts are provided
    }

    /**
     * Collects settings through chained setters that each return the same Builder; the properties
     * have private setters, so only these methods change them.
     */
    class Builder(context: Context){

        val context : Context
        var layoutId : Int = R.layout.custom_dialog
            private set
        var isRoundDialog : Boolean = true
            private set
        var cancelFlag : Boolean = true
            private set

        /**
         * A null text means the matching view is not filled or shown; title and content are
         * assigned even when null, which leaves those TextViews empty.
         */
        var title : String ?= null
            private set
        var content : String ?= null
            private set
        var subContent: String ?= null
            private set
        var leftButtonText : String ? = null
            private set
        var rightButtonText : String ? = null
            private set
        var centerButtonText: String ? = null
            private set
        var imageResId : Int = 0
            private set
        var leftButtonOnClickListener: View.OnClickListener ? = null
            private set
        var rightButtonOnClickListener: View.OnClickListener ? = null
            private set
        var centerButtonOnClickListener: View.OnClickListener ? = null
            private set

        init{
            this.context = context
        }

        fun setTitle(title : String) : Builder{
            this.title = title
            return this
        }

        fun setContent(content: String) : Builder{
            this.content = content
            return this
        }

        /**
         * Pass a drawable resource id; 0 keeps the image hidden.
         */
        fun setImageResId(imageResId: Int) : Builder{
            this.imageResId = imageResId
            return this
        }

        /**
         * Passing false makes the dialog ignore both the back key and taps on the root layout.
         */
        fun setCancelFlag(flag : Boolean) : Builder{
            this.cancelFlag = flag
            return this
        }
        fun setLeftButtonText(leftButtonText : String ) : Builder{
            this.leftButtonText = leftButtonText
            return this
        }
        fun setRightButtonText(rightButtonText : String ) : Builder{
            this.rightButtonText = rightButtonText
            return this
        }
        fun setLeftButtonOnClickListener(leftButtonOnClickListener : android.view.View.OnClickListener) : Builder{
            this.leftButtonOnClickListener = leftButtonOnClickListener
            return this
        }
        fun setRightButtonOnClickListener(rightButtonOnClickListener : android.view.View.OnClickListener) : Builder{
            this.rightButtonOnClickListener = rightButtonOnClickListener
            return this
        }
        fun setIsRoundDialog(flag:Boolean): Builder {
            this.isRoundDialog=flag
            return this
        }

        /**
         * Each call creates a new dialog from the current settings; the caller still has to show
         * it.
         */
        fun build() : AskCustomDialog{
            return AskCustomDialog(this)
        }

    }
}
