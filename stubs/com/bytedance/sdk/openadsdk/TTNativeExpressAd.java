// Stand-in for the ad SDK, not the real SDK: a native/banner express ad with a placeholder view.
package com.bytedance.sdk.openadsdk;

import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationManager;

public final class TTNativeExpressAd {
    private final View expressAdView;
    private final MediationManager mediationManager;
    private final int width;
    private final int height;
    private ExpressAdInteractionListener listener;

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    TTNativeExpressAd(View expressAdView, MediationManager mediationManager, int width, int height) {
        this.expressAdView = expressAdView;
        this.mediationManager = mediationManager;
        this.width = width;
        this.height = height;
        expressAdView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                ExpressAdInteractionListener current = listener;
                if (current != null) {
                    current.onAdShow(v, 0);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    public MediationManager getMediationManager() {
        return mediationManager;
    }

    public View getExpressAdView() {
        return expressAdView;
    }

    /** Synchronously reports onRenderSuccess with the slot's accepted image size. */
    public void render() {
        // Rendering succeeds at once on the calling thread and never fails, where the SDK renders
        // the template asynchronously and may call onRenderFail.
        ExpressAdInteractionListener current = listener;
        if (current != null) {
            current.onRenderSuccess(expressAdView, width, height);
        }
    }
}
