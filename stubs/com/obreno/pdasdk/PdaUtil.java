// Stand-in for the PDA scanner SDK's com.obreno.pdasdk.PdaUtil (handheld hardware): the device's scan
// engine sends each read as a broadcast with action ACTION_SCAN and the code in the string extra
// EXTRA_DATA; register listens for them and calls the callback, unRegister stops.
package com.obreno.pdasdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.core.content.ContextCompat;

public final class PdaUtil {
    public static final String ACTION_SCAN = "com.obreno.pdasdk.action.SCAN_RESULT";
    public static final String EXTRA_DATA = "scan_data";

    private static BroadcastReceiver receiver;

    private PdaUtil() {
    }

    public static synchronized void register(Context context, OnPdaScanCallBack callBack) {
        if (context == null || callBack == null) return;
        unRegister(context);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String data = intent.getStringExtra(EXTRA_DATA);
                callBack.padScanCallBack(data == null ? "" : data);
            }
        };
        ContextCompat.registerReceiver(context.getApplicationContext(), receiver, new IntentFilter(ACTION_SCAN),
                ContextCompat.RECEIVER_EXPORTED);
    }

    public static synchronized void unRegister(Context context) {
        if (context == null || receiver == null) return;
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // registered with another application (a new process)
        }
        receiver = null;
    }
}
