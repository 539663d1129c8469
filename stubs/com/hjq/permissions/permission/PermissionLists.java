// Stand-in for XXPermissions' PermissionLists (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions.permission;

import android.Manifest;

import com.hjq.permissions.permission.base.IPermission;

/** The permissions the app asks for. */
public final class PermissionLists {
    private PermissionLists() {
    }

    private static IPermission of(String name) {
        return new IPermission() {
            @Override
            public String getPermissionName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    public static IPermission getCameraPermission() {
        return of(Manifest.permission.CAMERA);
    }

    /**
     * Requested through the same runtime dialog as the rest, which Android does not offer for this
     * permission; XXPermissions opens its settings page instead.
     */
    public static IPermission getManageExternalStoragePermission() {
        return of(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    public static IPermission getAccessFineLocationPermission() {
        return of(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static IPermission getAccessCoarseLocationPermission() {
        return of(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static IPermission getAccessBackgroundLocationPermission() {
        return of(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static IPermission getPostNotificationsPermission() {
        return of(Manifest.permission.POST_NOTIFICATIONS);
    }
}
