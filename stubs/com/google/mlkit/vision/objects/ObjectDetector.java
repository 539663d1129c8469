// Stand-in for ML Kit's com.google.mlkit.vision.objects.ObjectDetector: the custom model can't run
// here (Android native code only), so it finds no objects.
package com.google.mlkit.vision.objects;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class ObjectDetector implements Closeable {
    ObjectDetector() {
    }

    public Task<List<DetectedObject>> process(InputImage image) {
        return Tasks.forResult(Collections.emptyList());
    }

    @Override
    public void close() {
    }
}
