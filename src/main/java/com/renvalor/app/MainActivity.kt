/*
 * Hosts the Flutter UI and answers lifecycle, permission and diagnostic calls on the app_lifecycle
 * channel. configureFlutterEngine registers the plugins and assigns the channel and callback map
 * that the later steps read. onResume and onPause push lifecycle events through that channel, and
 * a Dart permission request parks its Result in the map until onRequestPermissionsResult answers
 * it. One SharedPreferences file holds a first-launch flag, which gates a one-time batch request
 * for dangerous permissions, and one flag per permission name recording whether it was ever asked
 * for.
 */
package com.renvalor.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.evvotec.app.ApiSecurityPlugin
import com.jq.gm.GromorePlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.PrintStream

class MainActivity: FlutterActivity() {
    private val CHANNEL = "com.renvalor.app/app_lifecycle"
    /**
     * One request code serves both the launch-time batch and single-permission requests, so the
     * callback map holds at most one pending Result under this key.
     */
    private val PERMISSION_REQUEST_CODE = 100
    private val SP_NAME = "app_config"

    /**
     * 测试Java崩溃功能
     */
    private fun testCrashInJava() {
        throw RuntimeException("Test crash in Java")
    }

    /**
     * 测试ANR功能（主线程阻塞）
     */
    private fun testANR() {
        // The system reports an ANR after 5 s without input handling on the main thread.
        Thread.sleep(6000)
    }

