/*
 * Connects a Flutter method channel to the imported TTAdSdk mediation SDK. It initializes the SDK
 * and loads splash, reward video, full-screen interstitial, native express and banner ads. Every
 * lifecycle event goes back to Flutter through CallFlutterManager.onAdCallBack as a map carrying
 * "type", "viewId", "action" and sometimes "message". Loading and showing are separate calls: a
 * successful load stores the ad in one of the SoftReference fields of this singleton, and the
 * matching show method reads it back. A show therefore does nothing until its load has succeeded,
 * and nothing once the reference has been cleared by a close or by the garbage collector. Each
 * load builds one mutable map that all of its callbacks reuse, so keys added by earlier events
 * stay in later ones.
 */
package com.jq.gm.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo
import com.jq.gm.util.StringUtil
import com.qq.e.ads.cfg.VideoOption
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.SoftReference

object AdManager {
    /**
     * Set only in onSplashRenderSuccess and cleared on load failure, render failure or close.
     * Because it is a SoftReference, the garbage collector may also clear it under memory
     * pressure, and showSplashAd then does nothing.
     */
    private var splashAd: SoftReference<CSJSplashAd>? = null
    /**
     * Holds the black wrapper FrameLayout built by showSplashAd, not the SDK view itself, so
     * onSplashAdClose can detach the whole overlay in one removeView.
     */
    private var splashView: SoftReference<View>? = null
    /**
     * Set when the ad loads and again when it is cached, and nulled in onAdClose, so one ad can be
     * shown at most once through showRewardVideoAd.
     */
    var rewardVideoAd: SoftReference<TTRewardVideoAd>? = null
    /**
     * Set in onFullScreenVideoAdLoad and nulled in onAdClose. There is only one slot, so a newer
     * load replaces the previous interstitial.
     */
    var interstitialAd: SoftReference<TTFullScreenVideoAd>? = null
    /**
     * Holds the latest rendered banner only. Loading another viewId replaces it, and showBannerAd
     * for the older viewId then returns without showing anything.
     */
    var bannerAd: SoftReference<BannerLoader>? = null
    /**
     * Holds the latest rendered native ad from loadNativeAd only. loadNativeAdIntoView never
     * writes it.
     */
    var nativeAd: SoftReference<NativeLoader>? = null

    /**
     * Replies to Flutter exactly once, through a Handler on the main looper, because a
     * MethodChannel.Result must be answered on the platform thread and the SDK start callbacks
     * give no thread guarantee. Failure is sent as success with "status" false rather than through
     * result.error.
     */
    fun initSdk(context: Context, appId: String, result: MethodChannel.Result) {
        // The unchecked cast relies on every message sent to this handler carrying a HashMap in
        // obj, which both initSuccess and fail ensure. Returning false adds nothing, because a
        // Handler built with only a callback has no handleMessage override.
        val handler = Handler(Looper.getMainLooper()) { msg ->
            result.success(msg.obj as HashMap<String, Any>)
            false
        }
        val map = hashMapOf<String, Any>()
        // If the SDK is already running, init and start are skipped. The reply still goes through
        // the handler, so Flutter always receives it asynchronously.
        if (TTAdSdk.isSdkReady()) {
            initSuccess(map, handler)
        } else {
            // Mediation is switched on here, which the MediationAdSlot options set by the load
            // methods rely on.
            TTAdSdk.init(context, TTAdConfig.Builder().appId(appId).useMediation(true).build())
            TTAdSdk.start(object : TTAdSdk.Callback {
                override fun success() {
                    initSuccess(map, handler)
                }

                // Only the message reaches Flutter; the numeric code is dropped.
                override fun fail(code: Int, msg: String) {
                    map["status"] = false
                    map["message"] = msg
                    handler.obtainMessage().apply {
                        obj = map
                        what = 0
                    }.sendToTarget()
                }
            })
        }
    }

    /**
     * Shared by the already-ready path and the start-success path, so both reply with the same map
     * shape: status true and an empty message.
     */
    private fun initSuccess(
        map: HashMap<String, Any>,
        handler: Handler
    ) {
        map["status"] = true
        map["message"] = ""
        handler.obtainMessage().apply {
            obj = map
            // The handler callback never reads what, so 0 carries no meaning here.
            what = 0
        }.sendToTarget()
    }

