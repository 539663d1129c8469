// Stand-in for ML Kit's com.google.mlkit.vision.label.defaults.ImageLabelerOptions: the default labeler's options.
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions {
    public static final ImageLabelerOptions DEFAULT_OPTIONS = new ImageLabelerOptions();

    private ImageLabelerOptions() {
    }
}
