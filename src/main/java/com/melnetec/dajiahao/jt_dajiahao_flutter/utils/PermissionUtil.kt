/*
 * Walks the user through a chain of runtime permission requests: foreground location, then
 * optionally background location, then notifications. Each step first checks the current grant and
 * skips the prompt when it is already held. Each step reports through the same optional callback,
 * with true only when the whole chain succeeds. Denials flagged by the helper's second result
 * value lead to a non-cancelable dialog that opens a settings page. That page is picked by
 * manufacturer from a list of candidate activities, each checked against a per-object cache before
 * launch, with the generic app settings screen as the fallback.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter.utils

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.bytedance.applog.tracker.Tracker
import com.zenvetix.networkmanager.utils.PermissionHelper
import com.zenvetix.networkmanager.utils.PermissionType
import com.melnetec.dajiahao.jt_dajiahao_flutter.MainActivity
import com.melnetec.dajiahao.jt_dajiahao_flutter.R

object PermissionUtil {


    /**
     * Both coarse and fine must be granted, so a user who allowed only approximate location gets
     * false and requestLocationPermission will prompt again.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val c = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        val f = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        return c == PackageManager.PERMISSION_GRANTED && f == PackageManager.PERMISSION_GRANTED
    }

    fun hasBackLocationPermission(context: Context): Boolean {
        // Below Android 10 there is no separate background location permission, so true is
        // returned and the chain moves straight on to the notification step.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun hasNotificationPermission(context: Context): Boolean {
        // Before Android 13 POST_NOTIFICATIONS is not a runtime permission, so true lets callers
        // treat notifications as available.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * @param background true: 申请后台定位权限，false：申请前台定位权限
     */
    fun requestLocationPermission(activity: FragmentActivity, background: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        // Fast path with no prompt: with background false the caller gets true at once; otherwise
        // the chain goes on to the background step.
        if (hasLocationPermission(activity)) {
            if (background) {
                requestBackLocationPermission(activity, callback)
            } else {
                callback?.invoke(true)
            }
            return
        }
        // it.first is taken as granted. On denial the callback gets false before any dialog, and
        // the settings dialog appears only when it.second is true.
        PermissionHelper.requestPermissions(PermissionType.LOCATION, false) {
            if (it.first) {
                if (background) {
                    requestBackLocationPermission(activity, callback)
                } else {
                    callback?.invoke(true)
                }
            } else {
                callback?.invoke(false)
                if (it.second) {
                    showOpenSettingDialog(activity, PermissionType.LOCATION.desc2)
                }
            }
        }
    }

    /**
     * 请求后台位置权限
     * */
    fun requestBackLocationPermission(activity: FragmentActivity, callback: ((Boolean) -> Unit)? = null) {
        // Background location alone does not yield true; the callback reports true only once
        // notification permission is also held or not needed on this version.
        if (hasBackLocationPermission(activity)) {
            if (hasNotificationPermission(activity)) {
                callback?.invoke(true)
            } else {
                requestNotificationPermission(activity, callback)
            }
            return
        }
        // 先告诉用户为什么需要后台位置权限
        showBackLocationDialog(activity, callback)
    }

    /**
     * Explains the background request before the system prompt is shown. The prompt is issued only
     * from the button's click handler, and the dialog cannot be cancelled, so that button is the
     * only way forward.
     */
    private fun showBackLocationDialog(activity: FragmentActivity, callback: ((Boolean) -> Unit)? = null) {
        // Inflation and the builder both use MainActivity.topActivity rather than the activity
        // argument; the !! throws a NullPointerException when it is null.
        val viewDialog = LayoutInflater.from(MainActivity.topActivity).inflate(R.layout.pop_permission_description2, null)
        viewDialog.apply {
            val sureTv = findViewById<TextView>(R.id.btn)
            val desTv = findViewById<TextView>(R.id.tv_des)
            desTv.text = PermissionType.LOCATION_BACK.desc
            AlertDialog.Builder(MainActivity.topActivity!!, R.style.TransparentDialog)
                .setView(this)
                .create().apply {
                    // Centers the window and stretches it to full width with content height; the
                    // TransparentDialog style supplies the background.
                    this?.window?.setGravity(Gravity.CENTER)
                    this?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    sureTv.text = "我已知晓"
                    // The click is recorded and the dialog dismissed before the permission request
                    // starts.
                    sureTv.setOnClickListener {
                        Tracker.onClick(it)
                        dismiss()

                        // On success this continues exactly as requestBackLocationPermission does.
                        // On denial the callback gets false; if it.second is false, notifications
                        // are still requested, but without the callback, so that result never
                        // reaches the caller.
                        PermissionHelper.requestPermissions(PermissionType.LOCATION_BACK, false) {
                            if (it.first) {
                                if (hasNotificationPermission(activity)) {
                                    callback?.invoke(true)
                                } else {
                                    requestNotificationPermission(activity, callback)
                                }
                            } else {
                                callback?.invoke(false)
                                if (it.second) {
                                    // 显示前往设置界面
                                    showOpenSettingDialog(activity, PermissionType.LOCATION_BACK.desc2)
                                } else {
                                    requestNotificationPermission(activity)
                                }
                            }
                        }
                    }
                    show()
                }
        }
    }

    private fun requestNotificationPermission(activity: FragmentActivity, callback: ((Boolean) -> Unit)? = null) {
        // Checks again first, so a call when notifications are already granted reports true
        // without prompting.
        if (hasNotificationPermission(activity)) {
            callback?.invoke(true)
        } else {
            // On denial the callback gets false first; the settings dialog follows only when
            // it.second is true.
            PermissionHelper.requestPermissions(PermissionType.LOCATION_NOTIFICATION, false) {
                if (it.first) {
                    callback?.invoke(true)
                } else {
                    callback?.invoke(false)
                    if (it.second) {
                        // 显示前往设置界面
                        showOpenSettingDialog(activity, PermissionType.LOCATION_NOTIFICATION.desc2)
                    }
                }
            }
        }
    }

    /**
     * 显示跳转系统设置的弹窗
     */
    private fun showOpenSettingDialog(activity: FragmentActivity, msg: String) {
        // Uses the same layout and window setup as the background dialog; only the message and
        // button text differ.
        val viewDialog = LayoutInflater.from(MainActivity.topActivity).inflate(R.layout.pop_permission_description2, null)
        viewDialog.apply {
            val sureTv = findViewById<TextView>(R.id.btn)
            val desTv = findViewById<TextView>(R.id.tv_des)
            desTv.text = msg
            AlertDialog.Builder(MainActivity.topActivity!!, R.style.TransparentDialog)
                .setView(this)
                .create().apply {
                    this?.window?.setGravity(Gravity.CENTER)
                    this?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    sureTv.text = "确定"
                    sureTv.setOnClickListener {
                        Tracker.onClick(it)
                        dismiss()
                        // Settings are opened with the activity passed in, after the dialog is
                        // dismissed.
                        goToPermissionSettings(activity)
                    }
                    show()
                }
        }
    }

    /**
     * 跳转到系统权限设置界面
     */
    fun goToPermissionSettings(context: Context) {
        try {
            // The first true flag wins, so the order matters when flags overlap; a device
            // reporting both isHuawei and isHonor gets the Huawei page.
            when {
                ManufactureUtil.isMiui -> openMiuiPermissionPage(context)
                ManufactureUtil.isHuawei -> openHuaweiPermissionPage(context)
                ManufactureUtil.isOppo -> openOppoPermissionPage(context)
                ManufactureUtil.isViVo -> openVivoPermissionPage(context)
                ManufactureUtil.isOnePlus -> openOnePlusPermissionPage(context)
                ManufactureUtil.isHonor -> openHonorPermissionPage(context)
                ManufactureUtil.isSamsung -> openSamsungPermissionPage(context)
                ManufactureUtil.isMeiZu -> openMeiZuPermissionPage(context)
                else -> IntentHelper.openAppSettings(context)
            }
        } catch (e: Exception) {
            // Any exception from a manufacturer branch, including a failed startActivity, is
            // logged and replaced by the generic app settings screen.
            e.printStackTrace()
            println("pxtError: 跳转权限设置失败，原因=${e.message}")
            IntentHelper.openAppSettings(context)
        }
    }

    // 通用跳转方法：适配常见厂商的权限管理页面
    private fun openMiuiPermissionPage(context: Context) {
        // Candidates are tried in list order, so the NewPermissionsEditorActivity screen is
        // preferred and PermissionsEditorActivity is used only when the first is not resolvable.
        openPermissionPage(context, listOf(
            Intent().apply {
                component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.NewPermissionsEditorActivity")
                putExtra("packagename", context.packageName)
            },
            Intent().apply {
                component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                putExtra("packagename", context.packageName)
            }
        ))
    }

    private fun openHuaweiPermissionPage(context: Context) {
        // The hsm permission manager is tried first, then the systemmanager screen that
        // openHonorPermissionPage also uses.
        openPermissionPage(context, listOf(
            Intent().apply {
                component = ComponentName("com.huawei.hsm","com.huawei.hsm.permissionmanager.ui.PermissionManagerActivity")
                putExtra("packagename", context.packageName)
            },
            Intent().apply {
                component = ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity")
                putExtra("packagename", context.packageName)
            }
        ))
    }

    private fun openOppoPermissionPage(context: Context) {
        // Two ColorOS security-permission activities are tried in order.
        openPermissionPage(context, listOf(
            Intent().apply {
                component = ComponentName("com.coloros.securitypermission","com.coloros.safecenter.permission.PermissionAppDetailActivity")
                putExtra("packagename", context.packageName)
            },
            Intent().apply {
                component =  ComponentName("com.coloros.securitypermission","com.coloros.securitypermission.permission.PermissionAppAllPermissionActivity")
                putExtra("packagename", context.packageName)
            }
        ))
    }

    private fun openVivoPermissionPage(context: Context) {
        openPermissionPage(context, listOf(
            Intent().apply {
                component = ComponentName("com.vivo.permissionmanager","com.vivo.permissionmanager.activity.SoftPermissionDetailActivity")
                putExtra("packagename", context.packageName)
            },
            Intent().apply {
                // The second Vivo candidate is the stock Android permission controller rather than
                // a vendor activity.
                component = ComponentName("com.android.permissioncontroller","com.android.permissioncontroller.permission.ui.ManagePermissionsActivity")
                putExtra("packagename", context.packageName)
            }
        ))
    }

    private fun openOnePlusPermissionPage(context: Context) {
        // OnePlus shares the Oppo candidate list.
        openOppoPermissionPage(context)
    }

    private fun openHonorPermissionPage(context: Context) {
        // A single candidate; if it is not resolvable, openPermissionPage falls back to the app
        // settings screen.
        openPermissionPage(context, listOf(
            Intent().apply {
                component = ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity")
                putExtra("packagename", context.packageName)
            }
        ))
    }

    private fun openSamsungPermissionPage(context: Context) {
        openPermissionPage(context, listOf(
            Intent().apply {
                // Samsung uses the standard application-details action with a package URI instead
                // of a vendor component.
                action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context.packageName, null)
            }
        ))
    }

    private fun openMeiZuPermissionPage(context: Context) {
        // The first intent is explicit and cached by its component. The second has only an action
        // and the default category, so it is cached by its action string. Note the extra key is
        // "packageName" here, unlike "packagename" in the other lists.
        openPermissionPage(context, listOf(
            Intent("com.meizu.safe.security.AppSecActivity").apply {
                component =  ComponentName("com.meizu.safe","com.meizu.safe.security.AppSecActivity")
            },
            Intent("com.meizu.safe.security.SHOW_APPSEC").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                putExtra("packageName", context.packageName)
            }
        ))
    }

    // 核心逻辑：遍历Intent列表，找到第一个可用的跳转
    private fun openPermissionPage(context: Context, intentList: List<Intent>) {
        // Only the first available intent is launched. An exception from startActivity propagates
        // to the catch in goToPermissionSettings.
        for (intent in intentList) {
            if (isIntentAvailable(context, intent)) {
                println("pxtIntent isIntentAvailable:${intent.component}")
                context.startActivity(intent)
                return
            }
        }
        println("pxtIntent isIntentAvailable: false")
        // 所有厂商的Intent都不可用，跳转系统通用设置
        IntentHelper.openAppSettings(context)
    }

    /**
     * Maps a component or action string to whether it resolved. Entries are kept for the object's
     * lifetime, so each key is queried through PackageManager only once per process.
     */
    private val intentCache = mutableMapOf<String, Boolean>()
    private fun isIntentAvailable(context: Context, intent: Intent): Boolean {
        // The component takes precedence over the action; an intent with neither returns false and
        // is not cached.
        val cacheKey = intent.component?.flattenToString() ?: intent.action
        ?: return false
        return intentCache.getOrPut(cacheKey) {
            // MATCH_DEFAULT_ONLY keeps only activities accepting CATEGORY_DEFAULT. Requiring
            // exported and enabled drops matches that another app cannot start, which would
            // otherwise throw when launched.
            val result = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).any {
                it.activityInfo.exported && it.activityInfo.enabled
            }
            println("pxtIntentCache: Key=$cacheKey, Result=$result")
            result
        }
    }
}
