/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see TtsController): offline
 * licence result codes. The stand-in has no offline engine, so its licence report is always a refusal.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

public enum AuthErrorCode {
    OFFLINE_AUTH_SUCCESS(0, "success"),
    OFFLINE_AUTH_REFUSED(-1, "no offline licence: this stand-in has no offline engine");

    private final int code;
    private final String message;

    AuthErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
}
