// Stand-in for the ad SDK, not the real SDK: loads answer at once, without network, with one
// placeholder ad, or with an error when the slot has no code id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

import java.util.Collections;
import java.util.List;

public final class TTAdNative {
    /** Error code reported when the slot's code id is null or blank. */
    static final int ERROR_BLANK_CODE_ID = 40001;
    static final String MESSAGE_BLANK_CODE_ID = "code id is blank";
    static final String STAND_IN_SDK_NAME = "standin";

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    /** The timeout is ignored: the answer comes synchronously. */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        if (isBlank(slot)) {
            // Errors are reported through the listener inside this call, not later on another
            // thread.
            listener.onSplashLoadFail(new CSJAdError(ERROR_BLANK_CODE_ID, MESSAGE_BLANK_CODE_ID));
            return;
        }
        // The placeholder ignores the slot's accepted size, and load and render success both
        // arrive before this returns, where the SDK fetches and renders the creative first.
        CSJSplashAd ad = new CSJSplashAd(placeholderView(context), mediationFor(slot));
        listener.onSplashLoadSuccess(ad);
        listener.onSplashRenderSuccess(ad);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (isBlank(slot)) {
            listener.onError(ERROR_BLANK_CODE_ID, MESSAGE_BLANK_CODE_ID);
            return;
        }
        TTRewardVideoAd ad = new TTRewardVideoAd(mediationFor(slot));
        listener.onRewardVideoAdLoad(ad);
        // Both cached callbacks fire at once, where the SDK sends them only once the video file is
        // downloaded.
        listener.onRewardVideoCached();
        listener.onRewardVideoCached(ad);
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        if (isBlank(slot)) {
            listener.onError(ERROR_BLANK_CODE_ID, MESSAGE_BLANK_CODE_ID);
            return;
        }
        TTFullScreenVideoAd ad = new TTFullScreenVideoAd(mediationFor(slot));
        listener.onFullScreenVideoAdLoad(ad);
        listener.onFullScreenVideoCached();
        listener.onFullScreenVideoCached(ad);
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    private void loadExpress(AdSlot slot, NativeExpressAdListener listener) {
        if (isBlank(slot)) {
            listener.onError(ERROR_BLANK_CODE_ID, MESSAGE_BLANK_CODE_ID);
            return;
        }
        TTNativeExpressAd ad = new TTNativeExpressAd(placeholderView(context), mediationFor(slot),
                slot.getImgAcceptedWidth(), slot.getImgAcceptedHeight());
        // Always exactly one ad, whatever count the slot asked for.
        listener.onNativeExpressAdLoad(Collections.singletonList(ad));
    }

    private static boolean isBlank(AdSlot slot) {
        return slot == null || slot.getCodeId() == null || slot.getCodeId().isBlank();
    }

    private static MediationManager mediationFor(AdSlot slot) {
        return new MediationManager(new MediationAdEcpmInfo(slot.getCodeId(), "0", STAND_IN_SDK_NAME));
    }

    /**
     * The ad view: the word "Ad", centred, white on dark grey. The dark shadow keeps the text
     * readable if a caller repaints the background white.
     */
    static TextView placeholderView(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.DKGRAY);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(3f, 0f, 0f, Color.BLACK);
        return view;
    }
}
