/*
 * Keeps at most one loading dialog reference app-wide, shared by every caller of this singleton.
 * show reuses a dialog that is already showing by updating its text; otherwise it builds a new
 * LottieDialog, sets its text and cancelability, then shows it. dismiss closes it and clears the
 * reference, so the next show starts fresh.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

object LoadingDialog {

    private var dialog: AlertDialog? = null


    /**
     * 显示加载框
     */
    fun show(context: Context?, title: String?, cancelable: Boolean = false) {
        if (null == context) return
        // Contexts that are not an Activity pass this check; finishing or destroyed activities are
        // skipped because showing a window on them fails.
        if ((context as? Activity)?.isFinishing == true || (context as? Activity)?.isDestroyed == true){
            return
        }
        // A showing dialog only gets its message replaced, so repeated calls don't stack dialogs.
        if (dialog != null && dialog!!.isShowing) { //如果正在显示，则不显示了
            dialog!!.setMessage(title)
            return
        }
        dialog = LottieDialog(context)
        dialog?.setMessage(title)
        // Must follow the assignment above, since setCancelable acts only on the current dialog.
        setCancelable(cancelable)
        try {
            dialog?.show()
        } catch (e: Exception) {
        }
        dialog?.setOnDismissListener {

        }
    }

    val isShow: Boolean
        get() = dialog != null && dialog!!.isShowing

    fun dismiss() {
        try {
            dialog?.dismiss()
            // Runs only if dismiss did not throw; once cleared, isShow is false and show builds a
            // new dialog.
            dialog = null
        } catch (e: Exception) {
        }
    }

    fun setCancelable(flag: Boolean) {
        if (dialog != null) {
            dialog!!.setCancelable(flag)
            dialog!!.setCanceledOnTouchOutside(flag)
        }
    }

}
