// Stand-in for XXPermissions' OnPermissionInterceptor (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions;

import android.app.Activity;

import com.hjq.permissions.fragment.factory.PermissionFragmentFactory;
import com.hjq.permissions.permission.base.IPermission;

import java.util.List;

/** Sees a request start and end. The default start asks Android; the default end answers the callback. */
public interface OnPermissionInterceptor {

    default void onRequestPermissionStart(Activity activity, List<IPermission> requestList,
                                          PermissionFragmentFactory<?, ?> fragmentFactory,
                                          OnPermissionDescription permissionDescription,
                                          OnPermissionCallback callback) {
        fragmentFactory.launch();
    }

    default void onRequestPermissionEnd(Activity activity, boolean skipRequest, List<IPermission> requestList,
                                        List<IPermission> grantedList, List<IPermission> deniedList,
                                        OnPermissionCallback callback) {
        if (callback != null) {
            callback.onResult(grantedList, deniedList);
        }
    }
}
