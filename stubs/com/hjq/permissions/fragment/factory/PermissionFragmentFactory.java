// Stand-in for XXPermissions' PermissionFragmentFactory (com.hjq.permissions, not served in the API version the code uses).
package com.hjq.permissions.fragment.factory;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks Android for one request's permissions through the activity's result registry
 * (A: the activity, L: what receives Android's answer) and hands on (granted, denied).
 */
public final class PermissionFragmentFactory<A extends Activity, L extends ActivityResultLauncher<String[]>> {

    public interface Done {
        void onDone(List<IPermission> grantedList, List<IPermission> deniedList);
    }

    private static final AtomicInteger SEQ = new AtomicInteger();

    private final A activity;
    private final List<IPermission> permissions;
    private final Done done;

    public PermissionFragmentFactory(A activity, List<IPermission> permissions, Done done) {
        this.activity = activity;
        this.permissions = permissions;
        this.done = done;
    }

    /** Asks for the permissions not yet granted; with none left, answers at once. */
    public void launch() {
        List<String> missing = new ArrayList<>();
        for (IPermission p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p.getPermissionName()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p.getPermissionName());
            }
        }
        // An activity that is not a ComponentActivity is never asked: the request is answered at
        // once from the current grants, where XXPermissions would ask through a fragment.
        if (missing.isEmpty() || !(activity instanceof ComponentActivity)) {
            finish(null);
            return;
        }
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "xxpermissions#" + SEQ.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                answer -> {
                    launcher[0].unregister();
                    finish(answer);
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }

    private void finish(Map<String, Boolean> answer) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        for (IPermission p : permissions) {
            String name = p.getPermissionName();
            boolean ok = answer != null && answer.containsKey(name)
                    ? Boolean.TRUE.equals(answer.get(name))
                    : ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
            (ok ? granted : denied).add(p);
        }
        done.onDone(granted, denied);
    }
}
