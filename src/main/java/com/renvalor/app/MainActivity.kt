package com.renvalor.app

import android.content.DialogInterface
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import npdcc0.DtcLoader
import npdcc0.hidden.Hidden0

class MainActivity: FlutterActivity() {
    private val CHANNEL = "com.renvalor.app/app_lifecycle"
    private val PERMISSION_REQUEST_CODE = 100

    /**
     * 测试Java崩溃功能
     */
    private external fun testCrashInJava(): Unit

    /**
     * 测试ANR功能（主线程阻塞）
     */
    private external fun testANR(): Unit

    /**
     * 检查网络连接状态
     */
    private external fun checkNetworkConnection(): Boolean

    /**
     * 配置 Flutter 引擎
     */
    override external fun configureFlutterEngine(flutterEngine: FlutterEngine): Unit

    /**
     * Activity 创建回调
     */
    public override external fun onCreate(savedInstanceState: Bundle?): Unit

    /**
     * 权限请求结果回调
     */
    override external fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Unit

    /**
     * Activity 恢复回调
     */
    public override external fun onResume(): Unit

    /**
     * Activity 暂停回调
     */
    public override external fun onPause(): Unit

    /**
     * 写入 SharedPreferences
     */
    external fun writeSP(): Unit

    /**
     * Both lateinit fields are read before assignment only at the cost of
     * UninitializedPropertyAccessException, so native setup must assign them first.
     */
    private lateinit var methodChannel: MethodChannel

    /**
     * 存储权限结果回调
     */
    private lateinit var permissionResultCallbacks: HashMap<Int, MethodChannel.Result>

    /**
     * 请求危险权限
     */
    private external fun requestDangerousPermissions(): Unit

    /**
     * 请求指定权限
     */
    private external fun requestSpecificPermission(permissionName: String, result: MethodChannel.Result): Unit

    /**
     * 检查指定权限是否是首次请求
     */
    private external fun isFirstTimePermissionRequest(permissionName: String): Boolean

    /**
     * 设置指定权限是否已请求过
     */
    private external fun setFirstTimePermissionRequest(permissionName: String, isFirstTime: Boolean): Unit

    /**
     * 显示权限设置对话框,引导用户手动开启权限
     */
    private external fun showSettingsDialog(deniedPermissions: List<String>): Unit

    /**
     * 设置透明状态栏
     */
    private external fun setTransparentStatusBar(): Unit

    /**
     * 处理窗口焦点变化
     */
    override external fun onWindowFocusChanged(hasFocus: Boolean): Unit

    companion object {
        init {
            // Native methods for this class must be registered here, before any external member
            // below is called; the static initializer runs on first use of the class.
            DtcLoader.registerNativesForClass(0, MainActivity::class.java);
            // Runs after registration, so it may rely on the natives just bound.
            Hidden0.special_clinit_0_00(MainActivity::class.java)
        }

        // 以下静态方法由本地库实现，按名称注册
        @JvmStatic
        external fun a(activity: MainActivity, dialog: DialogInterface, which: Int): Unit

        @JvmStatic
        external fun b(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit

        @JvmStatic
        external fun c(activity: MainActivity, dialog: DialogInterface, which: Int): Unit

        @JvmStatic
        external fun d(activity: MainActivity, dialog: DialogInterface, which: Int): Unit

        @JvmStatic
        external fun e(activity: MainActivity): Unit

        @JvmStatic
        external fun f(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit

        /**
         * The dollar-containing names must stay verbatim, since native registration looks them up
         * by exact name.
         */
        @JvmStatic
        private external fun `configureFlutterEngine$lambda$0`(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit

        @JvmStatic
        private external fun `configureFlutterEngine$lambda$1`(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit

        @JvmStatic
        private external fun `onRequestPermissionsResult$lambda$6`(activity: MainActivity, dialog: DialogInterface, which: Int): Unit

        @JvmStatic
        private external fun `onResume$lambda$7`(activity: MainActivity): Unit

        @JvmStatic
        private external fun `showSettingsDialog$lambda$4`(activity: MainActivity, dialog: DialogInterface, which: Int): Unit

        @JvmStatic
        private external fun `showSettingsDialog$lambda$5`(activity: MainActivity, dialog: DialogInterface, which: Int): Unit
    }
}
