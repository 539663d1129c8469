package com.zenvetix.android.sandbox.bridge;

/** Receives what the page's JavaScript answered to a call from native code (on the main thread). */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
