/*
 * Holds event-name strings in nested holder classes, one per topic such as billing, interstitials,
 * rewarded ads, privacy settings or open ads. Names follow three styles: spaced title case,
 * camelCase and snake_case. Several groups reuse a field name such as AD_REQUEST or AD_IS_READY
 * with different text, so a reference must keep its group qualifier to get the intended string.
 */
package com.privotec.ttplugins.ttpcore.enums;

public class TTPEvents {

    /**
     * General names mix styles: GAME_STARTED and USER_AD_REVENUE are snake_case,
     * APPLICATION_INSTALLED is capitalised camelCase, the rest are lower camelCase, and
     * TTP_INITIALIZED is "ttplugins_initialized".
     */
    public static class General {
        public static final String GAME_STARTED = "game_started";
        public static final String ON_STOP = "onStop";
        public static final String TTP_INITIALIZED = "ttplugins_initialized";
        public static final String APPLICATION_INSTALLED = "ApplicationInstalled";
        public static final String AB_TEST = "abTest";
        public static final String FIREBASE_REMOTE_CONFIG = "firebaseRemoteConfig";
        public static final String USER_AD_REVENUE = "user_ad_revenue";
    }

    /**
     * Most names carry a firebase prefix; FIREBASE_CUSTOM_AD_IMPRESSION does not, since its text
     * is plain custom_ad_impression.
     */
    public static class Firebase {
        public static final String RECEIVED_CONFIG_FIREBASE = "firebaseReceivedConfigFirebase";
        public static final String RECEIVED_CONFIG_LOCAL = "firebaseReceivedConfigLocal";
        public static final String RECEIVED_CONFIG_EMPTY = "firebaseReceivedConfigEmpty";
        public static final String RECEIVED_CONFIG_DIFF = "firebaseReceivedConfigDiff";
        public static final String REMOTE_CONFIG_TIMING = "firebaseRemoteConfigTiming";
        public static final String INSTALLATION = "firebaseInstallation";
        public static final String REMOTE_CONFIG_ERROR = "firebaseRemoteConfigError";
        public static final String REMOTE_CONFIG_REQUEST = "firebaseRemoteConfigRequest";
        public static final String TIMEOUT_REACHED = "firebaseTimeoutReached";
        public static final String FIREBASE_CUSTOM_AD_IMPRESSION = "custom_ad_impression";
    }

    /**
     * Billing names are camelCase with no group prefix, so the text alone does not show the group.
     */
    public static class Billing {
        public static final String RECEIPT_STATUS = "receiptStatus";
        public static final String TRANSACTION = "transaction";
        public static final String REPORT_VALID_PURCHASE = "reportValidPurchase";
    }

    /**
     * The two debug names start with ttpDebug, not with the appsFlyer prefix that ATTRIBUTION
     * uses.
     */
    public static class AppsFlyer {
        public static final String ATTRIBUTION = "appsFlyerAttribution";
        public static final String DEBUG_FAILED_INIT_TRACKING = "ttpDebugFailedToInitTracking";
        public static final String DEBUG_LOG_EVENT_FAILED = "ttpDebugAFLogEventFailed";
    }

    /**
     * Spaced title-case names prefixed with the ad kind; FAKE_IMPRESSION breaks the pattern with
     * camelCase fakeImpression.
     */
    public static class Interstitial {
        public static final String AD_REQUEST = "Interstitial Ad Request";
        public static final String AD_IS_READY = "Interstitial Ad Is Ready";
        public static final String AD_IMPRESSION = "Interstitial Ad Impression";
        public static final String AD_CLICK = "Interstitial Ad Click";
        public static final String FAKE_IMPRESSION = "fakeImpression";
    }

    /**
     * Banners has no AD_IS_READY entry, unlike Interstitial and CrossPromotion; DEBUG_VIEW_NULL is
     * camelCase.
     */
    public static class Banners {
        public static final String AD_REQUEST = "Banner Ad Request";
        public static final String AD_IMPRESSION = "Banner Ad Impression";
        public static final String AD_CLICK = "Banner Ad Click";
        public static final String DEBUG_VIEW_NULL = "debugViewNull";

    }

    /**
     * PAGE_USAGE text contains a slash and does not start with Promotion, unlike the two ad unit
     * names.
     */
    public static class Promotion {
        public static final String PAGE_USAGE = "TT Stand Usage / Duration";
        public static final String AD_UNIT_CLICK = "Promotion Page Ad Unit Click";
        public static final String AD_UNIT_VIEW = "Promotion Page Ad Unit View";
    }

    public static class PopupMgr {
        public static final String BUILD_CONFIG = "PopUpManagerBuildConfig";
    }

