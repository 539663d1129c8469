// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetection: makes an object detector.
package com.google.mlkit.vision.objects;

import com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions;

public class ObjectDetection {
    private ObjectDetection() {
    }

    public static ObjectDetector getClient(CustomObjectDetectorOptions options) {
        return new ObjectDetector();
    }
}
