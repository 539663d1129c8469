/*
 * Requests runtime permissions through XXPermissions on the app's current top activity and shows
 * an explanation dialog while the request is in progress. requestPermissions installs an
 * interceptor: at request start it schedules showExplain, and at request end it clears a shared
 * flag and calls dismiss, so the dialog lasts only for the request. The single dialog lives in the
 * file-level pop, which showExplain replaces and dismiss hides. The outcome reaches the caller as
 * a pair of booleans.
 */
package com.zenvetix.networkmanager.utils

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionDescription
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.fragment.factory.PermissionFragmentFactory
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.melnetec.dajiahao.jt_dajiahao_flutter.MainActivity
import com.melnetec.dajiahao.jt_dajiahao_flutter.R
import com.melnetec.dajiahao.jt_dajiahao_flutter.printDebug

/**
 * 权限相关的工具类
 */
object PermissionHelper {
    private val TAG = "PermissionHelper"
    val CAMERA: IPermission = PermissionLists.getCameraPermission()
    val STORAGE: IPermission = PermissionLists.getManageExternalStoragePermission()
    val LOCATION1: IPermission = PermissionLists.getAccessFineLocationPermission()
    val LOCATION2: IPermission = PermissionLists.getAccessCoarseLocationPermission()

    /**
     * 权限申请
     * @param type 权限类型
     * @param explain 权限请求提示显示
     * @param result 权限申请结果
     */
    fun requestPermissions(
        type: PermissionType, explain: Boolean = true,
        result: ((granted: Pair<Boolean, Boolean>) -> Unit)?
    ) {
        println("$TAG, requestPermissions().")
        // Without a running top activity there is nothing to attach the request to, so the call
        // returns without ever invoking result.
        if (MainActivity.topActivity == null || !MainActivity.topActivity!!.isActivityRunning()) {
            printDebug("$TAG, requestPermissions() - 请求权限失败，请检查参数是否正确。")
            return
        }
        // Shared by both interceptor callbacks; the end callback sets it false so that a
        // still-pending delayed show is skipped.
        var isPopExplain = explain
        XXPermissions.with(MainActivity.topActivity!!)
            .permissions(type.permission)
            .interceptor(object : OnPermissionInterceptor {
                override fun onRequestPermissionStart(
                    activity: Activity,
                    requestList: List<IPermission>,
                    fragmentFactory: PermissionFragmentFactory<*, *>,
                    permissionDescription: OnPermissionDescription,
                    callback: OnPermissionCallback?
                ) {
                    super.onRequestPermissionStart(activity, requestList, fragmentFactory, permissionDescription, callback)
                    println("$TAG, interceptor onRequestPermissionStart().")
                    if (isPopExplain) {
                        val handler = Handler(Looper.getMainLooper())
                        // The flag is checked again after the 200 ms delay because the request may
                        // already have ended, and showing then would leave the dialog open after
                        // the request.
                        handler.postDelayed({
                            if (isPopExplain) {
                                showExplain(type.desc)
                            }
                        }, 200)
                    }
                }

                override fun onRequestPermissionEnd(
                    activity: Activity,
                    skipRequest: Boolean,
                    requestList: List<IPermission>,
                    grantedList: List<IPermission>,
                    deniedList: List<IPermission>,
                    callback: OnPermissionCallback?
                ) {
                    super.onRequestPermissionEnd(activity, skipRequest, requestList, grantedList, deniedList, callback)
                    println("$TAG, interceptor onRequestPermissionEnd().")
                    isPopExplain = false
                    dismiss()
                }
            })
            .request { _, deniedList ->
                println("$TAG, request onResult() ${deniedList.isEmpty()}")
                // Pair meaning: first is true only when nothing was denied; second is true only
                // when something was denied and the type's first permission is marked
                // do-not-ask-again. For LOCATION only fine location is checked for that.
                if (!deniedList.isEmpty()) {
                    //判断权限是否被永久拒绝
                    val neverAskAgain: Boolean =
                        XXPermissions.isDoNotAskAgainPermission(MainActivity.topActivity!!, type.permission[0])
                    if (neverAskAgain) {
                        result?.invoke(false to true)
                        return@request
                    } else {
                        result?.invoke(false to false)
                    }
                    return@request
                }
                result?.invoke(true to false)
                println("$TAG, request 权限请求成功")
            }
    }
}

/**
 * Holds the one explanation dialog and keeps the last instance after it is dismissed; showExplain
 * dismisses it before building a new one.
 */
private var pop: AlertDialog? = null

// 显示弹窗说明
fun showExplain(permissionDes: String) {
    // The dialog needs a live activity window; otherwise the call does nothing and any previous
    // dialog stays as it was.
    if (MainActivity.topActivity != null && !MainActivity.topActivity!!.isFinishing && !MainActivity.topActivity!!.isDestroyed) {
        dismiss()
        val view = LayoutInflater.from(MainActivity.topActivity).inflate(
            R.layout.pop_permission_description,
            null
        )
        val tv_des: TextView = view.findViewById(R.id.tv_des)
        tv_des.text = permissionDes
        pop = AlertDialog.Builder(MainActivity.topActivity!!, R.style.TransparentDialog)
            .setView(view)
            .create()
        // Window placement is set after create, pinning the dialog to the top of the screen at
        // full width and content height.
        pop?.window?.setGravity(Gravity.TOP)
        pop?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        pop?.show()
    }
}

// 关闭弹窗
fun dismiss() {
    // Dismisses only a dialog that is showing; pop is not cleared, so later calls just check
    // isShowing again.
    if (pop != null && pop?.isShowing == true) {
        pop?.dismiss()
    }
}
