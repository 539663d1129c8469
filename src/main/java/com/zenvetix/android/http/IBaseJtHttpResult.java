package com.zenvetix.android.http;

/**
 * A reply of the console API as the callers read it. Written in Java so that an implementing Java
 * class (TerminalHttpResult) can also be read with Kotlin property syntax (isSuccess, data).
 */
public interface IBaseJtHttpResult<T> {
    int code();

    String msg();

    T data();

    boolean isSuccess();

    default boolean tokenInvalid() {
        return false;
    }
}
