// Stand-in for the ad SDK, not the real SDK: price, slot id and source name of a shown ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

public final class MediationAdEcpmInfo {
    private final String slotId;
    private final String ecpm;
    private final String sdkName;

    public MediationAdEcpmInfo(String slotId, String ecpm, String sdkName) {
        this.slotId = slotId;
        this.ecpm = ecpm;
        this.sdkName = sdkName;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getSdkName() {
        return sdkName;
    }
}
