/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see TtsController): a
 * synthesis error. The stand-in has no server, so serviceError and throwable stay null.
 */
package com.tencent.cloud.libqcloudtts;

public class TtsError {
    public static class ServiceError {
        public int getCode() { return 0; }
        public String getMessage() { return null; }
        public String getResponse() { return null; }
    }

    private final int code;
    private final String message;

    TtsError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    public ServiceError getServiceError() { return null; }
    public Throwable getThrowable() { return null; }
}
