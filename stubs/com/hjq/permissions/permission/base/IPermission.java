// Stand-in for XXPermissions' IPermission (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions.permission.base;

/** One Android permission, named as the manifest names it. */
public interface IPermission {
    String getPermissionName();
}
