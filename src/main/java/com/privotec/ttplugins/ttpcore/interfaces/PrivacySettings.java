/*
 * Declares the user's privacy state: age and age gate, audience mode, consent and CCPA status,
 * with audience mode and consent readable as an enum or a string, plus a privacy map and a
 * version. Three listener kinds report an age set in mixed mode, consent updates and a consent
 * form about to be shown.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;

import java.util.HashMap;

public interface PrivacySettings {

    void addConsentFormListener(ConsentFormListener listener);

    void addListener(TTPIageSetListener listener);

    int getAge();

    void forgetUser();

    String getAudienceModeStr();

    AudienceMode getAudienceMode();

    ConsentType getConsent();

    String getConsentStr();

    HashMap<String, Object> getPrivacyMap();

    String getVersion();

    boolean isCcpaDoNotSellMode();

    boolean isCcpaJurisdiction();

    boolean isPrivacyWebViewDisplayed();

    boolean isUnderAged();

    void setAge(int age);

    void setConsent(ConsentType consent);

    boolean shouldShowAgeGate();

    void showPrivacySettings();

    void addListener(Listener listener);

    interface Listener {
        void onConsentUpdate();
    }

    interface ConsentFormListener {
        void onConsentFormWillBeShown();
    }

}
