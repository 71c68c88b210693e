/*
 * Exposes the ApiSecurityNative wrappers to Dart over the com.evvotec.app/api_security method
 * channel. onAttachedToEngine creates the channel and stores the application context, which
 * onMethodCall passes to each wrapper, so the lateinit fields must be set before any call is
 * handled. Each method name maps to one wrapper, and its value goes back through result.success;
 * an Exception becomes result.error with a per-method code.
 */
package com.evvotec.app

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * API安全插件
 * 
 * 功能描述：
 * 该插件负责处理与API安全相关的功能，包括设备ID获取、配置URL获取、应用签名哈希获取等
 * 
 * 调用来源：
 * 该插件由Flutter层通过MethodChannel调用，作为安全模块的原生端实现
 * 
 * 作用：
 * 1. 提供设备标识符
 * 2. 获取配置URL
 * 3. 提供应用签名哈希
 */
class ApiSecurityPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  /**
   * Holds the application context rather than an Activity, so it stays usable for as long as the
   * plugin is attached.
   */
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.evvotec.app/api_security")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
    LogUtils.d("ApiSecurityPlugin", "API安全插件已初始化")
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getConfigUrl" -> {
        try {
          val configUrl = ApiSecurityNative.getConfigUrl(context)
          LogUtils.d("ApiSecurityPlugin", "获取配置URL: $configUrl")
          result.success(configUrl)
        } catch (e: Exception) {
          LogUtils.e("ApiSecurityPlugin", "获取配置URL失败: ${e.message}")
          result.error("CONFIG_URL_ERROR", "获取配置URL失败: ${e.message}", null)
        }
      }
      
      "getConfigUrls" -> {
        try {
          val configUrls = ApiSecurityNative.getConfigUrls(context)
          LogUtils.d("ApiSecurityPlugin", "获取配置URL列表: ${configUrls.size} 个URL")
          // The Kotlin List is encoded by the standard method codec and arrives in Dart as a list
          // of strings.
          result.success(configUrls)
        } catch (e: Exception) {
          LogUtils.e("ApiSecurityPlugin", "获取配置URL列表失败: ${e.message}")
          result.error("CONFIG_URLS_ERROR", "获取配置URL列表失败: ${e.message}", null)
        }
      }
      
      "getDeviceId" -> {
        // getDeviceId catches native failures itself, so this handler sees only exceptions raised
        // outside that catch, such as from its Android ID fallback.
        try {
          val deviceId = ApiSecurityNative.getDeviceId(context)
          LogUtils.d("ApiSecurityPlugin", "获取设备ID: $deviceId")
          result.success(deviceId)
        } catch (e: Exception) {
          LogUtils.e("ApiSecurityPlugin", "获取设备ID失败: ${e.message}")
          result.error("DEVICE_ID_ERROR", "获取设备ID失败: ${e.message}", null)
        }
      }
      
      "getSignatureHash" -> {
        try {
          val signatureHash = ApiSecurityNative.getSignatureHash(context)
          LogUtils.d("ApiSecurityPlugin", "获取应用签名哈希: $signatureHash")
          result.success(signatureHash)
        } catch (e: Exception) {
          LogUtils.e("ApiSecurityPlugin", "获取应用签名哈希失败: ${e.message}")
          result.error("SIGNATURE_HASH_ERROR", "获取应用签名哈希失败: ${e.message}", null)
        }
      }
      
      "isDeviceSecure" -> {
        // 这里总是返回true
        result.success(true)
      }
      
      else -> {
        // Unknown method names get the standard not-implemented reply, which Dart surfaces as a
        // MissingPluginException.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared; the channel and context fields keep their values.
    channel.setMethodCallHandler(null)
  }
}
