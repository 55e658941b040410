/*
 * Callback through which TTPAdProviders.setConsent reports the flags it applied, with the network
 * name, which is "admob".
 */
package com.privotec.ttplugins.adproviders;

/**
 * Told, for each ad network, the consent flags that were handed to it.
 */
public interface TTPForwardConsentListener {
    void forwardConsentMode(String adNetwork, boolean requestPersonalizedAds, boolean isUnderAge, boolean isConsentRequired);
}
