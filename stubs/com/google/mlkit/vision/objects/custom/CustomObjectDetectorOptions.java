// Stand-in for ML Kit's com.google.mlkit.vision.objects.custom.CustomObjectDetectorOptions: options of an object detector.
package com.google.mlkit.vision.objects.custom;

import com.google.mlkit.common.model.LocalModel;

public class CustomObjectDetectorOptions {
    public static final int SINGLE_IMAGE_MODE = 2;

    private CustomObjectDetectorOptions() {
    }

    public static class Builder {
        /**
         * The model and every setting are ignored, while ML Kit keeps them for its detector.
         */
        public Builder(LocalModel model) {
        }

        public Builder setDetectorMode(int mode) {
            return this;
        }

        public Builder enableMultipleObjects() {
            return this;
        }

        public Builder enableClassification() {
            return this;
        }

        public Builder setMaxPerObjectLabelCount(int count) {
            return this;
        }

        public CustomObjectDetectorOptions build() {
            return new CustomObjectDetectorOptions();
        }
    }
}
