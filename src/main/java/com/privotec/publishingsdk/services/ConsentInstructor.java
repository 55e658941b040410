/*
 * Decides, per ad network, whether it is blocked and whether it gets personalized-ad consent. It
 * lowercases the network name and looks it up, together with the ConsentManager's current consent
 * mode, in a fixed table, and unknown networks resolve to BLOCK. It also pushes consent to a fixed
 * list of provider classes by calling their static setConsent(Activity) through reflection, once
 * unless forced. The remaining calls go straight to the ConsentManager, which holds all consent
 * state.
 */
package com.privotec.publishingsdk.services;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentInstructor implements Consent {

    /**
     * Outcome for one network under one consent mode: keep it off, let it run with consent, or let
     * it run without consent.
     */
    public enum Action {
        BLOCK,
        CONSENT,
        DO_NOT_CONSENT
    }

    private PublishingSDKAppInfo mAppInfo;
    private ConsentManager mConsentManager;
    private boolean mShouldDistributeConsent;
    /**
     * Maps a lowercase network name to its per-mode action; it is filled once in the constructor
     * and not changed afterwards.
     */
    private HashMap<String, Map<ConsentType, Action>> mConsentTable;

    private static final String TAG = ConsentInstructor.class.getSimpleName();

    public ConsentInstructor(JSONObject config, PublishingSDKAppInfo appInfo, ConsentManager consentManager){
        mConsentManager = consentManager;
        mShouldDistributeConsent = true;
        mAppInfo = appInfo;

        // Must run before any lookup, because getAction reads mConsentTable without a null check.
        setupConsentTable();

    }

    /**
     * Uses the table entry for the network under the current mode and defaults to BLOCK when the
     * name is absent. For example, "AdMob" becomes "admob" and resolves to CONSENT in PA mode.
     */
    private Action getAction(String networkName)
    {
        // at this point the network name may be ill-defined. It is better to lowercase it to
        // eliminate key errors. this does not solve a-b-c issues.
        String lowerCaseNetworkName = networkName.toLowerCase();

        Action action = Action.BLOCK;
        if(mConsentTable.containsKey(lowerCaseNetworkName)){
            action = mConsentTable.get(lowerCaseNetworkName).get(mConsentManager.getConsentMode());
        }
        return action;
    }

    // table for consent decision per network and consent mode
    private void setupConsentTable(){
        // The ternaries below turn any BLOCK default into a runnable action, so the shared map
        // ends up NE→CONSENT, PA→CONSENT, NPA→DO_NOT_CONSENT and UA→DO_NOT_CONSENT.
        Action ne_mode = Action.BLOCK;
        Action pa_mode = Action.CONSENT;
        Action npa_mode = Action.DO_NOT_CONSENT;
        Action ua_mode = Action.DO_NOT_CONSENT;

        mConsentTable = new HashMap<String, Map<ConsentType, Action>>();

        Map<ConsentType, Action> dnc_consent_map = makeConsentMap(
                (ne_mode == Action.BLOCK) ? Action.CONSENT : ne_mode,
                (pa_mode == Action.BLOCK) ? Action.CONSENT : pa_mode,
                (npa_mode == Action.BLOCK) ? Action.DO_NOT_CONSENT : npa_mode,
                (ua_mode == Action.BLOCK) ? Action.DO_NOT_CONSENT : ua_mode
        );

        Map<ConsentType, Action> ad_consent_map = makeConsentMap(
    Action.CONSENT, Action.BLOCK, Action.BLOCK, Action.BLOCK);

        // Every listed name shares this one map instance, so a change to it applies to all nine
        // names.
        mConsentTable.put("adcolony", dnc_consent_map);

        mConsentTable.put("mopub-rv", dnc_consent_map);
        mConsentTable.put("mopub", dnc_consent_map);

        mConsentTable.put("admob", dnc_consent_map);
        mConsentTable.put("admob-rv", dnc_consent_map);
        mConsentTable.put("applovin", dnc_consent_map);
        mConsentTable.put("applovin-rv", dnc_consent_map);
        mConsentTable.put("ironsource", dnc_consent_map);
        mConsentTable.put("unity-ads", dnc_consent_map);
    }

    /**
     * Pairs the four arguments with NE, PA, NPA and UA in that order, so both arrays must keep the
     * same order and length.
     */
    private Map<ConsentType, Action> makeConsentMap(Action ne, Action pa, Action npa, Action ua){
        Map<ConsentType, Action> retVal = new HashMap<ConsentType, Action>();
        ConsentType[] consentList = {ConsentType.NE, ConsentType.PA, ConsentType.NPA, ConsentType.UA};

        int index = 0;
        Action[] actionList = {ne, pa, npa, ua};
        for (Action action: actionList) {
            retVal.put(consentList[index], action);
            index++;
        }

        return retVal;
    }

    /**
     * Starts as true and is cleared only when consent has been recorded and the network's action
     * is not BLOCK. With the current table, a listed network is blocked until consent is recorded,
     * and an unlisted one is always blocked.
     */
    public boolean shouldBlock(String networkName){
        boolean shouldBlock = true;

        if (mConsentManager.hasConsent())
        {
            // only block the network if the consent mode is set to BLOCK
            if (getAction(networkName) != Action.BLOCK)
            {
                shouldBlock = false;
            }
        }

        Log.v(TAG, "shouldBlock for provider: " + networkName.toLowerCase() + " shouldBlock: " + shouldBlock + " consent mode: " + mConsentManager.getConsentMode().toString());

        return shouldBlock;
    }

    public boolean shouldConsent(String networkName){
        // True only for a listed network in NE or PA mode; unlisted networks fall back to BLOCK
        // and so return false.
        boolean consent = (getAction(networkName) == Action.CONSENT);
        Log.v(TAG, "getConsent for provider: " + networkName.toLowerCase() + " consent: " + consent + " consent mode: " +mConsentManager.getConsentMode().toString());


        // Every call also sends an analytics event with the mode and the decision for this
        // network. A JSON failure only skips the event, and the decision is still returned.
        try{
            JSONObject params = new JSONObject();
            params.put("adNetwork", networkName);
            params.put("isConsentRequired", mConsentManager.getConsentMode() != ConsentType.NE);
            params.put("isUnderAge", mConsentManager.getConsentMode() == ConsentType.UA);
            params.put("requestPersonalizedAds", consent);

            ServiceManager.instance().getAnalytics().logEvent(2L, "forwardConsentMode", params, false, true);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return consent;
    }

    // providers that are informed about the consent through a static setConsent(Activity) method
    private static final String[] mProviderClassList = {
            "com.privotec.rewardedads.providers.adcolony.AdColonyBridge",
            "com.privotec.publishingsdk.adsproviders.applovin.AppLovinAdsProviders",
            "com.privotec.rewardedads.providers.applovin.ApplovinBridge",
            "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders",
            "com.privotec.publishingsdk.adsproviders.mopub.MoPubAdsProviders",
            "com.privotec.rewardedads.providers.mopub.MoPubBridge",
            "com.privotec.rewardedads.providers.unityads.UnityAdsBridge"
    };

    public void setConsentToAllProviders(boolean force){
        // The flag is cleared before the loop, so later calls without force do nothing, even if
        // every provider call failed.
        if (mShouldDistributeConsent || force) {
            mShouldDistributeConsent = false;

            // loop through classes that need to be informed about the consent
            for (String provider : mProviderClassList) {
                try {
                    // Each failure is printed and the loop moves on, so one missing provider class
                    // does not stop the others.
                    Class providerClass = Class.forName(provider);
                    if (providerClass != null) {
                        Method method = providerClass.getMethod("setConsent", Activity.class);
                        // The target is null because setConsent is looked up as a static method;
                        // the activity comes from the app info given to the constructor.
                        method.invoke(null, mAppInfo.getActivity());
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void manageConsent(){
        mConsentManager.manageConsent();
    }

    public boolean isUAMode(){
        return mConsentManager.getConsentMode() == ConsentType.UA;
    }

    public boolean isInEU(){
        // Any mode other than NE counts as being in the EU.
        return mConsentManager.getConsentMode() != ConsentType.NE;
    }

    public boolean recievedConsent(){
        return mConsentManager.hasConsent();
    }

    public void registerToConsentStatus(ConsentManager.ConsentListener callback){
        mConsentManager.addListener(callback);
    }

    @Override
    public void setConsent(ConsentType consent){
        mConsentManager.setConsent(consent);
    }

    @Override
    public void forgetUser(){ mConsentManager.forgetUser();}

    @Override
    public void showPrivacySettings(){ mConsentManager.showPrivacySettings();}

    public void setConsent(String consentstr){
        mConsentManager.setConsent(ConsentType.fromString(consentstr));
    }

    @Override
    public ConsentType getConsent() {
        return mConsentManager.getConsentMode();
    }

    public String getConsentStr() {
        return getConsent().toString();
    }

    public String getConsentVersion() {
        return mConsentManager.getConsentVersion();
    }

    @Override
    public boolean isPrivacyWebViewDisplayed() {
        return mConsentManager.isPrivacyWebViewDisplayed();
    }
}
