/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see TtsController): a
 * player error.
 */
package com.tencent.cloud.libqcloudtts.MediaPlayer;

public class QPlayerError {
    private final int mCode;
    private final String mMessage;

    QPlayerError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getmCode() { return mCode; }
    public String getmMessage() { return mMessage; }
}
