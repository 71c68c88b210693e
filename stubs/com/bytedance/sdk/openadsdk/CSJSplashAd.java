// Stand-in for the ad SDK, not the real SDK: a splash ad whose view shows a placeholder and
// closes itself 3 seconds after it is attached to a window.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public final class CSJSplashAd {
    static final long COUNTDOWN_MS = 3000;
    /** The close type passed to onSplashAdClose when the countdown ends. */
    static final int CLOSE_TYPE_COUNTDOWN = 1;

    private final View splashView;
    private final MediationManager mediationManager;
    private SplashAdListener listener;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    CSJSplashAd(View splashView, MediationManager mediationManager) {
        this.splashView = splashView;
        this.mediationManager = mediationManager;
        splashView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void onShown() {
        SplashAdListener current = listener;
        if (current != null) {
            current.onSplashAdShow(this);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            SplashAdListener atClose = listener;
            if (atClose != null) {
                atClose.onSplashAdClose(this, CLOSE_TYPE_COUNTDOWN);
            }
        }, COUNTDOWN_MS);
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public View getSplashView() {
        return splashView;
    }
}
