/*
 * Forwards each privacy-settings callback to Unity through the given messenger. The Unity method
 * name is the callback's name with its first letter capitalised. Only the consent-mode callback
 * carries a payload, a small JSON object; the others send an empty string.
 */
package com.privotec.ttplugins.ttprivacysettings.unity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
import com.privotec.ttplugins.ttprivacysettings.consent.ConsentFormType;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPPrivacySettingsDelegate;

public class TTPUnityPrivacySettingsDelegate implements TTPPrivacySettingsDelegate {
    private static final String TAG = TTPUnityPrivacySettingsDelegate.class.getSimpleName();

    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityPrivacySettingsDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onRemoteConsentModeReady(ConsentFormType consentFormType) {
        Log.e(TAG, "onRemoteConsentModeReady: " + consentFormType.toString());
        // Built by string concatenation, so the toString() text is inserted unescaped. For a value
        // X this gives {"consentFormType":"X"}.
        String json = "{\"consentFormType\":\"" + consentFormType.toString() + "\"}";
        mUnityMessenger.unitySendMessage("OnRemoteConsentModeReady", json);
    }

    @Override
    public void onPrivacySettingsPopUpClosed() {
        mUnityMessenger.unitySendMessage("OnPrivacySettingsPopUpClosed", "");
    }

    @Override
    public void onConsentProcessDone() {
        mUnityMessenger.unitySendMessage("OnConsentProcessDone", "");
    }

    @Override
    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate:");
        mUnityMessenger.unitySendMessage("OnConsentUpdate", "");
    }

    @Override
    public void onForgetMe() {
        Log.d(TAG, "onForgetMe:");
        mUnityMessenger.unitySendMessage("OnForgetMe", "");
    }
}
