// Stand-in for the ad SDK, not the real SDK: gives the price info of the ad being shown.
package com.bytedance.sdk.openadsdk.mediation.manager;

public final class MediationManager {
    private final MediationAdEcpmInfo showEcpm;

    public MediationManager(MediationAdEcpmInfo showEcpm) {
        this.showEcpm = showEcpm;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return showEcpm;
    }
}
