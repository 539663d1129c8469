// Stand-in for the legacy CameraX androidx.camera.core.VideoCapture (not in the served camera-core):
// records the file camera's frames between startRecording and stopRecording and writes them as a
// Motion-JPEG AVI video to the given file, then reports its Uri (no sound).
package androidx.camera.core;

import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class VideoCapture extends UseCase {
    public static final int ERROR_ENCODER = 1;
    public static final int ERROR_FILE_IO = 4;

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() {
            return savedUri;
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    private final int frameRate;
    private OutputFileOptions options;
    private Executor executor;
    private OnVideoSavedCallback callback;
    private final List<byte[]> frames = new ArrayList<>();
    private int width;
    private int height;

    private VideoCapture(int frameRate) {
        this.frameRate = frameRate;
    }

    public synchronized void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (this.options != null) {
            executor.execute(() -> callback.onError(ERROR_ENCODER, "already recording", null));
            return;
        }
        this.options = options;
        this.executor = executor;
        this.callback = callback;
        frames.clear();
    }

    /**
     * The AVI is built and written on the calling thread before this returns, unlike CameraX,
     * whose encoder thread finishes the file after stopRecording has returned.
     */
    public void stopRecording() {
        final OutputFileOptions o;
        final Executor e;
        final OnVideoSavedCallback cb;
        final List<byte[]> recorded;
        synchronized (this) {
            if (options == null) return;
            o = options;
            e = executor;
            cb = callback;
            recorded = new ArrayList<>(frames);
            options = null;
        }
        try {
            if (recorded.isEmpty()) throw new IOException("no frames recorded");
            writeAvi(o.file, recorded);
            e.execute(() -> cb.onVideoSaved(new OutputFileResults(Uri.fromFile(o.file))));
        } catch (IOException ex) {
            e.execute(() -> cb.onError(ERROR_FILE_IO, String.valueOf(ex.getMessage()), ex));
        }
    }

    /**
     * Each recorded frame's JPEG is held in memory until stopRecording, unlike CameraX, which
     * encodes into the output file as it records.
     */
    @Override
    void onFrame(FileCamera.Frame frame) {
        synchronized (this) {
            if (options == null) return;
        }
        try {
            byte[] jpeg = frame.jpeg();
            synchronized (this) {
                if (options == null) return;
                width = frame.width;
                height = frame.height;
                frames.add(jpeg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** RIFF AVI: hdrl (avih, strl with strh and strf), movi with one 00dc chunk per frame, idx1. */
    private void writeAvi(File file, List<byte[]> jpegs) throws IOException {
        int n = jpegs.size();
        int movi = 4;
        int maxFrame = 0;
        for (byte[] j : jpegs) {
            movi += 8 + j.length + (j.length & 1);
            maxFrame = Math.max(maxFrame, j.length);
        }
        int hdrl = 4 + 8 + 56 + 8 + 4 + 8 + 56 + 8 + 40;
        int riff = 4 + 8 + hdrl + 8 + movi + 8 + 16 * n;
        ByteBuffer b = ByteBuffer.allocate(8 + riff).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF").putInt(riff);
        fourcc(b, "AVI ");
        fourcc(b, "LIST").putInt(hdrl);
        fourcc(b, "hdrl");
        fourcc(b, "avih").putInt(56);
        b.putInt(1000000 / frameRate).putInt(maxFrame * frameRate).putInt(0).putInt(0x10).putInt(n)
                .putInt(0).putInt(1).putInt(maxFrame).putInt(width).putInt(height)
                .putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(4 + 8 + 56 + 8 + 40);
        fourcc(b, "strl");
        fourcc(b, "strh").putInt(56);
        fourcc(b, "vids");
        fourcc(b, "MJPG");
        b.putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(1).putInt(frameRate)
                .putInt(0).putInt(n).putInt(maxFrame).putInt(-1).putInt(0)
                .putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height);
        fourcc(b, "strf").putInt(40);
        b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
        fourcc(b, "MJPG");
        b.putInt(width * height * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(movi);
        fourcc(b, "movi");
        int[] offsets = new int[n];
        int offset = 4;
        for (int i = 0; i < n; i++) {
            byte[] j = jpegs.get(i);
            offsets[i] = offset;
            fourcc(b, "00dc").putInt(j.length);
            b.put(j);
            if ((j.length & 1) == 1) b.put((byte) 0);
            offset += 8 + j.length + (j.length & 1);
        }
        fourcc(b, "idx1").putInt(16 * n);
        for (int i = 0; i < n; i++) {
            fourcc(b, "00dc").putInt(0x10).putInt(offsets[i]).putInt(jpegs.get(i).length);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    private static ByteBuffer fourcc(ByteBuffer b, String code) {
        for (int i = 0; i < 4; i++) b.put((byte) code.charAt(i));
        return b;
    }

    public static final class Builder {
        private int frameRate = 30;

        public Builder setVideoFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        /**
         * The bit rate is ignored, unlike CameraX, where it sets the encoder's bit rate.
         */
        public Builder setBitRate(int bitRate) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture(frameRate);
        }
    }
}
