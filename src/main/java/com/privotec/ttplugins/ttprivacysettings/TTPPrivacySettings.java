/*
 * Presents privacy settings through one object built from two parts: TTPAudience for age and
 * audience mode, and TTPConsent for consent state, TTID, CCPA status and the privacy screen. The
 * constructor builds the audience first and hands it to the consent, and both get the
 * "privacySettings" section of TTPConfiguration plus the global config. Most methods pass straight
 * through to one part; getPrivacyMap and isCcpaDoNotSellMode combine consent, audience and
 * jurisdiction into derived flags.
 */
package com.privotec.ttplugins.ttprivacysettings;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.TTPIageSetListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;
import com.privotec.ttplugins.ttprivacysettings.consent.TTPConsent;
import com.privotec.ttplugins.ttprivacysettings.unity.TTPUnityPrivacySettingsDelegate;

import java.util.HashMap;

import org.json.JSONObject;

public class TTPPrivacySettings implements PrivacySettings, TTIDProvider, TTPService {

    private TTPConsent mConsent;
    private TTPAudience mAudience;

    /**
     * Needs a TTPConfiguration in the map; a Unity delegate is built only when a TTPUnityMessenger
     * is registered, otherwise null goes to the consent.
     */
    public TTPPrivacySettings(TTPServiceManager.ServiceMap map, JSONObject globalConfig)
    {
        TTPUnityMessenger unityMessenger = map.getService(TTPUnityMessenger.class);
        TTPUnityPrivacySettingsDelegate unityDelegate = unityMessenger != null? new TTPUnityPrivacySettingsDelegate(unityMessenger): null;

        TTPConfiguration config = map.getService(TTPConfiguration.class);
        JSONObject privacySettingsConfig = config.getConfiguration("privacySettings");
        mAudience = new TTPAudience(map, privacySettingsConfig, globalConfig);
        // Must come after mAudience is assigned, because the consent takes the audience as an
        // argument.
        mConsent = new TTPConsent(map, mAudience, privacySettingsConfig, globalConfig, false, unityDelegate);
    }

    @Override
    public void addConsentFormListener(ConsentFormListener listener){
        mConsent.addConsentFormListener(listener);
    }

    @Override
    public HashMap<String, Object> getPrivacyMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("tagForChildDirectedTreatment", (getAudienceMode() == AudienceMode.CHILDREN || getAudienceMode() == AudienceMode.MIXED_CHILDREN));
        map.put("isUA", (getConsent() == ConsentType.UA));
        map.put("gotConsent", (getConsent() == ConsentType.NE || getConsent() == ConsentType.PA));
        map.put("version", getVersion());
        // isInEU is true for every consent other than NE, UA and PA included.
        map.put("isInEU", (getConsent() != ConsentType.NE));
        map.put("isCcpaJurisdiction",isCcpaJurisdiction());
        return map;
    }

    @Override
    public void setConsent(ConsentType consent)
    {
        mConsent.setConsent(consent);
    }

    public void setConsent(String consent)
    {
        // The string is turned into a ConsentType by ConsentType.fromString before being stored.
        mConsent.setConsent(ConsentType.fromString(consent));
    }

    @Override
    public ConsentType getConsent()
    {
        return mConsent.getConsent();
    }

    @Override
    public String getConsentStr()
    {
        return mConsent.getConsent().toString();
    }

    @Override
    public void forgetUser() {
        mConsent.forgetUser();
    }

    @Override
    public void showPrivacySettings()
    {
        mConsent.showPrivacySettings();
    }

    @Override
    public boolean isPrivacyWebViewDisplayed()
    {
        return mConsent.isPrivacyWebViewDisplayed();
    }

    @Override
    public int getAge()
    {
        return mAudience.getAge();
    }
    public void setAge(int age)
    {
        mAudience.setAge(age);
    }
    @Override
    public boolean isUnderAged()
    {
        return mAudience.isUnderAged();
    }
    @Override
    public AudienceMode getAudienceMode()
    {
        return mAudience.getAudienceMode();
    }
    @Override
    public String getAudienceModeStr()
    {
        return mAudience.getAudienceModeStr();
    }
    @Override
    public boolean shouldShowAgeGate(){ return mAudience.shouldShowAgeGate(); }

    @Override
    public String getVersion()
    {
        return mConsent.getVersion();
    }

    @Override
    public String getTTID() {
        return mConsent.getTTID();
    }

    /**
     * Age-set listeners go to TTPAudience, while the PrivacySettings.Listener overload below
     * registers with TTPConsent.
     */
    @Override
    public void addListener(TTPIageSetListener listener)
    {
        mAudience.addListener(listener);
    }

    @Override
    public void addListener(PrivacySettings.Listener listener)
    {
        mConsent.registerToConsent(listener);
    }

    @Override
    public void registerToTTID(TTIDProvider.Listener listener)
    {
        mConsent.registerToTTID(listener);
    }

    @Override
    public String getServiceVersion(){

        // The service version is a fixed literal passed through TTPUtils.parseServiceVersion.
        return TTPUtils.parseServiceVersion("0.0.0.0.437");
    }

    @Override
    public boolean isCcpaJurisdiction(){
        return mConsent.isCcpaJurisdiction();
    }

    @Override
    public boolean isCcpaDoNotSellMode(){
        // Example: in a CCPA jurisdiction, consent NPA or UA gives true and PA gives false;
        // outside the jurisdiction the result is false whatever the consent.
        return (isCcpaJurisdiction() && (mConsent.getConsent() == ConsentType.NPA || mConsent.getConsent() == ConsentType.UA));
    }
}
