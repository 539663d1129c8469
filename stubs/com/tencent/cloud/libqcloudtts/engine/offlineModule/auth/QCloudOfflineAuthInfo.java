/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see TtsController): an
 * offline licence report. Never sent by the stand-in, which has only the ONLINE mode; it always
 * refuses.
 */
package com.tencent.cloud.libqcloudtts.engine.offlineModule.auth;

public class QCloudOfflineAuthInfo {
    public AuthErrorCode getError() { return AuthErrorCode.OFFLINE_AUTH_REFUSED; }
    public String getExpireTime() { return null; }
    public String getDeviceId() { return null; }
    public String getResponse() { return null; }
    public String getVoiceAuthList() { return null; }
}
