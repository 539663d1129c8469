@file:JvmName("PermissionHelperKt")

package com.zenvetix.networkmanager.utils

import android.app.AlertDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.melnetec.dajiahao.jt_dajiahao_flutter.R
import com.melnetec.dajiahao.jt_dajiahao_flutter.MainActivity

/**
 * Single shared dialog, so at most one explanation is tracked at a time.
 */
private var pop: AlertDialog? = null

// 显示弹窗说明
fun showExplain(permissionDes: String) {
    if (MainActivity.topActivity != null && !MainActivity.topActivity!!.isFinishing && !MainActivity.topActivity!!.isDestroyed) {
        // Closes the previous explanation before the reference is replaced, so it is not left
        // showing untracked.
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
        // Pinned to the top of the screen at full width, with height following the content.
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
    // Does nothing when no dialog exists or it is already closed, so it can be called at any time.
    if (pop != null && pop?.isShowing == true) {
        pop?.dismiss()
    }
}
