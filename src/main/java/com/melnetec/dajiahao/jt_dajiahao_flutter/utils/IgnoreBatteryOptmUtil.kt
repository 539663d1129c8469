/*
 * Checks whether the app is exempt from battery optimization and, if it is not, shows a dialog
 * that cannot be dismissed and whose button opens a system screen for granting the exemption.
 * After the click the path runs through up to three screens: the standard per-app request, then a
 * vendor screen picked from the ManufactureUtil flags, then the general optimization settings
 * list. Each launch goes through startActivitySafely, which moves to the next fallback only when
 * the launch throws. The object keeps no state between calls.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.applog.tracker.Tracker
import com.melnetec.dajiahao.jt_dajiahao_flutter.LogPlan
import com.melnetec.dajiahao.jt_dajiahao_flutter.MainActivity
import com.melnetec.dajiahao.jt_dajiahao_flutter.R

object IgnoreBatteryOptmUtil {

    /**
     * Returns without any UI when the exemption is already held. Any exception is caught and
     * printed, including a null MainActivity.topActivity hit inside showDialog, so the caller
     * never sees a failure.
     */
    fun requestDisableBatteryOpt(context: Context) {
        try {
            val packageName = context.packageName
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName)
            // Tracks the check result on every call, before deciding whether the dialog is needed.
            LogPlan.track("轨迹上报",
                "忽略电池优化${if (isIgnoringBatteryOptimizations) "是" else "否"}")
            if (isIgnoringBatteryOptimizations) {
                return
            } else {
                showDialog(context)
            }
        } catch (e: Exception) {
            System.err.println(e.message)
        }

    }

    //统一弹出弹框
    private fun showDialog(context: Context) {
        // Inflates and builds the dialog from MainActivity.topActivity instead of the passed
        // context, so a top activity must exist. The passed context is used only later, for the
        // settings launch.
        val view = LayoutInflater.from(MainActivity.topActivity!!)
            .inflate(R.layout.pop_permission_description2, null)
        val btn = view.findViewById<TextView>(R.id.btn)
        val tvDes = view.findViewById<TextView>(R.id.tv_des)
        tvDes.text = "为保障司机APP生成完整的车辆运行轨迹，需要关闭电池优化，请选择 '允许' 或 '不限制'"
        val dialog = AlertDialog.Builder(MainActivity.topActivity!!,R.style.TransparentDialog).setView(view).create()
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // With back-press and outside-touch cancelling both off, the button is the only way to
        // close the dialog, so closing it always leads to the settings request.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        btn.text = "我已知晓"
        btn.setOnClickListener {
            Tracker.onClick(it)
            // Dismisses the dialog before the settings launch, so it is not still open when the
            // user comes back.
            dialog.dismiss()
            requestDisableBatteryOptimization(context)
        }
        dialog?.show()
    }

    /** 申请后台运行权限 */
    @SuppressLint("BatteryLife")
    private fun requestDisableBatteryOptimization(context: Context) {
        val intent = Intent()
        val packageName = context.packageName
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        LogPlan.track("轨迹上传","忽略电池优化调用:${Build.MANUFACTURER}")
        // Checks again because the user may have granted the exemption between the dialog and the
        // click. In that case nothing is launched.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The request action targets one app through a "package:<name>" data URI. The
            // BatteryLife lint warning for this action is suppressed above.
            intent.data = Uri.parse("package:$packageName")
            startActivitySafely(context, intent) {
                LogPlan.track("轨迹上传","忽略电池优化失败，走通用方法:${Build.MANUFACTURER}")
                requestDisableBatteryOptimizationForManufacturer(context)
            }
        }
    }


    private fun requestDisableBatteryOptimizationForManufacturer(context: Context) {

        // The first true flag wins, in this order. For example, if both isMiui and isHuawei were
        // true, only the Xiaomi screen would be tried. When no flag matches, the general settings
        // list opens.
        when {
            ManufactureUtil.isMiui -> {
                requestDisableBatteryOptimizationForXiaomi(context)
            }
            ManufactureUtil.isHuawei -> {
                requestDisableBatteryOptimizationForHuawei(context)
            }
            ManufactureUtil.isOppo -> {
                requestDisableBatteryOptimizationForOPPO(context)
            }
            ManufactureUtil.isViVo -> {
                requestDisableBatteryOptimizationForVivo(context)
            }
            else -> requestDisableBatteryOptimizationForCommon(context)
        }

    }

    /** 申请oppo机型后台运行权限 */
    private fun requestDisableBatteryOptimizationForOPPO(context: Context) {
        val intent = Intent()
        // An explicit component for a vendor screen. If that activity is missing, startActivity
        // throws and the general settings list is tried instead.
        intent.component = ComponentName(
            "com.coloros.oppoguardelf",
            "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"
        )
        startActivitySafely(context, intent) {
            requestDisableBatteryOptimizationForCommon(context)
        }
    }

    /** 申请vivo机型后台运行权限 */
    private fun requestDisableBatteryOptimizationForVivo(context: Context) {
        val intent = Intent()
        intent.component = ComponentName(
            "com.vivo.abe",
            "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"
        )
        startActivitySafely(context, intent) {
            requestDisableBatteryOptimizationForCommon(context)
        }
    }

    /** 申请小米机型后台运行权限 */
    private fun requestDisableBatteryOptimizationForXiaomi(context: Context) {
        val intent = Intent()
        intent.component = ComponentName(
            "com.miui.powerkeeper",
            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
        )
        // Passes this app's package name and display label as extras to that screen.
        intent.putExtra("package_name", context.packageName)
        intent.putExtra("package_label", context.applicationInfo.loadLabel(context.packageManager))
        startActivitySafely(context, intent) {
            requestDisableBatteryOptimizationForCommon(context)
        }
    }

    /** 申请huawei机型后台运行权限 */
    private fun requestDisableBatteryOptimizationForHuawei(context: Context) {
        val intent = Intent()
        intent.component = ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity"
        )
        startActivitySafely(context, intent) {
            requestDisableBatteryOptimizationForCommon(context)
        }
    }

    /** 申请全部机型后台运行权限 */
    private fun requestDisableBatteryOptimizationForCommon(context: Context) {
        // This is the last step. Its fallback is empty, so if this launch also fails the chain
        // stops after logging.
        val intent = Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
        startActivitySafely(context, intent) { /* No action */ }
    }

    /**
     * The fallback runs only when startActivity throws. A user who opens the screen and declines
     * does not trigger it.
     */
    private fun startActivitySafely(context: Context, intent: Intent, fallback: () -> Unit) {
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.v("pxtDebug","doWork------申请后台运行异常: ${e.message}")
            fallback()
        }
    }

}
