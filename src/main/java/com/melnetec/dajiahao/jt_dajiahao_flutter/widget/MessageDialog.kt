/*
 * Centered confirm dialog with a title, a confirm button and an optional cancel button. showTip
 * stores the title and callback, then shows the dialog; the first show runs onCreate, which
 * inflates the layout, binds the views and wires the clicks. Both buttons report to the same
 * callback with a flag: false for cancel, true for confirm.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.melnetec.dajiahao.jt_dajiahao_flutter.PixUtils
import com.melnetec.dajiahao.jt_dajiahao_flutter.R
import com.melnetec.dajiahao.jt_dajiahao_flutter.ViewCornerHelper

class MessageDialog(ctx: Context, private val showCancel: Boolean = true) :
    Dialog(ctx, R.style.dialog_message) {

    private var mTitleText: String? = null
    /**
     * Receives the dialog and true for confirm or false for cancel.
     */
    private var mConfirmOp: ((Dialog, Boolean) -> Unit)? = null

    private var mTvTitle: TextView? = null
    private var mTvCancel: TextView? = null
    private var mTvConfirm: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a finishing activity nothing is inflated, so the view fields stay null and later
        // title updates do nothing.
        if (this.context is Activity && (this.context as Activity).isFinishing) {
            this.dismiss()
            return
        }
        val view = LayoutInflater.from(this.context).inflate(R.layout.dialog_message_layout, null)
        ViewCornerHelper.setViewOutline(view, PixUtils.dp2px(8), ViewCornerHelper.RADIUS_ALL)
        this.setContentView(view)
        // Back presses and outside touches don't close it; only the two buttons do.
        this.setCancelable(false)
        initView(view)
    }

    fun initView(rootView: View?) {

        this.window?.setGravity(Gravity.CENTER)
        // Width is 80% of the screen, truncated: a 1080 px wide screen gives 864 px.
        this.window?.setLayout((PixUtils.getScreenWidth() * 0.8).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        mTvTitle = rootView?.findViewById(R.id.tv_ui_title)
        mTvCancel = rootView?.findViewById(R.id.tv_ui_cancel)
        mTvConfirm = rootView?.findViewById(R.id.tv_ui_confirm)

        mTvTitle?.text = mTitleText
        mTvCancel?.setOnClickListener {
            Tracker.onClick(it)
            // Cancel always closes the dialog after the callback, unlike confirm.
            mConfirmOp?.invoke(this, false)
            this.dismiss()
        }
        mTvConfirm?.setOnClickListener {
            Tracker.onClick(it)
            // Confirm reports true but leaves the dialog open; the callback gets the Dialog to
            // dismiss it. With no callback, confirm closes the dialog itself.
            mConfirmOp?.invoke(this, true) ?: this.dismiss()
        }
        // Hiding uses GONE, so the hidden cancel button takes no space in the layout.
        if (showCancel){
            mTvCancel?.setVisibility(View.VISIBLE)
        }
        else{
            mTvCancel?.setVisibility(View.GONE)
        }
    }

    fun showTip(
        titleInfo: String, confirmOp: ((Dialog, Boolean) -> Unit)? = null
    ) {
        // Stored before show() because the views are bound in onCreate, which show() triggers
        // only the first time; a later call sets the bound title itself.
        mTitleText = titleInfo
        mTvTitle?.text = titleInfo
        this.mConfirmOp = confirmOp
        this.show()
    }


}
