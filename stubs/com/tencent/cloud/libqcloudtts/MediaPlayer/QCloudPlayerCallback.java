/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see QCloudMediaPlayer): the
 * player callbacks.
 */
package com.tencent.cloud.libqcloudtts.MediaPlayer;

public interface QCloudPlayerCallback {
    void onTTSPlayStart();
    void onTTSPlayWait();
    void onTTSPlayResume();
    void onTTSPlayPause();
    void onTTSPlayNext(String text, String utteranceId);
    void onTTSPlayStop();
    void onTTSPlayError(QPlayerError error);
    void onTTSPlayProgress(String currentWord, int currentIndex);
}
