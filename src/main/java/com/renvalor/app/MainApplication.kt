/*
 * Loads the native-crypto library and runs its native signature check as soon as a base context
 * exists. onCreate then gives each non-main process its own WebView data directory and sets up the
 * UMeng analytics SDK. The UMeng key and channel come from manifest meta-data, with fixed
 * fallbacks, and any exception during SDK setup is swallowed so startup continues.
 */
package com.renvalor.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.webkit.WebView

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.flutter.app.FlutterApplication

class MainApplication : FlutterApplication() {

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // The library must be loaded before nativeVerifyAppSignature runs, or the external call
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("native-crypto")
        nativeVerifyAppSignature(this)
    }

    override fun onCreate() {
        super.onCreate()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getCurrentProcessName()
            // From Android P on, processes of one app may not share a WebView data directory, so
            // every process whose name differs from the package name gets a suffix, falling back
            // to "unknown" when the name is null.
            if (packageName != processName) {
                WebView.setDataDirectorySuffix(processName ?: "unknown")
            }
        }

        try {
            val (appKey, channel) = getUmengConfig()
            UMConfigure.preInit(this, appKey, channel)
            UMConfigure.setLogEnabled(false)
            UMConfigure.init(this, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            MobclickAgent.setCatchUncaughtExceptions(true)
            UMConfigure.setProcessEvent(true)
            UMConfigure.setEncryptEnabled(true)
        } catch (e: Exception) {
            // 忽略初始化错误，避免影响应用启动
        }
    }

    private external fun nativeVerifyAppSignature(context: Context)

    private fun getUmengConfig(): Pair<String, String> {
        return try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData
            val appKey = bundle?.getString("UMENG_APPKEY") ?: ""
            val channel = bundle?.getString("UMENG_CHANNEL") ?: ""
            // Missing or blank meta-data values fall back to fixed defaults, e.g. an absent
            // UMENG_CHANNEL yields "GooglePlay"; a failed lookup returns both defaults.
            val finalAppKey = if (appKey.isBlank()) "YOUR_UMENG_APPKEY" else appKey
            val finalChannel = if (channel.isBlank()) "GooglePlay" else channel
            Pair(finalAppKey, finalChannel)
        } catch (e: Exception) {
            Pair("YOUR_UMENG_APPKEY", "GooglePlay")
        }
    }

    private fun getCurrentProcessName(): String? {
        // Below P, the running processes are scanned for one whose pid matches this process; no
        // match, a null list or any exception gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        } else {
            try {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val processes = activityManager.runningAppProcesses
                if (processes != null) {
                    val currentPid = Process.myPid()
                    for (processInfo in processes) {
                        if (processInfo.pid == currentPid) {
                            return processInfo.processName
                        }
                    }
                }
                return null
            } catch (e: Exception) {
                return null
            }
        }
    }
}
