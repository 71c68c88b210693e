// Stand-in for UMeng analytics, not the real SDK: it only logs what it is told; no network.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static final String TAG = "UMConfigure";

    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.i(TAG, "preInit appKey=" + appKey + " channel=" + channel);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    /** Only the app key and channel are logged (not the device type or push secret). */
    public static void init(Context context, String appKey, String channel, int deviceType,
            String pushSecret) {
        Log.i(TAG, "init appKey=" + appKey + " channel=" + channel);
    }

    public static void setProcessEvent(boolean enabled) {
        Log.i(TAG, "setProcessEvent " + enabled);
    }

    public static void setEncryptEnabled(boolean enabled) {
        Log.i(TAG, "setEncryptEnabled " + enabled);
    }
}
