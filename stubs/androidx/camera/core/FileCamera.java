// Stand-in for a CameraX camera (there is no camera here): reads the image files of the folder that
// the system property jt.camera.frames names (png/jpg/bmp/gif, in name order, over and over) at
// jt.camera.fps frames a second (default 10) and hands each, as a YUV_420_888 frame, to the use cases
// bound to it, until it is unbound or its LifecycleOwner is destroyed. Each frame carries the rotation
// that jt.camera.rotation gives (default 0: the files are upright; 90 when they hold the picture as a
// back camera's sensor sees it with the device in portrait).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public final class FileCamera implements Camera {
    public static final String FRAMES_PROPERTY = "jt.camera.frames";
    private static final String FPS_PROPERTY = "jt.camera.fps";
    private static final String ROTATION_PROPERTY = "jt.camera.rotation";

    private final LifecycleOwner owner;
    private final List<UseCase> useCases;
    private final CameraInfo info;
    private final CameraControl control;
    private volatile boolean running = true;

    public FileCamera(LifecycleOwner owner, CameraSelector selector, List<UseCase> useCases) {
        this.owner = owner;
        this.useCases = useCases;
        info = new CameraInfo(selector.getLensFacing());
        control = new CameraControl(info.torchState);
        info.cameraState.postValue(new CameraState(CameraState.Type.OPEN));
        Thread t = new Thread(this::run, "FileCamera");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public CameraControl getCameraControl() {
        return control;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return info;
    }

    public void stop() {
        running = false;
        info.cameraState.postValue(new CameraState(CameraState.Type.CLOSED));
    }

    private void run() {
        long period = 1000L / Math.max(1, Integer.getInteger(FPS_PROPERTY, 10));
        int index = 0;
        while (running) {
            if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                stop();
                break;
            }
            File[] files = frameFiles();
            if (files.length > 0) {
                File file = files[index++ % files.length];
                try {
                    BufferedImage rgb = ImageIO.read(file);
                    if (rgb != null) {
                        Frame frame = new Frame(rgb, System.nanoTime());
                        for (UseCase useCase : useCases) {
                            if (running) useCase.onFrame(frame);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static File[] frameFiles() {
        String dir = System.getProperty(FRAMES_PROPERTY);
        File[] files = dir == null ? null : new File(dir).listFiles((d, name) ->
                name.toLowerCase().matches(".*\\.(png|jpe?g|bmp|gif)"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** One frame: the picture and its Y, U and V planes (full-range BT.601, chroma halved both ways). */
    static final class Frame {
        final BufferedImage rgb;
        final int width;
        final int height;
        final long timestamp;
        final int rotation = Integer.getInteger(ROTATION_PROPERTY, 0);
        final byte[] y;
        final byte[] u;
        final byte[] v;
        private byte[] jpeg;

        Frame(BufferedImage rgb, long timestamp) {
            this.rgb = rgb;
            this.timestamp = timestamp;
            width = rgb.getWidth();
            height = rgb.getHeight();
            int cw = (width + 1) / 2;
            int ch = (height + 1) / 2;
            y = new byte[width * height];
            u = new byte[cw * ch];
            v = new byte[cw * ch];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = rgb.getRGB(col, row);
                    int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                    y[row * width + col] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int c = (row / 2) * cw + col / 2;
                        u[c] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                        v[c] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                    }
                }
            }
        }

        private static int clamp(double d) {
            return (int) Math.max(0, Math.min(255, Math.round(d)));
        }

        synchronized byte[] jpeg() throws IOException {
            if (jpeg == null) {
                BufferedImage plain = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                plain.getGraphics().drawImage(rgb, 0, 0, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(plain, "jpg", out);
                jpeg = out.toByteArray();
            }
            return jpeg;
        }

        ImageProxy newProxy(Runnable onClose) {
            final FrameImage image = new FrameImage(this);
            return new ImageProxy() {
                private boolean closed;

                @Override
                public Image getImage() {
                    return image;
                }

                @Override
                public ImageInfo getImageInfo() {
                    return () -> rotation;
                }

                @Override
                public synchronized void close() {
                    if (closed) return;
                    closed = true;
                    image.close();
                    onClose.run();
                }
            };
        }
    }

    /** The frame as an android.media.Image in YUV_420_888 with three planes of pixel stride 1. */
    static final class FrameImage extends Image {
        private final Frame frame;
        private final Plane[] planes;

        FrameImage(Frame frame) {
            this.frame = frame;
            mIsImageValid = true;
            int cw = (frame.width + 1) / 2;
            planes = new Plane[]{new FramePlane(frame.y, frame.width), new FramePlane(frame.u, cw),
                    new FramePlane(frame.v, cw)};
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.width;
        }

        @Override
        public int getHeight() {
            return frame.height;
        }

        @Override
        public long getTimestamp() {
            return frame.timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Closing only marks the image invalid, and its planes and getters still answer
         * afterwards, unlike Android's Image, whose methods throw IllegalStateException once
         * closed.
         */
        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer.duplicate();
        }
    }
}
