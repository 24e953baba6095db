// Stand-in for the UXCam SDK's session configuration (see com.uxcam.UXCam): the app key and the
// two options the app turns on, built through a Builder.
package com.uxcam.datamodel;

public final class UXConfig {
    public final String appKey;
    public final boolean automaticScreenNameTagging;
    public final boolean improvedScreenCapture;

    private UXConfig(Builder builder) {
        appKey = builder.appKey;
        automaticScreenNameTagging = builder.automaticScreenNameTagging;
        improvedScreenCapture = builder.improvedScreenCapture;
    }

    public static final class Builder {
        private final String appKey;
        private boolean automaticScreenNameTagging;
        private boolean improvedScreenCapture;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public Builder enableAutomaticScreenNameTagging(boolean enable) {
            automaticScreenNameTagging = enable;
            return this;
        }

        public Builder enableImprovedScreenCapture(boolean enable) {
            improvedScreenCapture = enable;
            return this;
        }

        public UXConfig build() {
            return new UXConfig(this);
        }
    }
}
