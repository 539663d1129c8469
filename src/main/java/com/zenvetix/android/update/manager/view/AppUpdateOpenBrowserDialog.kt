/*
 * Shows a centered, full-width dialog that offers to open the version's download link in another
 * app. Both buttons report the click to Tracker and dismiss the dialog first. The open button then
 * fires an ACTION_VIEW intent for data.downloadLink. Showing is skipped when the host activity can
 * no longer display a window.
 */
package com.zenvetix.android.update.manager.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bytedance.applog.tracker.Tracker
import com.zenvetix.android.update.R
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.databinding.DialogAppOpenBrowserBinding

class AppUpdateOpenBrowserDialog(
    private val mContext: Context, private var data: VersionBean
) : Dialog(mContext, R.style.UpdateAppDialogStyle) {

    private val viewBinding = DialogAppOpenBrowserBinding.inflate(LayoutInflater.from(mContext))

    init {
        setContentView(viewBinding.root)
        window?.let { window ->
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setGravity(Gravity.CENTER)
        }
        viewBinding.tvCancel.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
        }
        viewBinding.tvOpen.setOnClickListener {
            Tracker.onClick(it)
            dismiss()
            // Any failure to parse the link, or to find an activity for the intent, is caught and
            // only printed, so the click does not crash the app.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(data.downloadLink)
                context.startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    override fun show() {
        try {
            // Only an Activity context is checked this way. For other contexts super.show() is
            // attempted, and any error it throws is printed instead of propagated.
            if (mContext is Activity && (mContext.isFinishing || mContext.window == null || mContext.isDestroyed)) {
                //不满足条件
            } else {
                super.show()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
