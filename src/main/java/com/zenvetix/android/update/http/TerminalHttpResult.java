package com.zenvetix.android.update.http;

import com.zenvetix.android.http.IBaseJtHttpResult;

/**
 * The console API's reply envelope: {"code":200,"msg":"...","success":true,"data":...}.
 * Read as isSuccess()/data() (IBaseJtHttpResult) or, from Kotlin, as .isSuccess/.data.
 */
public class TerminalHttpResult<T> implements IBaseJtHttpResult<T> {
    private int code;
    private String msg;
    private boolean success;
    private T data;

    @Override
    public int code() {
        return code;
    }

    @Override
    public String msg() {
        return msg;
    }

    @Override
    public T data() {
        return data;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /** A 401 reply: the app key / signature was refused. */
    @Override
    public boolean tokenInvalid() {
        return code == 401;
    }

    @Override
    public String toString() {
        return "TerminalHttpResult{code=" + code + ", msg=" + msg + ", success=" + success + ", data=" + data + "}";
    }
}
