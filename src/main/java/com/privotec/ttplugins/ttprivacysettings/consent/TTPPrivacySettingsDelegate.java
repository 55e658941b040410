/*
 * Callbacks for consent events: remote consent mode ready, pop-up closed, consent process done,
 * consent updated, and forget-me.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

public interface TTPPrivacySettingsDelegate {
    void onRemoteConsentModeReady(ConsentFormType consentMode);
    void onPrivacySettingsPopUpClosed();
    void onConsentProcessDone();
    void onConsentUpdate();
    void onForgetMe();
}
