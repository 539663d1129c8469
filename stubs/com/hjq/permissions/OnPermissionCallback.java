// Stand-in for XXPermissions' OnPermissionCallback (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions;

import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/** Gets the answer: the permissions granted and those denied. */
public interface OnPermissionCallback {
    void onResult(List<IPermission> grantedList, List<IPermission> deniedList);
}
