// Stand-in for the ad SDK, not the real SDK: constants used by the callers.
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {
    public static final int VERTICAL = 1;

    private TTAdConstant() {
    }
}
