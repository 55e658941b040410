/*
 * Lists source types, each with a label that toString returns and fromString matches ignoring
 * case.
 */
package com.privotec.ttplugins.ttpcore.enums;

public enum TTPsourceType {
    TTP_NONE("none"),
    TTP_INTERSTITIAL("interstitial"),
    TTP_STAND("stand"),
    TTP_RV("rewardedVideo"),
    TTP_RATEUS("rateus"),
    TTP_SOCIAL_SIGNIN("social"),
    TTP_OPENADS("openAds"),
    TTP_LOADING_SCREEN("loadingScreen"),
    TTP_REWARDED_INTERSTITIAL("rewardedInterstitial"),
    TTP_REWARDED_INTERSTITIAL_POPUP("rewardedInterstitialPopup");

    private final String mText;

    TTPsourceType(final String text) {
        this.mText = text;
    }

    @Override
    public String toString() {
        return this.mText;
    }

    /**
     * Null or unmatched text maps to TTP_NONE, whose own label is none, so an unknown label and an
     * explicit none look alike afterwards; REWARDEDVIDEO yields TTP_RV.
     */
    public static TTPsourceType fromString(String text) {
        if (text != null) {
            for (TTPsourceType type : TTPsourceType.values()) {
                if (text.equalsIgnoreCase(type.mText)) {
                    return type;
                }
            }
        }
        return TTP_NONE;
    }
}
