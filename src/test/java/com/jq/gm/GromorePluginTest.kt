/*
 * Drives the gromore_plugin channel from the Dart side of a launched MainActivity and checks the
 * onAdCallBack events that come back, along with the views the ads put on screen. Each test starts
 * with the SDK reset to not ready and the launch permission request already denied, and then
 * clears the recorded calls, so only the test's own calls produce events. ad() sends one call and
 * runs the main looper before returning its Reply. events() empties the shared toDart list, so
 * each check sees only what happened since the previous one.
 */
package com.jq.gm

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.renvalor.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The ad jobs on the gromore_plugin channel, every event read as Dart gets it. */
class GromorePluginTest : AppTest() {
    /**
     * Ad overlays, banners and native views are added here and found by their viewId tag.
     */
    private val content: ViewGroup get() = activity.findViewById(android.R.id.content)

    /** The ad events Dart got since the last look. */
    private fun events(): List<Map<*, *>> {
        // toDart also holds the other channels' calls, such as onResume on the lifecycle channel,
        // so only this channel's ad events are kept.
        val events = toDart.filter { it.first == "gromore_plugin" && it.second.method == "onAdCallBack" }
            .map { it.second.arguments as Map<*, *> }
        // Calling events() twice in a row gives an empty list the second time.
        toDart.clear()
        return events
    }

    private fun actions() = events().map { it["action"] }

    /**
     * With no pairs, Dart still sends an empty map, not null.
     */
    private fun ad(method: String, vararg arguments: Pair<String, Any>) = call("gromore_plugin", method, mapOf(*arguments))

    @Before
    fun launchWithTheSdkNotStarted() {
        // The SDK's state lives as long as the process; each test starts as a fresh install.
        ReflectionHelpers.setStaticField(TTAdSdk::class.java, "ready", false)
        // The launch asks for permissions, and answer() fails unless exactly one request is
        // pending, so this launch must come first.
        launch()
        answer("deny")
        // This drops the launch's onResume so that the first event a test sees is its own.
        toDart.clear()
    }

    /**
     * Any non-empty appId starts the SDK, while an empty one is refused (see the test below).
     */
    private fun startSdk() = ad("initSdk", "appId" to "5001")

    @Test
    fun initSdkAnswersByAppIdAndLoadsWaitForIt() {
        // Before initSdk, a load gets no reply at all, and the error comes only as an event.
        assertFalse(ad("loadSplashAd", "posId" to "887", "viewId" to "s1").replied)
        assertEquals(mapOf("type" to "splashAd", "viewId" to "s1", "action" to "onError", "message" to "sdk is not init"), events().single())
        assertEquals(false, (ad("initSdk", "appId" to "").value as Map<*, *>)["status"])
        assertEquals(mapOf("status" to true, "message" to ""), startSdk().value)
    }

    @Test
    fun splashShowsAnOverlayUntilItCloses() {
        startSdk()
        ad("loadSplashAd", "posId" to "887", "viewId" to "s1")
        assertEquals(listOf("onAdLoad"), actions())
        val before = content.childCount
        // A second show while the overlay is up adds nothing.
        repeat(2) { activity.flutterEngine!!.dartExecutor.callFromDart("gromore_plugin", "showSplashAd", null, Reply()) }
        idle()
        val events = events()
        assertEquals(listOf("onAdShow", "onAdClose"), events.map { it["action"] })
        assertEquals(listOf("0", "887", "standin"), listOf(events[0]["ecpm"], events[0]["slotId"], events[0]["sdkName"]))
        // After onAdClose the content holds as many children as before the show, which means the
        // overlay was removed.
        assertEquals(before, content.childCount)
    }

    @Test
    fun interstitialAndRewardVideoPlayTheirEvents() {
        startSdk()
        ad("loadInterstitialAd", "posId" to "903", "viewId" to "i1")
        ad("showInterstitialAd")
        assertEquals(listOf("onAdLoad", "onAdShow", "onAdClose"), actions())
        ad("loadRewardVideoAd", "posId" to "902", "viewId" to "r1", "userId" to "u7", "extraInfo" to "x")
        ad("showRewardVideoAd")
        val events = events()
        // The reward event is the fourth in the list, which is why index 3 is checked below.
        assertEquals(listOf("onAdLoad", "onAdShow", "onVideoComplete", "onReward", "onAdClose"), events.map { it["action"] })
        assertEquals(true, events[3]["isReward"])
        // Closed: a second show does nothing.
        ad("showRewardVideoAd")
        assertTrue(events().isEmpty())
    }

    @Test
    fun nativeAdShowsForItsViewIdAndANewLoadReplacesIt() {
        startSdk()
        ad("loadNativeAd", "posId" to "904", "viewId" to "n1", "width" to 300, "height" to 200)
        ad("loadNativeAd", "posId" to "907", "viewId" to "n2", "width" to 300, "height" to 200)
        assertEquals(listOf("onAdLoad", "onAdLoad"), actions())
        ad("showNativeAd", "viewId" to "n1", "x" to 10, "y" to 20)
        // Loading n2 replaced the earlier native ad, so showing n1 puts nothing on screen.
        assertNull(content.findViewWithTag<View>("n1"))
        repeat(2) { ad("showNativeAd", "viewId" to "n2", "x" to 10, "y" to 20) }
        val shown = content.findViewWithTag<View>("n2")
        // x and y are given in dp and placed in pixels: at density 2.0, y = 20 becomes 40f.
        assertEquals(20 * activity.resources.displayMetrics.density, shown.y)
        // single() proves that the second show of n2 sent no further onAdShow.
        assertEquals("907", events().single { it["action"] == "onAdShow" }["slotId"])
        ad("closeNativeAd", "viewId" to "n2")
        assertNull(content.findViewWithTag<View>("n2"))
    }

    @Test
    fun bannerCloseRemovesOnlyItsTaggedView() {
        startSdk()
        // A width of 0 makes the banner as wide as the screen, as the check below shows.
        ad("loadBannerAd", "posId" to "905", "viewId" to "b1", "width" to 0, "height" to 60)
        repeat(2) { ad("showBannerAd", "viewId" to "b1", "x" to 0, "y" to 0) }
        assertEquals(listOf("onAdLoad", "onAdShow"), actions())
        // This untagged-by-viewId view must survive the banner's close, because the close removes
        // by tag only.
        val other = View(activity).apply { tag = "other" }
        content.addView(other)
        val banner = content.findViewWithTag<View>("b1")
        assertEquals(activity.resources.displayMetrics.widthPixels, banner.layoutParams.width)
        ad("closeBannerAd", "viewId" to "b1")
        assertNull(content.findViewWithTag<View>("b1"))
        assertTrue(other.parent === content)
    }

    @Test
    fun requestPermissionAsksTheAdPermissionsNotGranted() {
        // READ_PHONE_STATE is already granted, so the request lists only the four that remain, in
        // this order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ad("requestPermission")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            request.requestedPermissions.toList()
        )
    }

    @Test
    fun nativeAdPlatformViewIsFilledWhenRendered() {
        startSdk()
        val view = activity.flutterEngine!!.platformViewRegistry.createView(
            activity, "gromore_native_ad_view", 7, mapOf("posId" to "906", "viewId" to "v7", "width" to 320, "height" to 100)
        ).view as FrameLayout
        idle()
        // After the looper runs, the container holds exactly one child, the rendered native ad.
        assertEquals(1, view.childCount)
        assertEquals(mapOf("type" to "nativeAdView", "viewId" to "v7", "action" to "onRenderSuccess"), events().single())
    }
}
