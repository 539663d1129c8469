/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see TtsController): the
 * synthesis callbacks.
 */
package com.tencent.cloud.libqcloudtts;

import com.tencent.cloud.libqcloudtts.engine.offlineModule.auth.QCloudOfflineAuthInfo;

import java.nio.ByteBuffer;

public interface TtsResultListener {
    void onError(TtsError error, String utteranceId, String text);
    void onSynthesizeData(byte[] data, String utteranceId, String text, int engineType);
    void onSynthesizeData(byte[] data, String utteranceId, String text, int engineType, String requestId);
    void onSynthesizeData(byte[] data, String utteranceId, String text, int engineType, String requestId, String respJson);
    void onChunk(ByteBuffer chunk);
    void onOfflineAuthInfo(QCloudOfflineAuthInfo info);
}
