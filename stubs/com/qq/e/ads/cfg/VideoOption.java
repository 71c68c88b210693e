// Stand-in for the ad SDK, not the real SDK: video playback options; every setting is accepted
// and ignored.
package com.qq.e.ads.cfg;

public final class VideoOption {
    private VideoOption() {
    }

    public static final class Builder {
        public Builder setAutoPlayMuted(boolean autoPlayMuted) {
            return this;
        }

        public Builder setAutoPlayPolicy(int autoPlayPolicy) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
