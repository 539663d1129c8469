// Stand-in for ML Kit's com.google.mlkit.common.model.LocalModel: names a bundled model file (neither
// kept nor loaded here: the object detector stand-in runs no model).
package com.google.mlkit.common.model;

public class LocalModel {
    private LocalModel() {
    }

    public static class Builder {
        public Builder setAssetFilePath(String path) {
            return this;
        }

        public LocalModel build() {
            return new LocalModel();
        }
    }
}