    /**
     * 检查网络连接状态
     */
    private fun checkNetworkConnection(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives false; otherwise only the INTERNET
        // capability is checked, not whether the connection has been validated.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 配置 Flutter 引擎
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(DeviceInfoPlugin())
        flutterEngine.plugins.add(UMengAnalyticsPlugin())
        flutterEngine.plugins.add(ApiSecurityPlugin())
        flutterEngine.plugins.add(GromorePlugin())
        permissionResultCallbacks = HashMap()
        methodChannel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        // testCrashInJava never replies because its exception escapes the handler, and testANR
        // blocks the main thread for six seconds before replying with null.
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "requestSpecificPermission" ->
                    requestSpecificPermission(call.argument<String>("permissionName") ?: "", result)
                "checkNetworkConnection" -> result.success(checkNetworkConnection())
                "testCrashInJava" -> testCrashInJava()
                "testANR" -> {
                    testANR()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Activity 创建回调
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        // A release build discards everything written to System.out and System.err.
        if (!BuildConfig.DEBUG) {
            // One PrintStream over the discarding stream serves as both stdout and stderr, and it
            // is installed before super.onCreate so that writes made during and after that call
            // are dropped too.
            val emptyStream = PrintStream(EmptyOutputStream())
            System.setOut(emptyStream)
            System.setErr(emptyStream)
        }
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        // Only the first launch asks for the dangerous permissions.
        if (getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean("isFirstLaunch", true)) {
            requestDangerousPermissions()
            // The flag is cleared as soon as the request is issued, not when the user answers, so
            // a later launch never repeats the batch even if the dialog went unanswered.
            writeSP()
        }
    }

    /**
     * 权限请求结果回调
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSION_REQUEST_CODE) return
        // An empty grantResults, which Android delivers when the request is interrupted, counts as
        // not granted.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // remove takes the pending Dart Result out of the map so that it is answered only once;
        // when no Result is parked, as after the launch-time batch, nothing is sent.
        permissionResultCallbacks.remove(requestCode)?.success(allGranted)
        // A denied permission that shows no rationale was denied for good: only the settings can
        // grant it now.
        val deniedForGood = permissions.filterIndexed { i, permission ->
            grantResults[i] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permission)
        }
        if (deniedForGood.isNotEmpty()) {
            showSettingsDialog(deniedForGood)
        }
    }

    /**
     * Activity 恢复回调
     */
    public override fun onResume() {
        super.onResume()
        // Dart receives onResume and onPause as calls with null arguments, and no reply is
        // awaited.
        methodChannel.invokeMethod("onResume", null)
    }

    /**
     * Activity 暂停回调
     */
    public override fun onPause() {
        super.onPause()
        methodChannel.invokeMethod("onPause", null)
    }

    /**
     * 写入 SharedPreferences
     */
    fun writeSP() {
        getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean("isFirstLaunch", false).apply()
    }

    /**
     * Both lateinit fields are read before assignment only at the cost of
     * UninitializedPropertyAccessException, so configureFlutterEngine must assign them first.
     */
    private lateinit var methodChannel: MethodChannel

    /**
     * 存储权限结果回调
     */
    private lateinit var permissionResultCallbacks: HashMap<Int, MethodChannel.Result>

    /**
     * 请求危险权限
     */
    private fun requestDangerousPermissions() {
        // requestedPermissions lists the permissions declared in the manifest and may be null,
        // hence orEmpty.
        val requested = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        val notGranted = requested.orEmpty().filter {
            // Only permissions whose protection level is dangerous are kept, since those are the
            // ones granted at runtime; e.g. CAMERA would be kept while INTERNET would not.
            packageManager.getPermissionInfo(it, 0).protection == PermissionInfo.PROTECTION_DANGEROUS &&
                checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (notGranted.isNotEmpty()) {
            requestPermissions(notGranted.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    /**
     * 请求指定权限
     */
    private fun requestSpecificPermission(permissionName: String, result: MethodChannel.Result) {
        // A permission that is already granted answers true at once and leaves its per-permission
        // flag untouched.
        if (checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED) {
            result.success(true)
            return
        }
        // Asked before and no rationale to show: the user denied it for good.
        if (!isFirstTimePermissionRequest(permissionName) && !shouldShowRequestPermissionRationale(permissionName)) {
            showSettingsDialog(listOf(permissionName))
            result.success(false)
            return
        }
        // The rationale check is also false before the first request, so the permission is marked
        // as asked here; that lets the next call tell a permanent denial apart from a first
        // request.
        setFirstTimePermissionRequest(permissionName, false)
        // The Result is answered later in onRequestPermissionsResult, with true only if every
        // requested permission was granted.
        permissionResultCallbacks[PERMISSION_REQUEST_CODE] = result
        requestPermissions(arrayOf(permissionName), PERMISSION_REQUEST_CODE)
    }

    /**
     * 检查指定权限是否是首次请求
     */
    private fun isFirstTimePermissionRequest(permissionName: String): Boolean {
        // The key is the permission name itself, stored in the app_config file; an absent key
        // means the permission was never requested.
        return getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean(permissionName, true)
    }

    /**
     * 设置指定权限是否已请求过
     */
    private fun setFirstTimePermissionRequest(permissionName: String, isFirstTime: Boolean) {
        getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putBoolean(permissionName, isFirstTime).apply()
    }

    /**
     * 显示权限设置对话框,引导用户手动开启权限
     */
    private fun showSettingsDialog(deniedPermissions: List<String>) {
        // Lists each denied permission name on its own line, and the positive button opens this
        // app's details page in the system settings through a package: URI.
        AlertDialog.Builder(this)
            .setTitle("权限申请")
            .setMessage("以下权限已被拒绝，请在设置中手动开启：\n${deniedPermissions.joinToString("\n")}")
            .setPositiveButton("去设置") { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                )
            }
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * 设置透明状态栏
     */
    private fun setTransparentStatusBar() {
        window.statusBarColor = Color.TRANSPARENT
        // LAYOUT_FULLSCREEN lets the Flutter content draw under the now transparent status bar,
        // and LAYOUT_STABLE keeps the reported insets constant when system bars change.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * 处理窗口焦点变化
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system may reset the status bar while the window is in the background.
        if (hasFocus) {
            setTransparentStatusBar()
        }
    }
}