    /**
     * 申请权限
     */
    fun requestPermission(activity: Activity) {
        //请求状态集合
        val requestList = arrayListOf<String>()
        // 所需要的全部权限的合集
        val permissionArr = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Only permissions that are not granted yet are collected. On repeat calls the system is
        // asked again only for what is still missing.
        for (permission in permissionArr) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestList.add(permission)
            }
        }
        // 如果存在未同意的权限
        if (requestList.isNotEmpty()) {
            // Request code 1000 identifies this request in the activity's permission result
            // callback. With all five already granted, no request is made.
            activity.requestPermissions(requestList.toTypedArray(), 1000)
        }
    }

    /**
     * Every splash event reuses this one map, so after onAdShow the ecpm, slotId and sdkName keys
     * also travel with the later onAdClick and onAdClose events.
     */
    fun loadSplashAd(activity: Activity, posId: String, viewId: String) {
        val map = hashMapOf<String, Any>(
            "type" to "splashAd",
            "viewId" to viewId
        )
        // Not-ready is reported as an onError event and no SDK call is made. All five load methods
        // share this guard.
        if (!TTAdSdk.isSdkReady()) {
            map["action"] = "onError"
            map["message"] = "sdk is not init"
            CallFlutterManager.onAdCallBack(map)
            return
        }

        // The full screen size in pixels is the accepted image size; on a screen 1080 by 2400
        // pixels the slot asks for 1080x2400.
        val dm = activity.resources.displayMetrics
        // The last argument, 5000, is the load timeout in milliseconds. The listener separates
        // loading from rendering, and only a rendered ad can be shown.
        TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(
            AdSlot.Builder().setCodeId(posId).setImageAcceptedSize(dm.widthPixels, dm.heightPixels)
                .build(), object : TTAdNative.CSJSplashAdListener {
                // Reports the load alone. splashAd is still unset here, so a showSplashAd call
                // made now does nothing; Flutter must wait for rendering.
                override fun onSplashLoadSuccess(csjSplashAd: CSJSplashAd) {
                    map["action"] = "onAdLoad"
                    CallFlutterManager.onAdCallBack(map)
                }

                // Clearing splashAd keeps an ad from an earlier load from being shown after this
                // load has failed.
                override fun onSplashLoadFail(error: CSJAdError) {
                    map["action"] = "onError"
                    map["message"] = error.msg
                    CallFlutterManager.onAdCallBack(map)
                    splashAd = null
                }

                // The show, click and close listener is attached before the ad is stored, so every
                // show performed through showSplashAd reports its events to Flutter.
                override fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd) {
                    csjSplashAd.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                        override fun onSplashAdShow(csjSplashAd: CSJSplashAd) {
                            // Price and source keys are added to the shared map before onAdShow is
                            // sent, so the first event that carries them is the show event.
                            initShowEcpm(csjSplashAd.mediationManager.showEcpm, map)
                            map["action"] = "onAdShow"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onSplashAdClick(csjSplashAd: CSJSplashAd) {
                            map["action"] = "onAdClick"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        // Removes the black overlay added by showSplashAd, which also takes the
                        // SDK splash view off screen. splashAd is cleared only inside this branch,
                        // when the wrapper is still reachable. onAdClose is sent in every case.
                        override fun onSplashAdClose(csjSplashAd: CSJSplashAd, closeType: Int) {
                            splashView?.get()?.let {
                                (it.parent as ViewGroup).removeView(it)
                                splashAd = null
                            }
                            map["action"] = "onAdClose"
                            CallFlutterManager.onAdCallBack(map)
                        }
                    })
                    // Storing the rendered ad is what enables showSplashAd.
                    splashAd = SoftReference(csjSplashAd)
                }

                // On render failure, an ad stored by an earlier render is also dropped.
                override fun onSplashRenderFail(csjSplashAd: CSJSplashAd, error: CSJAdError) {
                    map["action"] = "onError"
                    map["message"] = error.msg
                    CallFlutterManager.onAdCallBack(map)
                    splashAd = null
                }
            }, 5000
        )
    }

    /**
     * Does nothing unless a rendered splash ad is still held. The SDK's splash view is wrapped in
     * a full-screen black FrameLayout laid over the activity content, once: while the splash view
     * is shown, a further call does nothing.
     */
    fun showSplashAd(activity: Activity) {
        splashAd?.get()?.getSplashView()?.takeIf { it.parent == null }?.let {
            // android.R.id.content is the parent of the activity's own layout. A child added to it
            // last is drawn above that layout.
            val contentViewGroup = activity.findViewById<ViewGroup>(android.R.id.content)
            val frameLayout = FrameLayout(activity)
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.MATCH_PARENT
            )
            frameLayout.layoutParams = params
            // The black background fills any area of the screen that the SDK splash view does not
            // cover.
            frameLayout.setBackgroundColor(Color.BLACK)
            frameLayout.addView(
                it, ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.MATCH_PARENT
                )
            )
            // The wrapper is remembered before it is attached, so onSplashAdClose can find and
            // remove it.
            splashView = SoftReference(frameLayout)
            contentViewGroup.addView(frameLayout)
        }
    }

    /**
     * The same extraInfo string is passed unchanged under every mediation key of the slot. userId
     * is passed to setUserID on the slot as well.
     */
    fun loadRewardVideoAd(
        activity: Activity,
        posId: String,
        viewId: String,
        userId: String,
        extraInfo: String
    ) {
        // Shared by every reward event, so after onRewardArrived the "isReward" key stays in the
        // map and is also sent with a later onAdClose.
        val map = hashMapOf<String, Any>(
            "type" to "rewardVideoAd",
            "viewId" to viewId
        )
        if (!TTAdSdk.isSdkReady()) {
            map["action"] = "onError"
            map["message"] = "sdk is not init"
            CallFlutterManager.onAdCallBack(map)
            return
        }
        val slot = AdSlot.Builder()
            .setCodeId(posId)
            .setOrientation(TTAdConstant.VERTICAL) //必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
            .setUserID(userId) //用户id,必传参数
            .setMediationAdSlot(
                MediationAdSlot.Builder().setBidNotify(true)
                    .setExtraObject("pangle", extraInfo)//绑定穿山甲广告位ID
                    .setExtraObject(
                        "gdt",
                        extraInfo
                    )//绑定优量汇广告位ID
                    .setExtraObject(
                        "ks",
                        extraInfo
                    )//绑定快手广告位ID
                    .setExtraObject(
                        "tt_gdt_developer_view",
                        extraInfo
                    )
                    .setExtraObject(
                        "tt_gdt_developer_view_logo",
                        extraInfo
                    )
                    .setExtraObject(
                        "tt_gdt_developer_view_logo",
                        extraInfo
                    )
                    .setExtraObject(
                        "gromoreExtra",
                        extraInfo
                    )//gromore扩展参数
                    .build()
            )
            .build()
        TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
            slot,
            object : TTAdNative.RewardVideoAdListener {
                // The numeric code is dropped; only the message reaches Flutter.
                override fun onError(code: Int, message: String) {
                    map["action"] = "onError"
                    map["message"] = message
                    CallFlutterManager.onAdCallBack(map)
                }

                // The interaction listener is attached before the ad is stored and onAdLoad is
                // sent, so a show triggered by Flutter on onAdLoad already reports its events.
                override fun onRewardVideoAdLoad(ttRewardVideoAd: TTRewardVideoAd) {
                    ttRewardVideoAd.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                        override fun onAdShow() {
                            // Adds ecpm, slotId and sdkName to the shared map before onAdShow is
                            // sent.
                            initShowEcpm(ttRewardVideoAd.mediationManager.showEcpm, map)
                            map["action"] = "onAdShow"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onAdVideoBarClick() {
                            map["action"] = "onAdClick"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        // Nulling the field makes a second showRewardVideoAd after close do
                        // nothing.
                        override fun onAdClose() {
                            map["action"] = "onAdClose"
                            CallFlutterManager.onAdCallBack(map)
                            rewardVideoAd = null
                        }

                        override fun onVideoComplete() {
                            map["action"] = "onVideoComplete"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onVideoError() {
                            map["action"] = "onVideoError"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        // Left empty, so the reward result reaches Flutter only through
                        // onRewardArrived.
                        override fun onRewardVerify(
                            rewardVerify: Boolean,
                            rewardAmount: Int,
                            rewardName: String,
                            errorCode: Int,
                            errorMsg: String
                        ) {
                        }

                        override fun onRewardArrived(
                            isReward: Boolean,
                            rewardType: Int,
                            bundle: Bundle
                        ) {
                            // Only isReward is forwarded; rewardType and the bundle are dropped.
                            map["action"] = "onReward"
                            map["isReward"] = isReward
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onSkippedVideo() {
                            map["action"] = "onSkip"
                            CallFlutterManager.onAdCallBack(map)
                        }
                    })
                    rewardVideoAd = SoftReference(ttRewardVideoAd)
                    map["action"] = "onAdLoad"
                    CallFlutterManager.onAdCallBack(map)
                }

                // Caching stores the ad again under a new SoftReference. The field needs the
                // AdManager qualifier because the parameter has the same name as the field.
                override fun onRewardVideoCached(rewardVideoAd: TTRewardVideoAd) {
                    AdManager.rewardVideoAd = SoftReference(rewardVideoAd)
                }

                // The overload without arguments is ignored; storing the ad depends on the other
                // callbacks.
                override fun onRewardVideoCached() {
                }
            }
        )
    }

    /**
     * Silently does nothing, and sends no event to Flutter, when no ad is held.
     */
    fun showRewardVideoAd(activity: Activity) {
        rewardVideoAd?.get()?.showRewardVideoAd(activity)
    }

    /**
     * The slot asks for muted playback at volume 0.7 in vertical orientation. It passes no user id
     * and no extra objects, unlike the reward slot.
     */
    fun loadInterstitialAd(activity: Activity, posId: String, viewId: String) {
        val map = hashMapOf<String, Any>(
            "type" to "interstitialAd",
            "viewId" to viewId
        )
        if (!TTAdSdk.isSdkReady()) {
            map["action"] = "onError"
            map["message"] = "sdk is not init"
            CallFlutterManager.onAdCallBack(map)
            return
        }
        val slot = AdSlot.Builder()
            .setCodeId(posId)
            .setOrientation(TTAdConstant.VERTICAL) //必填参数，期望视频的播放方向：TTAdConstant.HORIZONTAL 或 TTAdConstant.VERTICAL
            .setMediationAdSlot(
                MediationAdSlot.Builder().setMuted(true).setVolume(0.7f).setBidNotify(true)
                    .build()
            )
            .build()
        TTAdSdk.getAdManager().createAdNative(activity).loadFullScreenVideoAd(
            slot, object : TTAdNative.FullScreenVideoAdListener {
                // Load failure sends only the message, as in the reward path.
                override fun onError(code: Int, message: String) {
                    map["action"] = "onError"
                    map["message"] = message
                    CallFlutterManager.onAdCallBack(map)
                }

                // Attaches the listener first, then stores the ad and sends onAdLoad, so
                // showInterstitialAd works as soon as Flutter sees onAdLoad, even before the cache
                // callbacks arrive.
                override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
                    ad.setFullScreenVideoAdInteractionListener(object :
                        TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                        override fun onAdShow() {
                            initShowEcpm(ad.mediationManager.showEcpm, map)
                            map["action"] = "onAdShow"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onAdVideoBarClick() {
                            map["action"] = "onAdClick"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        // Clearing the field here means each loaded interstitial can be shown
                        // through showInterstitialAd at most once.
                        override fun onAdClose() {
                            map["action"] = "onAdClose"
                            CallFlutterManager.onAdCallBack(map)
                            interstitialAd = null
                        }

                        // Completion and skip events are not forwarded to Flutter for
                        // interstitials.
                        override fun onVideoComplete() {
                        }

                        override fun onSkippedVideo() {
                        }
                    })
                    interstitialAd = SoftReference(ad)
                    map["action"] = "onAdLoad"
                    CallFlutterManager.onAdCallBack(map)
                }

                // Both cache callbacks are ignored, because the ad was already stored when it
                // loaded.
                override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd) {
                }

                override fun onFullScreenVideoCached() {
                }
            }
        )
    }

    /**
     * Silently does nothing when no interstitial is held.
     */
    fun showInterstitialAd(activity: Activity) {
        interstitialAd?.get()?.showFullScreenVideoAd(activity)
    }

    /**
     * Unlike loadNativeAd, this puts the rendered ad straight into the caller's container and
     * stores nothing in nativeAd. Each event gets a fresh map of type "nativeAdView", and click,
     * show and ecpm data are not reported.
     */
    fun loadNativeAdIntoView(
        activity: Activity,
        posId: String,
        viewId: String,
        container: ViewGroup,
        width: Int,
        height: Int,
    ) {
        if (!TTAdSdk.isSdkReady()) {
            CallFlutterManager.onAdCallBack(
                hashMapOf(
                    "type" to "nativeAdView",
                    "viewId" to viewId,
                    "action" to "onError",
                    "message" to "SDK not ready"
                )
            )
            return
        }

        // A width of 0 means the full screen width in pixels, used as is. Any other width goes
        // through StringUtil.dip2px. Example: width 0 on a screen 1080 pixels wide gives 1080 with
        // no conversion.
        val finalWidth = if (width == 0) {
            activity.resources.displayMetrics.widthPixels
        } else {
            StringUtil.dip2px(activity, width)
        }
        // Height has no 0 case; it always goes through StringUtil.dip2px.
        val adHeight = StringUtil.dip2px(activity, height)

        // One ad is requested; the load callback uses only the first element of the list.
        val adSlot = AdSlot.Builder()
            .setCodeId(posId)
            .setAdCount(1)
            .setImageAcceptedSize(finalWidth, adHeight)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject(
                        "key_gdt_video_option",
                        VideoOption.Builder()
                            .setAutoPlayMuted(true)
                            .setAutoPlayPolicy(1)
                            .build()
                    )
                    .build()
            )
            .build()

        TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(
            adSlot, // 广告请求参数
            object : TTAdNative.NativeExpressAdListener {
                // Unlike the other loaders, the SDK error code is included alongside the message.
                override fun onError(code: Int, message: String) {
                    // 加载失败回调
                    CallFlutterManager.onAdCallBack(
                        hashMapOf(
                            "type" to "nativeAdView",
                            "viewId" to viewId,
                            "action" to "onError",
                            "code" to code,
                            "message" to message
                        )
                    )
                }

                override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                    // An empty list is reported as an error and nothing is rendered.
                    if (ads.isEmpty()) {
                        // 加载失败
                        CallFlutterManager.onAdCallBack(
                            hashMapOf(
                                "type" to "nativeAdView",
                                "viewId" to viewId,
                                "action" to "onError",
                                "message" to "ad list empty"
                            )
                        )
                        return
                    }

                    // 加载成功，准备渲染
                    val nativeExpressAd = ads[0] // 通常取第一个广告
                    // 设置广告交互监听
                    nativeExpressAd.setExpressInteractionListener(object :
                        TTNativeExpressAd.ExpressAdInteractionListener {
                        // Clicks and shows are not forwarded on this path.
                        override fun onAdClicked(view: View?, type: Int) {}
                        override fun onAdShow(view: View?, type: Int) {}

                        override fun onRenderFail(view: View?, msg: String, code: Int) {
                            // 渲染失败回调
                            CallFlutterManager.onAdCallBack(
                                hashMapOf(
                                    "type" to "nativeAdView",
                                    "viewId" to viewId,
                                    "action" to "onError",
                                    "code" to code,
                                    "message" to "render failed: $msg"
                                )
                            )
                        }

                        // The view is read from the ad object rather than from the callback's view
                        // parameter, and it is sized with the slot dimensions, not with the width
                        // and height reported here.
                        override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                            // 渲染成功回调，可以将广告View添加到指定容器
                            val expressAdView = nativeExpressAd.expressAdView // 获取广告View
                            if (expressAdView != null) {
                                // 将 container 的添加操作切换到主线程
                                activity.runOnUiThread {
                                    // Clearing the container first means a reload into the same
                                    // container replaces the previous ad instead of stacking a
                                    // second one.
                                    container.removeAllViews()
                                    container.addView(
                                        expressAdView, ViewGroup.MarginLayoutParams(
                                            finalWidth,
                                            adHeight
                                        )
                                    )
                                    Log.d("GroMoreAd", "[信息流] onRenderSuccess 广告View已添加")
                                    Log.d(
                                        "GroMoreAd",
                                        "[信息流] 初始尺寸: ${expressAdView.width}x${expressAdView.height}"
                                    )
                                    Log.d(
                                        "GroMoreAd",
                                        "[信息流] 初始状态: clickable=${expressAdView.isClickable}, focusable=${expressAdView.isFocusable}"
                                    )
                                    // 添加ViewTreeObserver来跟踪布局变化
                                    expressAdView.viewTreeObserver.addOnGlobalLayoutListener(
                                        object : ViewTreeObserver.OnGlobalLayoutListener {
                                            override fun onGlobalLayout() {
                                                Log.d(
                                                    "GroMoreAd",
                                                    "[信息流] 布局变化: ${expressAdView.width}x${expressAdView.height}"
                                                )
                                            }
                                        }
                                    )
                                }
                                // Sent outside the UI block. When this callback runs off the UI
                                // thread, Flutter may receive onRenderSuccess before the view is
                                // actually in the container.
                                CallFlutterManager.onAdCallBack(
                                    hashMapOf(
                                        "type" to "nativeAdView",
                                        "viewId" to viewId,
                                        "action" to "onRenderSuccess"
                                    )
                                )
                            } else {
                                CallFlutterManager.onAdCallBack(
                                    hashMapOf(
                                        "type" to "nativeAdView",
                                        "viewId" to viewId,
                                        "action" to "onError",
                                        "message" to "expressAdView is null"
                                    )
                                )
                            }
                        }
                    })
                    // 调用render()开始从服务端请求广告资源，并渲染
                    nativeExpressAd.render()
                }
            }
        )
    }

    /**
     * Renders the ad off screen and stores it as a NativeLoader. showNativeAd later places it at a
     * given position, and closeNativeAd removes it by viewId.
     */
    fun loadNativeAd(activity: Activity, posId: String, viewId: String, width: Int, height: Int) {
        val map = hashMapOf<String, Any>(
            "type" to "nativeAd",
            "viewId" to viewId
        )
        if (!TTAdSdk.isSdkReady()) {
            map["action"] = "onError"
            map["message"] = "sdk is not init"
            CallFlutterManager.onAdCallBack(map)
            return
        }
        // Same size rule as loadNativeAdIntoView: width 0 means the full screen width in raw
        // pixels, and otherwise the width and the height go through StringUtil.dip2px.
        val finalWidth = if (width == 0) {
            activity.resources.displayMetrics.widthPixels
        } else {
            StringUtil.dip2px(activity, width)
        }
        val adHeight = StringUtil.dip2px(activity, height)
        val slot = AdSlot.Builder()
            .setCodeId(posId)
            .setAdCount(1)
            .setImageAcceptedSize(finalWidth, adHeight)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setExtraObject(
                        "key_gdt_video_option",
                        VideoOption.Builder()
                            .setAutoPlayMuted(true)  //GDT代码位视频是否静音播放
                            .setAutoPlayPolicy(1) //GDT代码位在何种网络条件下自动播放视频
                            .build()
                    )
                    .build()
            )
            .build()
        TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(
            slot, // 广告请求参数
            object : TTAdNative.NativeExpressAdListener {
                override fun onError(code: Int, message: String) {
                    // 加载失败回调
                    map["action"] = "onError"
                    map["message"] = message
                    CallFlutterManager.onAdCallBack(map)
                }

                override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                    // An empty list is reported as onError with the message "ad empty".
                    if (ads.isEmpty()) {
                        map["action"] = "onError"
                        map["message"] = "ad empty"
                        // 加载失败
                        CallFlutterManager.onAdCallBack(map)
                        return
                    }

                    // 加载成功，准备渲染
                    val nativeExpressAd = ads[0] // 通常取第一个广告
                    // 设置广告交互监听
                    nativeExpressAd.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                        // Clicks and shows both reuse the load's map, so a click event after a
                        // show also carries the ecpm keys.
                        override fun onAdClicked(view: View?, type: Int) {
                            map["action"] = "onAdClick"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onAdShow(view: View?, type: Int) {
                            initShowEcpm(nativeExpressAd.mediationManager.showEcpm, map)
                            map["action"] = "onAdShow"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onRenderFail(
                            view: View?,
                            msg: String,
                            code: Int
                        ) {
                            map["action"] = "onError"
                            map["message"] = msg
                            CallFlutterManager.onAdCallBack(map)
                        }

                        // onAdLoad is sent only after rendering succeeds, not when the SDK load
                        // finishes, because the stored view must already be rendered before
                        // showNativeAd can add it.
                        override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                            // 渲染成功回调，可以将广告View添加到指定容器
                            val expressAdView = nativeExpressAd.expressAdView // 获取广告View
                            if (expressAdView != null) {
                                // Replaces any native ad held before. Only one can be pending at a
                                // time, and a later show for the older viewId returns without
                                // showing.
                                nativeAd = SoftReference(NativeLoader(posId, viewId, expressAdView, finalWidth, adHeight))
                                map["action"] = "onAdLoad"
                                CallFlutterManager.onAdCallBack(map)

                                // 200ms后再次检查，看看触摸事件是否传递到了ad的View
                                Handler(Looper.getMainLooper()).postDelayed({
                                    Log.d("GroMoreAd", "[时机检查] onRenderSuccess后200ms")
                                    Log.d("GroMoreAd", "[时机检查] 最终尺寸: ${expressAdView.width}x${expressAdView.height}")
                                    Log.d("GroMoreAd", "[时机检查] 最终状态: clickable=${expressAdView.isClickable}, visible=${expressAdView.visibility}")
                                }, 200)
                            } else {
                                map["action"] = "onError"
                                map["message"] = "expressAdView is null"
                                CallFlutterManager.onAdCallBack(map)
                            }
                        }
                    })
                    // 调用render()开始从服务端请求广告资源，并渲染
                    nativeExpressAd.render()
                }
            }
        )
    }

    /**
     * Shows only when the held ad was loaded for this viewId and is not shown yet; otherwise it
     * returns silently.
     */
    fun showNativeAd(activity: Activity, viewId: String, left: Int, top: Int) {
        val nativeAd = nativeAd?.get() ?: return
        if (nativeAd.viewId != viewId) return
        val view = nativeAd.view
        if (view.parent != null) return
        // Tagging with the viewId is what lets closeNativeAd find this view later.
        view.tag = viewId
        // Offsets go through StringUtil.dip2px and are applied as x and y inside the content view,
        // without layout margins.
        view.x = StringUtil.dip2px(activity, left).toFloat()
        view.y = StringUtil.dip2px(activity, top).toFloat()
        // The size is the pixel size stored at load time, so the placed view matches the requested
        // slot.
        view.layoutParams = ViewGroup.MarginLayoutParams(nativeAd.width, nativeAd.height)
        view.setBackgroundColor(Color.WHITE)

        // Added last, so it is drawn above the activity's own layout.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
    }

    /**
     * Removes whichever view in the content hierarchy carries this viewId as its tag. nativeAd is
     * not cleared, so a later showNativeAd with the same viewId adds the same view again once it
     * has no parent.
     */
    fun closeNativeAd(activity: Activity, viewId: String) {
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        contentView.findViewWithTag<View>(viewId)?.let {
            contentView.removeView(it)
        }
    }

    /**
     * Same flow as loadNativeAd, but it uses loadBannerExpressAd, sets no mediation options and
     * stores the result in bannerAd.
     */
    fun loadBannerAd(activity: Activity, posId: String, viewId: String, width: Int, height: Int) {
        val map = hashMapOf<String, Any>(
            "type" to "bannerAd",
            "viewId" to viewId
        )
        if (!TTAdSdk.isSdkReady()) {
            map["action"] = "onError"
            map["message"] = "sdk is not init"
            CallFlutterManager.onAdCallBack(map)
            return
        }

        // Width 0 means the full screen width in raw pixels; any other width goes through
        // StringUtil.dip2px.
        val finalWidth = if (width == 0) {
            activity.resources.displayMetrics.widthPixels
        } else {
            StringUtil.dip2px(activity, width)
        }
        val adHeight = StringUtil.dip2px(activity, height)
        val slot = AdSlot.Builder()
            .setCodeId(posId)
            .setAdCount(1)
            .setImageAcceptedSize(
                finalWidth,
                adHeight
            )
            .build()

        TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(
            slot, // 广告请求参数
            object : TTAdNative.NativeExpressAdListener {
                // 回调列表：
                // 加载成功
                override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>) {
                    // An empty list is reported as onError with the message "ad empty".
                    if (ads.isEmpty()) {
                        map["action"] = "onError"
                        map["message"] = "ad empty"
                        // 加载失败
                        CallFlutterManager.onAdCallBack(map)
                        return
                    }

                    // 加载成功，准备渲染
                    val nativeExpressAd = ads[0] // 通常取第一个广告
                    // 设置广告交互监听
                    nativeExpressAd.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                        override fun onAdClicked(view: View?, type: Int) {
                            map["action"] = "onAdClick"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        // The ecpm keys are added to the shared map, so later click events from
                        // this banner also carry them.
                        override fun onAdShow(view: View?, type: Int) {
                            initShowEcpm(nativeExpressAd.mediationManager.showEcpm, map)
                            map["action"] = "onAdShow"
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onRenderFail(
                            view: View?,
                            msg: String,
                            code: Int
                        ) {
                            map["action"] = "onError"
                            map["message"] = msg
                            CallFlutterManager.onAdCallBack(map)
                        }

                        override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                            // 渲染成功回调，可以将广告View添加到指定容器
                            val expressAdView = nativeExpressAd.expressAdView // 获取广告View
                            // The banner is stored and onAdLoad is sent only when the SDK provides
                            // a rendered view.
                            if (expressAdView != null) {
                                // Any banner held before is replaced, including one that is
                                // currently on screen; that one can then only be removed through
                                // closeBannerAd.
                                bannerAd = SoftReference(
                                    BannerLoader(
                                        posId,
                                        viewId,
                                        expressAdView,
                                        finalWidth,
                                        adHeight
                                    )
                                )
                                map["action"] = "onAdLoad"
                                CallFlutterManager.onAdCallBack(map)

                                // 200ms后再次检查，看看触摸事件是否传递到了ad的View
                                Handler(Looper.getMainLooper()).postDelayed({
                                    Log.d("GroMoreAd", "[时机检查] onRenderSuccess后200ms")
                                    Log.d("GroMoreAd", "[时机检查] 最终尺寸: ${expressAdView.width}x${expressAdView.height}")
                                    Log.d("GroMoreAd", "[时机检查] 最终状态: clickable=${expressAdView.isClickable}, visible=${expressAdView.visibility}")
                                }, 200)
                            } else {
                                map["action"] = "onError"
                                map["message"] = "expressAdView is null"
                                CallFlutterManager.onAdCallBack(map)
                            }
                        }
                    })
                    // 调用render()开始从服务端请求广告资源，并渲染
                    nativeExpressAd.render()
                }

                // 加载失败
                override fun onError(code: Int, message: String) {
                    // 加载失败回调
                    map["action"] = "onError"
                    map["message"] = message
                    CallFlutterManager.onAdCallBack(map)
                }
            }
        )
    }

    /**
     * Only the banner loaded for this viewId is shown, and only while its view has no parent.
     */
    fun showBannerAd(activity: Activity, viewId: String, left: Int, top: Int) {
        val bannerAd = bannerAd?.get() ?: return
        if (bannerAd.viewId != viewId) return
        val view = bannerAd.view
        if (view.parent != null) return
        // The tag is the key closeBannerAd uses to find the view.
        view.tag = viewId
        view.x = StringUtil.dip2px(activity, left).toFloat()
        view.y = StringUtil.dip2px(activity, top).toFloat()
        // Uses the pixel size computed when the banner was loaded.
        view.layoutParams = ViewGroup.MarginLayoutParams(bannerAd.width, bannerAd.height)
        view.setBackgroundColor(Color.WHITE)

        // Drawn above the activity's layout and positioned only by the x and y values set above.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view)
    }

    /**
     * Shares its lookup with closeNativeAd, so it removes any view tagged with this viewId,
     * whether banner or native. bannerAd stays held, so showBannerAd can attach the view again.
     */
    fun closeBannerAd(activity: Activity, viewId: String) {
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
        contentView.findViewWithTag<View>(viewId)?.let {
            contentView.removeView(it)
        }
    }

    /**
     * Holds the rendered banner view with its slot size in pixels (finalWidth and adHeight), and
     * the viewId that showBannerAd compares against.
     */
    data class BannerLoader(
        var posId: String,
        var viewId: String,
        var view: View,
        var width: Int,
        var height: Int,
    )

    /**
     * Same shape as BannerLoader, used by loadNativeAd and showNativeAd. Width and height are in
     * pixels.
     */
    data class NativeLoader(
        var posId: String,
        var viewId: String,
        var view: View,
        var width: Int,
        var height: Int,
    )

    /**
     * Adds the mediation price, slot id and ad source to the passed map itself, not a copy. These
     * keys therefore remain on later events that reuse the map.
     */
    private fun initShowEcpm(showEcpm: MediationAdEcpmInfo, map: HashMap<String, Any>) {
        map["ecpm"] = showEcpm.ecpm //聚合广告平台上的价格，元/千次展示
        map["slotId"] = showEcpm.slotId //获取聚合广告位id
        map["sdkName"] = showEcpm.sdkName //广告方
    }
}
