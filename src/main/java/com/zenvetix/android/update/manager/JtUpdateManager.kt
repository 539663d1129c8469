/*
 * Runs the app update check and shows at most one update dialog at a time. checkUpdate hands the
 * request to TerminalConsoleManager with two callbacks: one opens the dialog for a returned
 * VersionBean, the other starts a silent download into the configured apk path. The shared
 * updateDialogIsShowing flag is set when the dialog is shown and cleared only by its dismiss
 * callback; while it is set, both entry points return early.
 */
package com.zenvetix.android.update.manager

import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.zenvetix.android.update.TerminalConsoleManager
import com.zenvetix.android.update.bean.ReqVersionBean
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.manager.view.AppUpdateDialogFragment
import com.zenvetix.android.update.manager.view.DownloadSilentManager

/**
 * @Description 更新检测逻辑
 */
object JtUpdateManager {
    /**更新检测是否弹框中*/
    var updateDialogIsShowing: Boolean = false

    /**
     * @Description 检测更新
     * @param reqData 请求检测更新的数据实体对象
     * @param completeListener 检测更新回调
     */
    fun checkUpdate(
        context: FragmentActivity,
        reqData: ReqVersionBean? = null,
        clickByUser: Boolean = false,
        completeListener: (() -> Unit)? = null,
    ) {
        // This early return also skips completeListener, so callers get no completion callback
        // while a dialog is open.
        if (updateDialogIsShowing) {
            // 在弹框中
            Log.d(javaClass.name, "检测更新弹框已弹出，本次忽略")
            TerminalConsoleManager.instance.logCallBack?.invoke("检测更新弹框已弹出，本次请求忽略")
            return
        }
        TerminalConsoleManager.instance.checkUpdate(context, reqData, clickByUser, {
            if(it != null){
                showUpdateDialog(it, clickByUser = clickByUser, context)
            }
        }, {
            it?.also { bean ->
                DownloadSilentManager(
                    context,
                    TerminalConsoleManager.instance.options.apkFilePath,
                    data = bean
                ).doWork()
            }
        }, completeListener)
    }

    /**
     * @Description 弹出更新弹框
     * @param [data] 检测返回来的数据实体对象
     * @param [clickByUser] 是否用户主动点击进行更新的
     */
    fun showUpdateDialog(
        data: VersionBean,
        clickByUser: Boolean = false,
        context: FragmentActivity,
    ) {
        if(updateDialogIsShowing){
            Log.d(javaClass.name, "检测更新弹框已弹出，本次忽略")
            TerminalConsoleManager.instance.logCallBack?.invoke("检测更新弹框已弹出,本次弹框忽略弹出")
            return
        }
        // Set before showing, so a second call arriving before dismissal hits the guard above.
        updateDialogIsShowing = true
        val options = TerminalConsoleManager.instance.options
        val dialog = AppUpdateDialogFragment.newInstance(data, clickByUser, options.apkFilePath, options.fileProviderPath, options.downFailOpenBrowser, options.customMarketPackage)
        val fm: FragmentManager = context.supportFragmentManager
        dialog.show(fm, "updateDialog")
        // The flag resets only on dismissal; if this callback never fires, later checks stay
        // blocked.
        dialog.dismissCallBack {
            updateDialogIsShowing = false
        }
    }
}
