/*
 * Bridges a Flutter method channel named "gromore_plugin" to AdManager calls for splash,
 * interstitial, reward video, native and banner ads. Engine attach registers this object as the
 * channel handler and registers a platform view factory for "gromore_native_ad_view". Activity
 * lifecycle callbacks keep one nullable Activity reference current. onMethodCall reads arguments
 * from the call's map, fills defaults for missing keys and forwards them with that activity.
 */
package com.jq.gm

import android.app.Activity
import com.jq.gm.manager.AdManager
import com.jq.gm.manager.CallFlutterManager
import com.jq.gm.view.NativeAdViewFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class GromorePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {


    /**
     * Set on attach and reattach, and cleared on either detach, so it is null during a
     * configuration change.
     */
    private var activity: Activity? = null
    /**
     * Assigned only in onAttachedToEngine; onDetachedFromEngine reads it, so engine attach must
     * come first.
     */
    private lateinit var channel : MethodChannel


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Hands the same engine messenger to CallFlutterManager before the handler is registered,
        // so it is set before any call can arrive.
        CallFlutterManager.setBinaryMessenger(flutterPluginBinding.binaryMessenger)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "gromore_plugin")
        channel.setMethodCallHandler(this)
        // The factory receives a lambda rather than the activity itself, so it reads whichever
        // activity is attached when a view is created, possibly null.
        flutterPluginBinding
            .platformViewRegistry
            .registerViewFactory("gromore_native_ad_view", NativeAdViewFactory { activity })
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Arguments that are not a map become an empty map, so every lookup below falls back to ""
        // or 0.
        val map:Map<*,*> = (call.arguments as? Map<*,*>)?:HashMap<Any,Any>()
        // While no activity is attached, known methods do nothing and initSdk replies status false;
        // only initSdk replies through result, and the other branches send no reply even with an
        // activity.
        when(call.method){
            "initSdk"-> activity?.let {
                // This is the only branch that hands result onward, leaving the reply to
                // AdManager.initSdk.
                AdManager.initSdk(it, map["appId"]?.toString()?:"",result)
            } ?: result.success(hashMapOf("status" to false, "message" to "activity is null"))
            "showSplashAd" -> activity?.let { AdManager.showSplashAd(it) }
            "loadSplashAd" -> activity?.let {
                AdManager.loadSplashAd(it,
                    map["posId"]?.toString()?:"",
                    map["viewId"]?.toString()?:"",
                )
            }
            "loadInterstitialAd" -> activity?.let {
                AdManager.loadInterstitialAd(it,
                    map["posId"]?.toString()?:"",
                    map["viewId"]?.toString()?:"",
                )
            }
            "showInterstitialAd" -> activity?.let { AdManager.showInterstitialAd(it) }
            "loadRewardVideoAd" -> activity?.let {
                AdManager.loadRewardVideoAd(it,
                    map["posId"]?.toString()?:"",
                    map["viewId"]?.toString()?:"",
                    map["userId"]?.toString()?:"",
                    map["extraInfo"]?.toString()?:""
                )
            }
            "showRewardVideoAd" -> activity?.let { AdManager.showRewardVideoAd(it) }
            "loadNativeAd" -> activity?.let {
                AdManager.loadNativeAd(
                    it,map["posId"]?.toString()?:"",
                    map["viewId"]?.toString()?:"",
                    map["width"]?.toString()?.toDouble()?.toInt()?:0,
                    map["height"]?.toString()?.toDouble()?.toInt()?:0 )
            }
            "showNativeAd" -> activity?.let {
                AdManager.showNativeAd(
                    it,
                    map["viewId"]?.toString()?:"",
                    map["x"]?.toString()?.toDouble()?.toInt()?:0,
                    map["y"]?.toString()?.toDouble()?.toInt()?:0
                )
            }
            "closeNativeAd" -> activity?.let { AdManager.closeNativeAd(it, map["viewId"]?.toString()?:"") }
            "loadBannerAd" -> activity?.let {
                AdManager.loadBannerAd(
                    it,
                    map["posId"]?.toString()?:"",
                    map["viewId"]?.toString()?:"",
                    map["width"]?.toString()?.toDouble()?.toInt()?:0,
                    map["height"]?.toString()?.toDouble()?.toInt()?:0
                )
            }
            "showBannerAd" -> activity?.let {
                AdManager.showBannerAd(
                    it,
                    map["viewId"]?.toString()?:"",
                    map["x"]?.toString()?.toDouble()?.toInt()?:0,
                    map["y"]?.toString()?.toDouble()?.toInt()?:0
                )
            }
            "closeBannerAd" -> activity?.let { AdManager.closeBannerAd(it, map["viewId"]?.toString()?:"") }
            "requestPermission" -> activity?.let(AdManager::requestPermission)

            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the channel handler is cleared here; the activity field keeps whatever value it
        // last had.
        channel.setMethodCallHandler(null)
    }
}
