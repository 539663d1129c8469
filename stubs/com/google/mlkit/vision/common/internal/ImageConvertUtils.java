// Stand-in for ML Kit's com.google.mlkit.vision.common.internal.ImageConvertUtils: the upright bitmap of an InputImage.
package com.google.mlkit.vision.common.internal;

import android.graphics.Bitmap;
import com.google.mlkit.vision.common.InputImage;

public class ImageConvertUtils {
    private static final ImageConvertUtils INSTANCE = new ImageConvertUtils();

    public static ImageConvertUtils getInstance() {
        return INSTANCE;
    }

    public Bitmap getUpRightBitmap(InputImage image) {
        return Bitmap.createBitmap(image.getUprightPixels(), image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    }

    public Bitmap convertToUpRightBitmap(InputImage image) {
        return getUpRightBitmap(image);
    }
}
