// Stand-in for ML Kit's com.google.mlkit.common.model.LocalModel: names a bundled model file (not loaded here).
package com.google.mlkit.common.model;

public class LocalModel {
    private final String assetFilePath;

    private LocalModel(String assetFilePath) {
        this.assetFilePath = assetFilePath;
    }

    public String getAssetFilePath() {
        return assetFilePath;
    }

    public static class Builder {
        private String assetFilePath;

        public Builder setAssetFilePath(String path) {
            assetFilePath = path;
            return this;
        }

        public LocalModel build() {
            return new LocalModel(assetFilePath);
        }
    }
}
