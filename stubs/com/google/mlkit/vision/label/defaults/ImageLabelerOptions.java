// Stand-in for ML Kit image labeling (com.google.mlkit:image-labeling), which no served registry
// has: the labeler's options, of which the app sets only the confidence threshold.
package com.google.mlkit.vision.label.defaults;

public class ImageLabelerOptions {
    private final float confidenceThreshold;

    private ImageLabelerOptions(float confidenceThreshold) {
        this.confidenceThreshold = confidenceThreshold;
    }

    public float getConfidenceThreshold() {
        return confidenceThreshold;
    }

    public static class Builder {
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float confidenceThreshold) {
            this.confidenceThreshold = confidenceThreshold;
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions(confidenceThreshold);
        }
    }
}
