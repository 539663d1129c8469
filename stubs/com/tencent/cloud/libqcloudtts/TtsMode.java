/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts, see TtsController): the
 * engine mode.
 */
package com.tencent.cloud.libqcloudtts;

public enum TtsMode { ONLINE }
