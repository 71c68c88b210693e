/*
 * Receives page and event tracking calls from Dart on the umeng_analytics channel and forwards
 * them to MobclickAgent. The engine attaches the channel, while the ActivityAware callbacks keep
 * the current Activity in a field that event tracking passes as context. Between detaching and
 * reattaching, that field is null and the event calls receive null. A successful call replies
 * true, and a failing one replies with an error code specific to that method, carrying the
 * exception message.
 */
package com.renvalor.app

import android.app.Activity

import com.umeng.analytics.MobclickAgent

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * UMeng Analytics MethodChannel 处理器
 * 
 * 该插件为Flutter提供了访问UMeng原生SDK的方法通道接口，支持以下功能：
 * 1. 页面跟踪 (pageStart/pageEnd) - 用于跟踪用户访问的页面
 * 2. 事件跟踪 (trackEvent) - 用于跟踪用户在应用中的操作事件
 * 
 * 功能特点：
 * - 提供错误处理机制，防止因统计问题影响应用运行
 * - 支持在Activity生命周期中的不同状态下正确传递活动上下文
 */
class UMengAnalyticsPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// Flutter方法通道，用于与Dart层通信
  private lateinit var channel: MethodChannel
  
  /// 当前Activity实例，用于事件跟踪时传递上下文
  private var activity: Activity? = null

  // FlutterPlugin 生命周期方法
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // 初始化方法通道
    channel = MethodChannel(binding.binaryMessenger, "com.renvalor.app/umeng_analytics")
    channel.setMethodCallHandler(this)
  }

  /**
   * Only the handler is removed here; the activity field is cleared by the ActivityAware
   * callbacks.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // 清除方法调用处理器
    channel.setMethodCallHandler(null)
  }

  // ActivityAware 生命周期方法
  // 这些方法确保插件能够正确处理Activity的生命周期变化

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // 当插件绑定到Activity时调用，保存Activity引用
    activity = binding.activity
  }

  /**
   * Clearing the reference keeps the destroyed Activity from being held across the configuration
   * change; events tracked before reattachment pass a null context.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    // 当Activity因配置变化而分离时调用（如屏幕旋转）
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // 当Activity因配置变化而重新附加时调用
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    // 当Activity完全分离时调用
    activity = null
  }

  /**
   * 处理来自Dart层的方法调用
   * 
   * 支持的调用方法：
   * - pageStart: 开始跟踪页面
   * - pageEnd: 结束跟踪页面
   * - trackEvent: 跟踪自定义事件
   * 
   * @param call 包含方法名称和参数的MethodCall对象
   * @param result 用于返回调用结果的Result对象
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    // Each branch replies exactly once, through success, error or notImplemented, so the awaiting
    // Dart future completes in every case; an exception with no message reaches Dart as an error
    // with a null message.
    when (call.method) {
      "pageStart" -> {
        // 页面开始跟踪
        try {
          // 从参数中获取页面名称，如果为空则使用空字符串
          val pageName = call.argument<String>("pageName") ?: ""
          // 调用UMeng SDK开始页面跟踪
          MobclickAgent.onPageStart(pageName)
          // 返回成功结果给Dart层
          result.success(true)
        } catch (e: Exception) {
          // 捕获异常并返回错误，防止崩溃
          result.error("PAGE_START_ERROR", e.message, null)
        }
      }
      
      "pageEnd" -> {
        // 页面结束跟踪
        try {
          // 从参数中获取页面名称，如果为空则使用空字符串
          val pageName = call.argument<String>("pageName") ?: ""
          // 调用UMeng SDK结束页面跟踪
          MobclickAgent.onPageEnd(pageName)
          // 返回成功结果给Dart层
          result.success(true)
        } catch (e: Exception) {
          // 捕获异常并返回错误，防止崩溃
          result.error("PAGE_END_ERROR", e.message, null)
        }
      }
      
      "trackEvent" -> {
        // 事件跟踪
        try {
          // 从参数中获取事件ID，如果为空则使用空字符串
          val eventId = call.argument<String>("eventId") ?: ""
          // 从参数中获取事件属性（可选）
          val properties = call.argument<Map<String, Any>>("properties")
          
          // A properties map that is present but empty still takes the onEventObject path; only an
          // absent or null properties argument uses onEvent.
          if (properties != null) {
            // 带属性的事件跟踪
            MobclickAgent.onEventObject(activity, eventId, properties)
          } else {
            // 不带属性的简单事件跟踪
            MobclickAgent.onEvent(activity, eventId)
          }
          // 返回成功结果给Dart层
          result.success(true)
        } catch (e: Exception) {
          // 捕获异常并返回错误，防止崩溃
          result.error("TRACK_EVENT_ERROR", e.message, null)
        }
      }
      
      else -> {
        // 未实现的方法调用，返回 notImplemented 给Flutter
        result.notImplemented()
      }
    }
  }
}
