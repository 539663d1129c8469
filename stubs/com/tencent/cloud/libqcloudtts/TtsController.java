/*
 * Stand-in for Tencent Cloud's TTS SDK (com.tencent.cloud.libqcloudtts), a cloud speech service
 * that is not served here. synthesize() makes the audio on the device: a 16 kHz mono WAV with one
 * short tone per character (pitch from the voice type and the character, length from the speed,
 * loudness from the volume) and sends it, with a response JSON holding the per-character
 * subtitles when "EnableSubtitle" is set, to the listener's onSynthesizeData on a worker thread.
 */
package com.tencent.cloud.libqcloudtts;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TtsController {
    public static final int SAMPLE_RATE = 16000;
    private static final TtsController INSTANCE = new TtsController();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tts-synthesize");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Object> params = new HashMap<>();
    private TtsResultListener listener;
    private float speed, volume;
    private int voiceType = 1;

    public static TtsController getInstance() {
        return INSTANCE;
    }

    /**
     * These settings are ignored here; the SDK uses them to reach the cloud service.
     */
    public void setSecretId(String secretId) {}
    public void setSecretKey(String secretKey) {}
    public void setOnlineProjectId(long projectId) {}
    public void setOnlineVoiceLanguage(int language) {}
    public void setConnectTimeout(int millis) {}
    public void setReadTimeout(int millis) {}
    public void setCheckNetworkIntervalTime(int seconds) {}

    /** -2 (slow) to 6 (fast), 0 normal. */
    public void setOnlineVoiceSpeed(float speed) { this.speed = speed; }
    /** -10 to 10, 0 normal. */
    public void setOnlineVoiceVolume(float volume) { this.volume = volume; }
    public void setOnlineVoiceType(int voiceType) { this.voiceType = voiceType; }
    public void setOnlineParam(String key, Object value) { params.put(key, value); }

    /**
     * The context and mode are ignored; only the listener is kept.
     */
    public void init(Context context, TtsMode mode, TtsResultListener listener) {
        this.listener = listener;
    }

    /** Returns an error at once, or null and reports the audio through the listener. */
    public TtsError synthesize(String text) {
        if (listener == null) return new TtsError(-1, "TtsController not initialised");
        if (text == null || text.trim().isEmpty()) return new TtsError(-2, "empty text");
        TtsResultListener target = listener;
        String utteranceId = UUID.randomUUID().toString();
        worker.execute(() -> {
            try {
                String requestId = UUID.randomUUID().toString();
                JSONObject response = new JSONObject().put("RequestId", requestId).put("SessionId", utteranceId);
                byte[] wav = render(text, response);
                target.onSynthesizeData(wav, utteranceId, text, 1, requestId,
                        new JSONObject().put("Response", response).toString());
            } catch (JSONException e) {
                target.onError(new TtsError(-3, e.toString()), utteranceId, text);
            }
        });
        return null;
    }

    /**
     * Where the SDK returns spoken audio, this makes one tone, or silence for a
     * non-letter-or-digit, per code point: at speed 0 each lasts 150 ms (2400 samples), at speed 6
     * 150 / 2.5 = 60 ms; subtitles are added only when EnableSubtitle was set to Boolean true.
     */
    private byte[] render(String text, JSONObject response) throws JSONException {
        int msPerChar = Math.round(150 / Math.max(0.5f, 1 + speed * 0.25f));
        double amplitude = 0.3 * Math.max(0, Math.min(2, 1 + volume / 10)) * Short.MAX_VALUE;
        int samplesPerChar = SAMPLE_RATE * msPerChar / 1000;
        JSONArray words = new JSONArray();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int index = 0;
        for (int cp : text.codePoints().toArray()) {
            String ch = new String(Character.toChars(cp));
            boolean voiced = Character.isLetterOrDigit(cp);
            double freq = 160 + (voiceType % 7) * 15 + (cp % 12) * 20;
            for (int i = 0; i < samplesPerChar; i++) {
                short s = voiced ? (short) (amplitude * Math.sin(2 * Math.PI * freq * i / SAMPLE_RATE)) : 0;
                pcm.write(s & 0xff);
                pcm.write((s >> 8) & 0xff);
            }
            words.put(new JSONObject().put("Text", ch).put("BeginTime", index * msPerChar)
                    .put("EndTime", (index + 1) * msPerChar).put("BeginIndex", index).put("EndIndex", index + 1));
            index++;
        }
        if (Boolean.TRUE.equals(params.get("EnableSubtitle"))) {
            response.put("Subtitles", new JSONObject().put("Text", text).put("Words", words));
        }
        byte[] data = pcm.toByteArray();
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length).put(data);
        return wav.array();
    }
}
