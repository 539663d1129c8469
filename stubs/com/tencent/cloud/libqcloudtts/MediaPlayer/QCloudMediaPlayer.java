/*
 * Stand-in for Tencent Cloud's TTS SDK player (com.tencent.cloud.libqcloudtts.MediaPlayer): plays
 * the queued WAV audio of TtsController through an AudioTrack on its own thread, one utterance after
 * another, and reports start, next, per-word progress (from the response's subtitles) and wait.
 */
package com.tencent.cloud.libqcloudtts.MediaPlayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tencent.cloud.libqcloudtts.TtsController;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the SDK player, this stub has no pause, resume or stop, so onTTSPlayPause,
 * onTTSPlayResume and onTTSPlayStop are never called, and it plays only 16 kHz mono 16-bit PCM
 * that follows a 44-byte header.
 */
public class QCloudMediaPlayer {
    private final QCloudPlayerCallback callback;
    private final AtomicInteger queued = new AtomicInteger();
    private final ExecutorService player = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tts-player");
        t.setDaemon(true);
        return t;
    });

    public QCloudMediaPlayer(QCloudPlayerCallback callback) {
        this.callback = callback;
    }

    /** Queues one utterance; returns an error for data that is not this engine's WAV. */
    public QPlayerError enqueue(byte[] audio, String text, String utteranceId, String respJson) {
        if (audio == null || audio.length <= 44 || audio[0] != 'R' || audio[8] != 'W') {
            return new QPlayerError(-1, "not WAV audio");
        }
        boolean first = queued.getAndIncrement() == 0;
        player.execute(() -> {
            try {
                play(first, audio, text, utteranceId, respJson);
            } catch (RuntimeException e) {
                callback.onTTSPlayError(new QPlayerError(-2, e.toString()));
            }
            if (queued.decrementAndGet() == 0) callback.onTTSPlayWait();
        });
        return null;
    }

    private void play(boolean first, byte[] audio, String text, String utteranceId, String respJson) {
        if (first) callback.onTTSPlayStart();
        callback.onTTSPlayNext(text, utteranceId);
        JSONArray words = new JSONArray();
        try {
            words = new JSONObject(respJson).getJSONObject("Response").getJSONObject("Subtitles").getJSONArray("Words");
        } catch (Exception noSubtitles) {
            // progress is reported only with subtitles
        }
        int bytesPerMs = TtsController.SAMPLE_RATE * 2 / 1000;
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, TtsController.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, audio.length - 44, AudioTrack.MODE_STREAM);
        try {
            track.play();
            int offset = 44;
            for (int i = 0; i < words.length(); i++) {
                JSONObject word = words.optJSONObject(i);
                int end = Math.min(audio.length, 44 + word.optInt("EndTime") * bytesPerMs);
                callback.onTTSPlayProgress(word.optString("Text"), word.optInt("BeginIndex"));
                if (end > offset) offset += track.write(audio, offset, end - offset);
            }
            if (offset < audio.length) track.write(audio, offset, audio.length - offset);
            track.stop();
        } finally {
            track.release();
        }
    }
}
