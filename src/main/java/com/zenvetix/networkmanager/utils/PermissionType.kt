/*
 * Pairs each permission group with the XXPermissions entries requested together and its
 * explanation text. PermissionHelper.requestPermissions requests the whole list, shows desc in its
 * dialog, and checks permanent denial on the first entry only. CAMERA and STORAGE have an empty
 * desc, so their dialog shows no text.
 */
package com.zenvetix.networkmanager.utils

import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission

enum class PermissionType(val permission: List<IPermission>, val desc: String, val desc2: String) {
    // 相机权限
    CAMERA(listOf(PermissionLists.getCameraPermission()), "", ""),
    // 存储权限
    STORAGE(listOf(PermissionLists.getManageExternalStoragePermission()), "", ""),
    // 定位权限
    LOCATION(
        listOf(
            PermissionLists.getAccessFineLocationPermission(),
            PermissionLists.getAccessCoarseLocationPermission()
        ),
        "根据集团安全运输要求，使用司机APP需全程开启定位，用于获取打卡位置，未授权可能导致无法打卡，请在授权时选择 '使用时允许'或'始终允许'",
        "到设置中开启'定位'权限, 请选择 '始终允许'"
    ),

    // 后台定位权限
    LOCATION_BACK(
        listOf(
            PermissionLists.getAccessBackgroundLocationPermission()
        ),
        "根据集团安全运输要求，使用司机APP需全程开启后台定位，用于获取打卡位置，未授权可能导致无法打卡，请在授权时选择 '始终允许'",
        "到设置中开启'后台定位'权限, 请选择 '始终允许'"
    ),

    // 消息通知权限
    LOCATION_NOTIFICATION(
        listOf(
            PermissionLists.getPostNotificationsPermission()
        ),
        "根据集团安全运输要求，使用司机APP需全程开启通知权限，用于向您及时推送发车信息以及安全信息，未授权可能导致无法进行下一步，请在授权时选择 '允许通知'",
        "到设置中开启'通知'权限, 请选择 '允许通知'"
    );
}
