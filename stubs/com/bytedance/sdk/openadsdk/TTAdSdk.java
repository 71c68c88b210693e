// Stand-in for the ad SDK, not the real SDK: no network; start() succeeds when an app id is set.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    /** Error code given to Callback.fail when no usable app id was passed to init. */
    static final int ERROR_BLANK_APP_ID = 4000;

    private static TTAdConfig config;
    private static boolean ready;
    private static final TTAdManager AD_MANAGER = new TTAdManager();

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static boolean isSdkReady() {
        return ready;
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /** Calls back synchronously on the calling thread. */
    public static void start(Callback callback) {
        TTAdConfig current = config;
        String appId = current == null ? null : current.getAppId();
        if (appId == null || appId.isBlank()) {
            callback.fail(ERROR_BLANK_APP_ID, "appId is blank");
            return;
        }
        ready = true;
        callback.success();
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
