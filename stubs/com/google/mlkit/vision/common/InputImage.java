// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit's detectors run only with
// Android native code): the picture to analyse, kept upright as ARGB pixels. A media image is read
// from its YUV_420_888 planes within its crop rect and turned by the given rotation.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

public class InputImage {
    private final int[] pixels;
    private final int width;
    private final int height;
    private final Bitmap bitmap;

    private InputImage(int[] pixels, int width, int height, int rotationDegrees, Bitmap bitmap) {
        // Any angle is accepted here: it is brought into 0..359 and rounded down to quarter turns,
        // so -90 gives 3 turns and 45 gives none. ML Kit throws for anything but 0, 90, 180 or
        // 270.
        int turns = ((rotationDegrees % 360) + 360) % 360 / 90;
        for (int t = 0; t < turns; t++) {
            int[] turned = new int[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    turned[x * height + (height - 1 - y)] = pixels[y * width + x];
                }
            }
            pixels = turned;
            int w = width;
            width = height;
            height = w;
        }
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.bitmap = bitmap;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Rect crop = image.getCropRect();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yb = planes[0].getBuffer(), ub = planes[1].getBuffer(), vb = planes[2].getBuffer();
        int w = crop.width(), h = crop.height();
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int x = crop.left + col, y = crop.top + row;
                int lum = yb.get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 0xff;
                int c = (y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride();
                int u = (ub.get(c) & 0xff) - 128;
                int v = (vb.get((y / 2) * planes[2].getRowStride() + (x / 2) * planes[2].getPixelStride()) & 0xff) - 128;
                int r = clamp(lum + 1.402 * v), g = clamp(lum - 0.344136 * u - 0.714136 * v), b = clamp(lum + 1.772 * u);
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return new InputImage(argb, w, h, rotationDegrees, null);
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri)) {
            BufferedImage picture = ImageIO.read(in);
            if (picture == null) {
                // This fallback decodes uri.getPath() as a file, even when the URI is a content
                // URI.
                Bitmap decoded = BitmapFactory.decodeFile(uri.getPath());
                if (decoded == null) throw new IOException("Cannot decode " + uri);
                int[] argb = new int[decoded.getWidth() * decoded.getHeight()];
                decoded.getPixels(argb, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
                return new InputImage(argb, decoded.getWidth(), decoded.getHeight(), 0, decoded);
            }
            int w = picture.getWidth(), h = picture.getHeight();
            int[] argb = picture.getRGB(0, 0, w, h, null, 0, w);
            return new InputImage(argb, w, h, 0, Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888));
        }
    }

    private static int clamp(double d) {
        return (int) Math.max(0, Math.min(255, Math.round(d)));
    }

    /** The bitmap the image was made from, or null for a media image. */
    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Upright ARGB pixels, row by row (stand-in: what the detectors here read). */
    public int[] getUprightPixels() {
        return pixels;
    }
}
