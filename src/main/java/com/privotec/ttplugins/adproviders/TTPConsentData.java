/*
 * Immutable snapshot of four consent flags, read once in the constructor from a privacy map and
 * exposed through getters that the ad modules use when building requests and forwarding consent.
 */
package com.privotec.ttplugins.adproviders;

import java.util.Map;

/**
 * The consent flags the ad modules read from PrivacySettings.getPrivacyMap(). A missing key, or an
 * empty map when there is no privacy service, reads as false, so no personalized ads are asked for.
 */
public class TTPConsentData {
    private final boolean mRequestPersonalizedAds;
    private final boolean mIsUnderAge;
    private final boolean mIsConsentRequired;
    private final boolean mTagForChildDirectedTreatment;

    public TTPConsentData(Map<String, ?> privacyMap) {
        mRequestPersonalizedAds = flag(privacyMap, "gotConsent");
        mIsUnderAge = flag(privacyMap, "isUA");
        // isConsentRequired comes from the isInEU key.
        mIsConsentRequired = flag(privacyMap, "isInEU");
        mTagForChildDirectedTreatment = flag(privacyMap, "tagForChildDirectedTreatment");
    }

    private static boolean flag(Map<String, ?> privacyMap, String key) {
        // Only a Boolean TRUE counts: the string "true", the number 1 and a null map all read as
        // false.
        return privacyMap != null && Boolean.TRUE.equals(privacyMap.get(key));
    }

    public boolean requestPersonalizedAds() {
        return mRequestPersonalizedAds;
    }

    public boolean isUnderAge() {
        return mIsUnderAge;
    }

    public boolean isConsentRequired() {
        return mIsConsentRequired;
    }

    public boolean isChildDirected() {
        return mTagForChildDirectedTreatment;
    }
}
