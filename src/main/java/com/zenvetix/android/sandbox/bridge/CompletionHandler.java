package com.zenvetix.android.sandbox.bridge;

/**
 * The answer to one call from the page: complete(value) ends it with a value, complete() with none,
 * setProgressData(value) sends an intermediate value and keeps the call open.
 */
public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();

    void setProgressData(T value);
}
