// Stand-in for XXPermissions (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.fragment.factory.PermissionFragmentFactory;
import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

/** Asks Android for runtime permissions and reports what it answered. */
public final class XXPermissions {

    private static final OnPermissionInterceptor DEFAULT_INTERCEPTOR = new OnPermissionInterceptor() {
    };
    private static final OnPermissionDescription NO_DESCRIPTION = new OnPermissionDescription() {
    };

    private final Activity activity;
    private final List<IPermission> permissions = new ArrayList<>();
    private OnPermissionInterceptor interceptor = DEFAULT_INTERCEPTOR;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permissions(List<IPermission> list) {
        permissions.addAll(list);
        return this;
    }

    public XXPermissions interceptor(OnPermissionInterceptor interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        List<IPermission> list = new ArrayList<>(permissions);
        // The fragment is always launched and skipRequest is always false, even when every
        // permission is already granted; XXPermissions skips the request then.
        PermissionFragmentFactory<Activity, ActivityResultLauncher<String[]>> factory = new PermissionFragmentFactory<>(
                activity, list,
                (granted, denied) -> interceptor.onRequestPermissionEnd(activity, false, list, granted, denied, callback));
        interceptor.onRequestPermissionStart(activity, list, factory, NO_DESCRIPTION, callback);
    }

    /** Denied, and Android would no longer show its dialog for it. */
    public static boolean isDoNotAskAgainPermission(Activity activity, IPermission permission) {
        String name = permission.getPermissionName();
        return ContextCompat.checkSelfPermission(activity, name) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
    }
}
