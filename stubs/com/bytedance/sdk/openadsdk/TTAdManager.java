// Stand-in for the ad SDK, not the real SDK: hands out TTAdNative loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {
    }

    /** The context (usually an Activity) is used to build the placeholder ad views. */
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