    /**
     * Uses the same field names as Interstitial except FAKE_IMPRESSION, with each text prefixed by
     * Cross Promotion, e.g. AD_CLICK here is "Cross Promotion Ad Click" versus "Interstitial Ad
     * Click".
     */
    public static class CrossPromotion {
        public static final String AD_REQUEST = "Cross Promotion Ad Request";
        public static final String AD_IS_READY = "Cross Promotion Ad Is Ready";
        public static final String AD_CLICK = "Cross Promotion Ad Click";
        public static final String AD_IMPRESSION = "Cross Promotion Ad Impression";
    }

    /**
     * RewardedAd and RewardedInter share field names, but their text differs by prefix: Rewarded
     * Ads versus Rewarded Interstitials.
     */
    public static class RewardedAd {
        public static final String VIEW = "Rewarded Ads View";
        public static final String COMPLETE_VIEW = "Rewarded Ads Complete View";
        public static final String REWARD_ACHIEVED = "Rewarded Ads Reward Achieved";
        public static final String AD_IS_READY = "Rewarded Ads Ad Is Ready";
    }

    public static class RewardedInter {
        public static final String VIEW = "Rewarded Interstitials View";
        public static final String COMPLETE_VIEW = "Rewarded Interstitials Complete View";
        public static final String REWARD_ACHIEVED = "Rewarded Interstitials Reward Achieved";
        public static final String AD_IS_READY = "Rewarded Interstitials Ad Is Ready";
        /**
         * POPUP_SHOWN alone uses camelCase and an rv prefix instead of the spaced title-case
         * pattern.
         */
        public static final String POPUP_SHOWN = "rvInterPopupShown";

    }

    /**
     * Privacy event names are camelCase, and none embeds the group name.
     */
    public static class PrivacySettings {
        public static final String AGE_GATE = "ageGate";
        public static final String SET_CONSENT = "setConsent";
        public static final String CONSENT_URL_IS_NULL = "consentUrlIsNull";
        public static final String DISPLAY_CONSENT_FORM = "displayConsentForm";
    }

    /**
     * Generic camelCase ad events without an ad-kind prefix, so AdEvents.AD_REQUEST ("adRequest")
     * differs from Interstitial.AD_REQUEST and Banners.AD_REQUEST.
     */
    public static class AdEvents {
        public static final String GAME_AD_LOCATION = "gameAdLocation";
        public static final String AD_REQUEST = "adRequest";
        public static final String AD_LOADED_RESPONSE_INFO = "adLoadedResponseInfo";
        public static final String AD_IS_READY = "adIsReady";
        public static final String AD_SHOW = "adShow";
        public static final String AD_CLOSED = "adClosed";
        public static final String AD_DISPLAY_TIME = "adDisplayTime";
        public static final String UI_INTERACTION = "uiInteraction";
        public static final String FORWARD_CONSENT_MODE = "forwardConsentMode";
    }

    /**
     * CamelCase names grouped under Unity; the mission names share a mission prefix and differ by
     * outcome.
     */
    public static class Unity {
        public static final String TUTORIAL_STEP = "tutorialStep";
        public static final String LEVEL_UP = "levelUp";
        public static final String MAIN_SCREEN = "mainScreen";
        public static final String RATE_US_BUTTON = "rateUsButton";
        public static final String RATE_US_POPUP = "rateUsPopup";
        public static final String MISSION_STARTED = "missionStarted";
        public static final String MISSION_FAILED = "missionFailed";
        public static final String MISSION_ABANDONED = "missionAbandoned";
        public static final String MISSION_COMPLETED = "missionCompleted";
        public static final String BLENDED_OBJECT_ON_SCREEN = "blendedObjectOnScreen";
        public static final String BLENDED_OBJECT_OFF_SCREEN = "blendedObjectOffScreen";
        public static final String SUBSCRIPTION_STARTED = "subscriptionStarted";
        public static final String EXCLUDE_FROM_AB_TEST = "excludeFromABTest";
    }

    /**
     * Only AD_IMPRESSION uses spaced title case; the rest are camelCase, several with an openAds
     * prefix and two, CACHE_AD_CALLED and HANDLE_CACHING_CALLED, without it.
     */
    public static class OpenAds {
        public static final String AD_IMPRESSION  = "OpenAds Ad Impression";
        public static final String REACHED_TIMEOUT  = "openAdsReachedTimeout";
        public static final String CACHE_AD_CALLED  = "cacheAdCalled";
        public static final String HANDLE_CACHING_CALLED  = "handleCachingCalled";
        public static final String WILL_NOT_SHOW  = "openAdsWillNotShow";
        public static final String LOAD_AD  = "openAdsLoadAd";
        public static final String ON_RESUME  = "openAdsOnResume";
        public static final String ON_START  = "openAdsOnStart";
    }

}
