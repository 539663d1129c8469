/*
 * Wraps an AppUpdateDialog in a DialogFragment so that a FragmentManager manages the update
 * prompt. newInstance packs the version data and options into the arguments Bundle, and
 * onCreateDialog reads them back under the same keys to build the dialog. A caller can register
 * one dismissCallBack, which runs from both onCancel and onDismiss. The result of the install
 * request comes back to this fragment, which passes it on to the dialog.
 */
package com.zenvetix.android.update.manager.view

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.zenvetix.android.update.bean.VersionBean
import com.zenvetix.android.update.enum_.PlanBEnum

class AppUpdateDialogFragment : DialogFragment() {
    /**
     * This holds one listener, so registering again replaces the earlier callback.
     */
    private var callback: (() -> Unit)? = null
    fun dismissCallBack(callback: () -> Unit) {
        this.callback = callback
    }
    companion object{
        fun newInstance(
            data: VersionBean,
            checkByUser: Boolean = false,
            apkFilePath: String = "",
            fileProviderPath: String? = null,
            downFailOpenBrowser:PlanBEnum = PlanBEnum.NONE,
            customMarketPackage:String? = null
        ):AppUpdateDialogFragment{
            val bundle = Bundle()
            bundle.putSerializable("data",data)
            bundle.putBoolean("checkByUser",checkByUser)
            bundle.putString("apkFilePath",apkFilePath)
            bundle.putString("fileProviderPath",fileProviderPath)
            bundle.putSerializable("downFailOpenBrowser",downFailOpenBrowser)
            bundle.putString("customMarketPackage",customMarketPackage)
            return AppUpdateDialogFragment().apply { arguments = bundle }
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This needs newInstance to have stored a VersionBean under "data", and the unchecked cast
        // throws if it is missing. Missing strings fall back to empty, and a missing or
        // non-PlanBEnum "downFailOpenBrowser" value falls back to PlanBEnum.NONE.
        val data = arguments?.getSerializable("data") as VersionBean
        val checkByUser = arguments?.getBoolean("checkByUser")?:false
        val apkFilePath = arguments?.getString("apkFilePath")?:""
        val fileProviderPath = arguments?.getString("fileProviderPath")?:""
        val customMarketPackage = arguments?.getString("customMarketPackage")?:""
        val downFailOpenBrowser = (arguments?.getSerializable("downFailOpenBrowser") as? PlanBEnum)?:PlanBEnum.NONE
        return AppUpdateDialog(this,data,checkByUser,apkFilePath,fileProviderPath,downFailOpenBrowser,customMarketPackage)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Sets the two flags that the base show method sets, using reflection. It then adds the
        // fragment with commitAllowingStateLoss, so showing does not throw after the manager has
        // saved its state.
        val dismissed = DialogFragment::class.java.getDeclaredField("mDismissed")
        dismissed.isAccessible = true
        dismissed.set(this,false)
        val shownByMe =  DialogFragment::class.java.getDeclaredField("mShownByMe")
        shownByMe.isAccessible = true
        shownByMe.set(this,true)
        val ft: FragmentTransaction = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }
    /**
     * 请求码911返回成功时安装APK
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The cast holds because onCreateDialog always returns an AppUpdateDialog. Any other
        // request code or result goes to the default handling.
        if (requestCode == AppUpdateDialog.APP_UPDATE_INSTALL_REQ && resultCode == Activity.RESULT_OK) {
            (dialog as AppUpdateDialog).installApk()
        }else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.invoke()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        callback?.invoke()
    }
}
