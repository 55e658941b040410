/*
 * Coordinates the privacy-consent flow and the server-issued user id (TTID). setup wires the
 * services, both jurisdiction handlers and a shared consent web form. The first onResume fetches
 * advertising info, and manageConsent then posts request parameters to the remote-config endpoint
 * on a new thread. The reply updates the user id, the form parameters and any override consent,
 * then decides whether an explicit consent form is shown or the startup prerequisite is released.
 * Changes to the cached consent state come back through onConsentStateChanged, which logs them,
 * forwards them to the GDPR or CCPA handler and notifies listeners. While the user id stays empty,
 * a 30-second timer, connectivity broadcasts and a WorkManager job on stop keep retrying the id
 * request.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.TTPStartup;
import com.privotec.ttplugins.ttpcore.common.TTPAdvertisingIdClient;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.AudienceMode;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttprivacysettings.audience.TTPAudience;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TTID provider, the listener of the cached consent state and the object handed to
 * both jurisdiction handlers. Those handlers call back into onServerActionFinished and onForgetMe.
 */
public class TTPConsent extends AppLifeCycleOptionalListener implements TTIDProvider, TTPCachedListenableConsentState.Listener, TTPJurisdictionManagerInterface.Delegate {

    private static final String TAG = TTPConsent.class.getSimpleName();

    private static final String PRIVACY_SUBPATH = "/privacy";
    /**
     * Evaluates to "/privacy/remote-config/v1/". createServerUrlString appends the store and app
     * id, e.g. "privacy-config.example/privacy/remote-config/v1/google/42" for the default domain,
     * store "google" and app id 42. No scheme is added here.
     */
    private static final String SERVER_PRIVACY_CONFIG_SUBPATH =  PRIVACY_SUBPATH +  "/remote-config/v1/";
    private static final String DEFAULT_SERVER_DOMAIN = "privacy-config.example";
    /**
     * Used as the linear backoff delay of the background user-id job scheduled in onStop.
     */
    private static final int TTID_BG_RETRY_TIMEOUT = 20; // in seconds

    /**
     * The config keys below are read both from the local configuration and from the server reply.
     * sendRemoteConsentReadyEvent copies four of them into its analytics event.
     */
    static final String CONFIG_KEY_PRIVACY_SETTINGS_URL = "privacySettingsURL";
    private static final String PRIVACY_SETTINGS_DEFAULT_URL = "privacyForm/index.html";

    static final String CONFIG_KEY_PSDK_CONSENT_FORM_VERSION = "consentFormVersion";
    static final String CONFIG_KEY_PSDK_CONSENT_FORM_URL = "consentFormURL";
    static final String CONFIG_KEY_PSDK_USE_TTP_GDPR_POPUPS = "useTTPGDPRPopups";
    static final String CONFIG_KEY_OVERRIDE_CONSENT_MODE = "overrideConsentMode";
    static final String CONFIG_KEY_JURISDICTION = "jurisdiction";

    /**
     * In milliseconds. It is passed to postData and to the background worker as
     * "timeoutParamsKey".
     */
    private static final int SERVER_REQUEST_TIMEOUT = 4000; //timeout for server request 4 sec
    /**
     * Serves as the local storage key, the request JSON key and the reply JSON key for the same
     * user id.
     */
    public  static final String TT_USER_ID = "userId";


    /**
     * Copy-on-write sets let the request thread iterate while other threads register listeners.
     * Adding the same listener twice keeps a single entry.
     */
    private final Set<TTIDProvider.Listener> mTTIDListeners = new CopyOnWriteArraySet<>();
    private final Set<PrivacySettings.Listener> mPrivacySettingsListeners = new CopyOnWriteArraySet<>();
    private String mUserId;
    String mAdvertisingId;
    private boolean mIsLimitAdTrackingEnabled;

    private String mStore;
    /**
     * Gates shouldSendConsentRequest. No server request goes out until advertising info has
     * arrived by either path in getAdInfoAndManageConsent.
     */
    boolean mAdInfoReceived;
    /**
     * Makes only the first onResume start the advertising-info and manageConsent path. Later
     * resumes only retry the user id.
     */
    private boolean mManageConsentCalledFromOnResume;
    /**
     * Stays true until manageConsent passes all its gates once. getUserIdFromServer refuses to run
     * while it is still true, so the id-only request never precedes the full consent request.
     */
    boolean mShouldCallManageConsent;
    private PopupNotifier mPopupNotifier;
    /**
     * Set only when the delegate has received onConsentProcessDone. With a null delegate it stays
     * false.
     */
    private boolean mNotifiedConsentProcessDone;
    private TTPPrivacySettingsDelegate mPrivacySettingsDelegate;
    private TTPFormWebView mTTFormWebViewPrivacySettings;
    /**
     * Set when the privacy settings web view starts and cleared by that view's close delegate. It
     * blocks a second view and makes onBackPressed close the open one.
     */
    private boolean mPrivacyWebViewDisplayed;
    private Analytics mAnalytics;
    /**
     * The server URL, when present and the network is up, takes precedence over the local asset
     * URL in showPrivacySettings.
     */
    private String mServerPrivacySettingsUrl;
    private String mLocalPrivacySettingsUrl;
    private TTPStartup.Prerequisite mConsentStartupPrerequisite;
    private TTPStartup mStartup;
    private TTPAppInfo mAppInfo;
    private boolean mConnected;
    /**
     * Stays true after any failed or non-JSON server reply. This keeps isConsentNeeded false and
     * appears as "failedToConnect" in the analytics event.
     */
    private boolean mFailedToConnect;
    /**
     * Defaults to true. When false, the delegate receives the form type and no built-in form is
     * shown.
     */
    private boolean mUsePSDKGDPRPopups;
    private List<PrivacySettings.ConsentFormListener> mConsentFormListeners;
    private TTPGDPRExplicitConsentWebViewForm mExplicitConsentForm;
    /**
     * A single-thread executor serializes the id-only requests coming from the timer, connectivity
     * broadcasts and onResume.
     */
    private ExecutorService mGetUserIDExecutionPool;
    private Timer mGetUserIDTimer;
    /**
     * Counts timer ticks. stopGetUserIDTimer resets it to 0, so each new timer starts from zero.
     */
    private int mGetUserIDAttempts;
    private String mServerDomain;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private BroadcastReceiver mNetworkBroadcastReceiver;

    /**
     * Holds the effective consent and jurisdiction; every change to it reaches
     * onConsentStateChanged. mServerConsentState keeps the last server override, so that echoing
     * the server's own value back is not reported again.
     */
    private TTPCachedListenableConsentState mConsentState;
    private TTPConsentJurisdictionGDPR consentJurisdictionGDPR;
    private TTPConsentJurisdictionCCPA consentJurisdictionCCPA;
    private TTPConsentState mServerConsentState;

    private TTPLocalStorage mLocalStorage;
    private boolean mNoAdsPurchased;
    private TTPAudience mAudience;

    /**
     * Leaves every field unset, so setup must run before any other method is used.
     */
    TTPConsent() {
    }

    public TTPConsent(TTPServiceManager.ServiceMap serviceMap, TTPAudience audience, JSONObject config, JSONObject globalConfig, boolean noAdsPurchased, TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate) {
        setup(serviceMap, audience, config, globalConfig, noAdsPurchased, ttpPrivacySettingsDelegate);
    }

    @Override
    public String getTTID() {
        return mUserId;
    }

    @Override
    public void registerToTTID(TTIDProvider.Listener listener) {
        mTTIDListeners.add(listener);
        if (!userIdIsEmpty())
            listener.onReceivedTTID(mUserId);
    }

    public void registerToConsent(PrivacySettings.Listener listener) {
        mPrivacySettingsListeners.add(listener);
    }

    private boolean userIdIsEmpty() {
        return mUserId == null || mUserId.isEmpty();
    }


    public boolean isPrivacyWebViewDisplayed() {
        return mPrivacyWebViewDisplayed;
    }

    public String getVersion() {
        return mExplicitConsentForm.getVersion();
    }

    /**
     * Order matters here. The consent state listener, the audience listener and the lifecycle
     * registration are all attached before any server call can run. The startup prerequisite is
     * created here and released later by manageConsentOperation or onConsentStateChanged.
     */
    void setup(TTPServiceManager.ServiceMap serviceMap, TTPAudience audience, JSONObject configuration, JSONObject globalConfig, boolean noAdsPurchased,
               TTPPrivacySettingsDelegate ttpPrivacySettingsDelegate) {
        final TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mPopupNotifier = serviceMap.getService(PopupNotifier.class);
        mStartup = serviceMap.getService(TTPStartup.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        mNotifiedConsentProcessDone = false;
        mManageConsentCalledFromOnResume = false;
        mPrivacyWebViewDisplayed = false;
        mShouldCallManageConsent = true;
        mAudience = audience;
        mConsentFormListeners = new ArrayList<>();
        // Registering this class makes every change to the cached state, including the server
        // override applied in handleServerResponse, flow into onConsentStateChanged.
        mConsentState = new TTPCachedListenableConsentState(mLocalStorage, mAudience);
        mConsentState.addListener(this);
        mServerConsentState = new TTPConsentState();
        mPrivacySettingsDelegate = ttpPrivacySettingsDelegate;
        mAppInfo = appInfo;
        mNoAdsPurchased = noAdsPurchased;
        mLocalPrivacySettingsUrl = PRIVACY_SETTINGS_DEFAULT_URL;

        // Analytics is optional. Only when it is present does it get this class as its TTID
        // provider.
        if (mAnalytics != null)
            mAnalytics.setTTIDProvider(this);
        appLifeCycleMgr.register(this);

        mConsentStartupPrerequisite = mStartup.createStartupPrerequisite();
        mGetUserIDExecutionPool = Executors.newSingleThreadExecutor();

        // Restoring the stored id means a known id makes the timer stop on its first tick, skips
        // the onStop background job and short-circuits getUserIdFromServer.
        mUserId = mLocalStorage.getString(TT_USER_ID);
        Log.d(TAG, "userId=" + mUserId);

        mServerDomain = configuration.optString("serverDomain", DEFAULT_SERVER_DOMAIN);
        Log.d(TAG, "serverDomain=" + mServerDomain);

        mUsePSDKGDPRPopups = configuration.optBoolean(CONFIG_KEY_PSDK_USE_TTP_GDPR_POPUPS , true);
        mStore = globalConfig.optString("store", "google");

        // Re-running manageConsent on audience changes lets a mixed-mode app proceed once the age
        // is set, since shouldSendConsentRequest blocks while the mode is MIXED_UNKNOWN.
        mAudience.addListener(this::manageConsent);

        AssetManager assetManager = TTPFileUtils.getAssetManager(mAppInfo.getActivity());
        // If the asset is missing, the local URL becomes null, and showPrivacySettings can then
        // open only a server-provided URL while online.
        if (!TTPUtils.fileExistsInAssets(mLocalPrivacySettingsUrl, assetManager)) {
            mLocalPrivacySettingsUrl = null;
            Log.e(TAG, "Missing from assets privacySettings.html file.");
        }
        else {
            mLocalPrivacySettingsUrl = "file:///android_asset/" + mLocalPrivacySettingsUrl;
        }


        // This web view backs the explicit consent form. Its close delegate resumes the popups
        // that forwardToConsentFormIfNeeded paused when the form was shown.
        TTPFormWebView webView = createFormWebView();
        webView.setDelegate(result -> {
            if (mPopupNotifier != null)
                mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());

        });
        // "NA" is the version reported until updateParamsFromServer supplies one from the server
        // reply.
        String formVersion = configuration.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, "NA");
        mExplicitConsentForm = new TTPGDPRExplicitConsentWebViewForm(mAppInfo, formVersion, webView);

        // Both handlers share the same cached consent state, and both register their actions on
        // the same web view. Only the GDPR handler receives the explicit consent form.
        consentJurisdictionGDPR = new TTPConsentJurisdictionGDPR(serviceMap, configuration, globalConfig, noAdsPurchased, this, mStore, mServerDomain, mConsentState, this, mExplicitConsentForm);
        consentJurisdictionCCPA = new TTPConsentJurisdictionCCPA(serviceMap, configuration, globalConfig, this, mStore, mServerDomain, mConsentState, this);

        consentJurisdictionGDPR.webFormAddActions(webView);
        consentJurisdictionCCPA.webFormAddActions(webView);

        // On each connectivity change, the receiver records the network state and, when connected,
        // retries the id request. The gates inside getUserIdFromServer still decide whether
        // anything is sent.
        mNetworkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
                Log.d(TAG, "onConnectivityChanged:: connected - " + mConnected);
                if(mConnected) {
                    getUserIdFromServer();
                }
            }
        };

        // Registered on the activity and unregistered in onDestroy, so the two must stay paired on
        // the same context.
        mAppInfo.getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onDestroy() {
        mAppInfo.getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
    }


    void getAdInfoAndManageConsent() {
        // Advertising info may come back synchronously as a return value or later through the
        // callback. Both paths set the same three fields and call manageConsent. If both fire,
        // mShouldCallManageConsent stops a second full request.
        TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), info -> {
                    mAdInfoReceived = true;
                    mAdvertisingId = info.getId();
                    mIsLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
                    manageConsent();
                }
        );
        if (adInfo != null) {
            mAdInfoReceived = true;
            mAdvertisingId = adInfo.getId();
            mIsLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
            manageConsent();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when it closed the open privacy settings view, consuming the back
        // press.
        if (mPrivacyWebViewDisplayed) {
            mTTFormWebViewPrivacySettings.closeWebView(null);
            return true;
        }
        return false;
    }

    public void setConsent(ConsentType consentType) {
        // Changes only the consent type and keeps the current jurisdiction.
        mConsentState.setConsent(consentType, mConsentState.getJurisdictionType());
    }



    /**
     * Both conditions must hold: the age must be known unless the mode is not MIXED_UNKNOWN, and
     * advertising info must have arrived. getUserIdFromServer reuses this gate.
     */
    private boolean shouldSendConsentRequest() {
        if (mAudience.getAudienceMode() == AudienceMode.MIXED_UNKNOWN) {

            Log.v(TAG,  "manageConsent not calling consent since we are mixed mode and age was not set yet.");
            return false;
        }

        if (!mAdInfoReceived)
        {
            Log.v(TAG,  "manageConsent not calling consent we did not receive google ad info yet.");
            return false;
        }

        return true;
    }

    void manageConsent() {
        if(!shouldSendConsentRequest()) {
            return;
        }

        // Pending jurisdiction data is sent first and the consent request is postponed.
        // onServerActionFinished calls manageConsent again, so the flow resumes once a handler
        // reports it is done.
        if (consentJurisdictionCCPA.shouldDelayManageConsent()) {
            consentJurisdictionCCPA.sendPostponedDataToServer();
            return;
        }

        if (consentJurisdictionGDPR.shouldDelayManageConsent()) {
            consentJurisdictionGDPR.sendPostponedDataToServer();
            return;
        }

        if(!mShouldCallManageConsent) {
            Log.v(TAG,  "manageConsent not calling because it was already called.");
            return;
        }

        Log.v(TAG,  "manageConsent called.");
        // The flag is cleared on the calling thread before the worker thread starts. A concurrent
        // trigger such as an audience change or the ad-info callback then returns early instead of
        // sending a second request.
        mShouldCallManageConsent = false;

        runOnThread(this::manageConsentOperation);
    }

    /**
     * Shared by manageConsentOperation and getUserIdFromServer. Both post the same parameters to
     * the same URL with the 4-second timeout.
     */
    Pair<Integer, String> doConsentRequestToServer() throws JSONException {
        Log.d(TAG, "doConsentRequestToServer::");
        HttpConnector httpConnector = createHttpConnector();
        JSONObject jsonObject = createRequestParametersJson();
        return httpConnector.postData(createServerUrlString(), jsonObject.toString(), SERVER_REQUEST_TIMEOUT, true);
    }

    /**
     * Runs on its own thread started by runOnThread, so the blocking HTTP call stays off the
     * caller's thread.
     */
    void manageConsentOperation() {
        Log.d(TAG, "manageConsentOperation: ");
        Pair<Integer, String> responsePair;
        JSONObject jsonObject = null;
        try {
            responsePair = doConsentRequestToServer();
            // Assume failure until handleServerResponse clears this flag, which it does only for a
            // 200 reply with a JSON body. Any other outcome leaves it true, which makes
            // isConsentNeeded() false, so no consent form is shown when offline.
            mFailedToConnect = true;
            jsonObject = handleServerResponse(responsePair);
        } catch (JSONException e) {
            Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
            handleServerFailure();
        }

        // Passes true only when the server answered with 200 and a JSON body.
        mConsentState.serverLoadWasAttempted(!mFailedToConnect);

        // Example: if consent is UNKNOWN under GDPR, the server was reached and no-ads was
        // purchased, the type is NO_PURCHASE. Without the purchase it is ANY. With a known consent
        // or a failed reply it stays NONE.
        ConsentFormType consentFormType = ConsentFormType.NONE;
        if (isConsentNeeded()) {
            if (mNoAdsPurchased)
                consentFormType = ConsentFormType.NO_PURCHASE;
            else
                consentFormType = ConsentFormType.ANY;
        }
        // Logged after the decision so the event carries the chosen form type alongside the
        // failure flag and the server keys.
        sendRemoteConsentReadyEvent(jsonObject, consentFormType);

        Log.v(TAG, "manageConsent: mUsePSDKGDPRPopups - " + mUsePSDKGDPRPopups + ", (mConsentFormUrl != null) - " + (mExplicitConsentForm.getServerParams().getConsentFormUrl() != null));

        if(consentFormType != ConsentFormType.NONE)
            notifyConsentFormWillBeShown();

        forwardToConsentFormIfNeeded(consentFormType);


        // With no form, startup is released right away. Otherwise release waits for
        // onConsentStateChanged to see that consent is no longer needed.
        if (consentFormType == ConsentFormType.NONE) {
            if (!mStartup.isReady()) {
                mConsentStartupPrerequisite.prerequisiteFulfilled();
            }
        }
    }

    /**
     * isConsentNeeded is evaluated again rather than reusing the form type. When the built-in form
     * shows, popups are paused and the delegate hears NONE because the form is handled here. If
     * show returns false, the delegate is not told anything. Without built-in popups, the delegate
     * gets the actual form type to show its own form.
     */
    private void forwardToConsentFormIfNeeded(ConsentFormType consentFormType) {

        if (isConsentNeeded()) {
            if (mUsePSDKGDPRPopups) {
                boolean result = mExplicitConsentForm.show(isNetworkAvailable(), mAppInfo.getActivity(), mAnalytics);
                if (result) {

                    if (mPopupNotifier != null)
                        mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
                    if (mPrivacySettingsDelegate != null)
                        mPrivacySettingsDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
                }
            } else {
                if (mPrivacySettingsDelegate != null)
                    mPrivacySettingsDelegate.onRemoteConsentModeReady(consentFormType);
            }
        } else {
            if (mPrivacySettingsDelegate != null) {
                mPrivacySettingsDelegate.onRemoteConsentModeReady(ConsentFormType.NONE);
            }
        }
    }

    private JSONObject handleServerResponse(Pair<Integer, String> responsePair) throws JSONException {
        Log.d(TAG, "handleServerResponse: "+ responsePair);
        JSONObject jsonObject = null;
        // A reply counts as success only with status 200 and a non-null body. A malformed body
        // throws from the JSONObject constructor before mFailedToConnect is cleared, and the
        // caller catches it.
        if (responsePair != null && responsePair.first.equals(HttpURLConnection.HTTP_OK) && responsePair.second != null) {
            jsonObject = new JSONObject(responsePair.second);
            mFailedToConnect = false;

            mServerPrivacySettingsUrl = jsonObject.optString(CONFIG_KEY_PRIVACY_SETTINGS_URL, null);

            final String consentFormUrl = jsonObject.optString(CONFIG_KEY_PSDK_CONSENT_FORM_URL, null);
            final String consentFormVersion = jsonObject.optString(CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, null);
            mExplicitConsentForm.updateParamsFromServer(consentFormUrl, consentFormVersion);

            // The server id replaces the current one only when non-empty, but the current value is
            // written back to storage either way.
            String serverUserId = jsonObject.optString(TT_USER_ID);
            if (!serverUserId.isEmpty()) {
                mUserId = serverUserId;
            }
            mLocalStorage.setString(TT_USER_ID, mUserId);

            mServerConsentState.setConsent(
                    ConsentType.fromString(jsonObject.optString(CONFIG_KEY_OVERRIDE_CONSENT_MODE, "")),
                    JurisdictionType.fromString(jsonObject.optString(CONFIG_KEY_JURISDICTION, ""))
            );

            // The override is applied only when it parses to a known consent type. Otherwise the
            // locally stored consent stays in effect.
            if(mServerConsentState.getConsentType() != ConsentType.UNKNOWN) {
                mConsentState.setConsent(mServerConsentState.getConsentType(), mServerConsentState.getJurisdictionType());
            }
        } else {
            handleServerFailure();
        }

        // TTID listeners are called after every reply, successful or not, even when the id is
        // unchanged or still empty.
        for (TTIDProvider.Listener listener : mTTIDListeners)
            listener.onReceivedTTID(mUserId);

        return jsonObject;
    }
    /**
     * Example: age 13 gives "13", while an unset age such as -1 gives "0".
     */
    private String getAgeString() {
        int age = mAudience.getAge();

        if (age > -1) {
            return Integer.toString(age);
        }

        return "0";
    }

    private void sendRemoteConsentReadyEvent(JSONObject jsonObject, ConsentFormType consentFormType) {
        Log.d(TAG, "sendRemoteConsentReadyEvent: consentFormType=" + consentFormType + " response=" + jsonObject);
        try {
            JSONObject eventParams = new JSONObject();

            eventParams.put("consentFormType", consentFormType.toString());
            eventParams.put("localConsentMode", mConsentState.getConsentType().toString());
            eventParams.put("failedToConnect", mFailedToConnect);
            eventParams.put("age", getAgeString());
            eventParams.put("audienceMode", mAudience.getAudienceModeStr());
            eventParams.put(CONFIG_KEY_JURISDICTION, mConsentState.getJurisdictionType().toString());

            if (jsonObject != null) {
                // Only these four reply keys are copied, and only when present, so the event never
                // carries the user id from the reply.
                String[] keysToAnalysis = new String[] {CONFIG_KEY_OVERRIDE_CONSENT_MODE, CONFIG_KEY_PSDK_CONSENT_FORM_VERSION, CONFIG_KEY_PRIVACY_SETTINGS_URL , CONFIG_KEY_PSDK_CONSENT_FORM_URL};
                for (String keyToAnalysis : keysToAnalysis) {
                    if (jsonObject.has(keyToAnalysis))
                        eventParams.put(keyToAnalysis, jsonObject.get(keyToAnalysis));
                }
            }

            if(mAnalytics != null) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "displayConsentForm", eventParams, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleServerFailure() {
        Log.e(TAG, "handleServerFailure: manageConsent Failed to get server response - using locally stored mode - " + mConsentState.getConsentType().toString());
    }

    /**
     * Example: UNKNOWN consent under GDPR with a successful reply means consent is needed. The
     * same state after a failed reply does not, so no form is shown offline.
     */
    private boolean isConsentNeeded() {
        return !hasConsent() && !mFailedToConnect;
    }

    /**
     * Either a known consent type or jurisdiction NONE counts as having consent. For example,
     * UNKNOWN consent under jurisdiction NONE returns true.
     */
    boolean hasConsent() {
        boolean isConsentTypeValid = mConsentState.getConsentType() != ConsentType.UNKNOWN;
        boolean isConsentNotRequired = mConsentState.getJurisdictionType() == JurisdictionType.NONE;
        return  isConsentTypeValid || isConsentNotRequired;
    }

    public ConsentType getConsent() {
        return mConsentState.getConsentType();
    }

    public boolean isCcpaJurisdiction() {
        return mConsentState.getJurisdictionType() == JurisdictionType.CCPA;
    }

    public void sendServerData(boolean shouldSendToAnalytics) {
        // Any jurisdiction other than CCPA or GDPR sends nothing.
        if(mConsentState.getJurisdictionType() == JurisdictionType.CCPA) {
           consentJurisdictionCCPA.sendServerData(shouldSendToAnalytics);
        }
        else if (mConsentState.getJurisdictionType() == JurisdictionType.GDPR) {
            consentJurisdictionGDPR.sendServerData(shouldSendToAnalytics);
        }
    }

    public void forgetUser() {
        // Only the GDPR handler is asked to forget the user.
        consentJurisdictionGDPR.forgetUser();
    }

    /**
     * Runs only when consent is NPA or PA. The server URL wins when online and non-empty;
     * otherwise the local asset URL is used. With neither, nothing is shown. The query adds the
     * consent type, store and plugin version.
     */
    public void showPrivacySettings() {
        if ((mConsentState.getConsentType() == ConsentType.NPA) || (mConsentState.getConsentType() == ConsentType.PA)) {
            String privacySettingsUrlToUse = mLocalPrivacySettingsUrl;

            if (isNetworkAvailable()) {
                if (mServerPrivacySettingsUrl != null && !mServerPrivacySettingsUrl.isEmpty()) {
                    privacySettingsUrlToUse = mServerPrivacySettingsUrl;
                }
            }

            if (privacySettingsUrlToUse != null) {
                if (!mPrivacyWebViewDisplayed) {
                    mPrivacyWebViewDisplayed = true;
                    mTTFormWebViewPrivacySettings = createFormWebView();
                    // Closing the view clears the displayed flag so the next call can open a fresh
                    // view.
                    mTTFormWebViewPrivacySettings.setDelegate(result -> {
                        mPrivacyWebViewDisplayed = false;
                        if (mPrivacySettingsDelegate != null)
                            mPrivacySettingsDelegate.onPrivacySettingsPopUpClosed();
                    });

                    // The new view gets the same jurisdiction actions as the consent form web
                    // view.
                    consentJurisdictionCCPA.webFormAddActions(mTTFormWebViewPrivacySettings);
                    consentJurisdictionGDPR.webFormAddActions(mTTFormWebViewPrivacySettings);

                    privacySettingsUrlToUse += "?consentType=" + mConsentState.getConsentType().toString() +
                            "&store=" + mStore + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion();
                    mTTFormWebViewPrivacySettings.start(privacySettingsUrlToUse, mAppInfo.getActivity());
                }
            }
        } else {
            Log.e(TAG, "showPrivacySettings: won't show privacy settings dialog. Consent mode is: " + mConsentState.getConsentType().toString());
        }
    }

    /**
     * Unlike handleServerResponse, this only reads the user id. It stores the id and notifies
     * listeners only when the id is non-empty, and it leaves consent state and form parameters
     * alone.
     */
    private void processAnswerFromServer(Pair<Integer, String> responsePair) throws JSONException {

        Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:responsePair=" + responsePair);

        if (responsePair != null && responsePair.first.equals(HttpURLConnection.HTTP_OK) && responsePair.second != null) {

            JSONObject jsonObject = new JSONObject(responsePair.second);

            final String serverUserId = jsonObject.optString(TT_USER_ID);
            Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:serverUserId=" + serverUserId);

            if (!serverUserId.isEmpty()) {
                mUserId = serverUserId;
                mLocalStorage.setString(TT_USER_ID, serverUserId);
                for (TTIDProvider.Listener listener : mTTIDListeners)
                    listener.onReceivedTTID(mUserId);

            }
        }else {
            Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:failed request");
        }
    }

    private void getUserIdFromServer() {
        Log.d(TAG, "getUserIdFromServer::");

        // The gates are checked when the task runs on the executor, not when it is submitted. They
        // require an empty id, a passing consent gate, no postponed jurisdiction work and a
        // completed first manageConsent.
        mGetUserIDExecutionPool.submit(() -> {
            if (!userIdIsEmpty()) {
                Log.d(TAG, "getUserIdFromServer::userId is not empty");
                return;
            }

            if (!shouldSendConsentRequest()) {
                Log.d(TAG, "getUserIdFromServer::can't request because of the consent conditions");
                return;
            }

            if (consentJurisdictionCCPA.shouldDelayManageConsent() || consentJurisdictionGDPR.shouldDelayManageConsent()) {
                Log.d(TAG, "getUserIdFromServer::can't request because of delayed consent operations");
                return;
            }

            if(mShouldCallManageConsent) {
                Log.v(TAG,  "getUserIdFromServer::can't request because of manageConsent not called yet");
                return;
            }

            try {
                Pair<Integer, String> responsePair = doConsentRequestToServer();
                processAnswerFromServer(responsePair);
            } catch (JSONException e) {
                Log.e(TAG, "getUserIdFromServer::json exception while parsing server response - " + e.getMessage());
            }
        });
    }

    /**
     * The timer first fires after 30 s and then every 30 s. Example: attempts go 1 through 9, each
     * sending a request; on the tenth tick the counter reaches 10 and the timer stops, about 300 s
     * after start. A known id stops it on the next tick.
     */
    private void createGetUserIDTimer() {
        Log.d(TAG, "createGetUserIDTimer::");
        // Cancelling any previous timer also resets the attempt counter, so each resume gets a
        // full set of ticks.
        stopGetUserIDTimer();

        mGetUserIDTimer = new Timer();
        mGetUserIDTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!userIdIsEmpty() || ++mGetUserIDAttempts >= 10) {
                    Log.d(TAG, "createGetUserIDTimer:: will stop");
                    stopGetUserIDTimer();
                } else {
                    Log.d(TAG, "createGetUserIDTimer:: run");
                    getUserIdFromServer();
                }
            }
        }, /*delay*/30 * 1000, /*period*/30 * 1000);

    }

    private void stopGetUserIDTimer() {
        Log.d(TAG, "stopGetUserIDTimer::");
        mGetUserIDAttempts = 0;
        if (mGetUserIDTimer != null) {
            mGetUserIDTimer.cancel();
            mGetUserIDTimer = null;
        }
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.d(TAG, "onResume:: connected - " + mConnected);
        createGetUserIDTimer();

        if (!mManageConsentCalledFromOnResume) {
            mManageConsentCalledFromOnResume = true;
            getAdInfoAndManageConsent();
        } else {
            // mConnected is set only by the connectivity receiver, so it stays false until a
            // broadcast arrives.
            if (mConnected)
                getUserIdFromServer();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop:: ");
        stopGetUserIDTimer();

        // The background job is scheduled only while the id is still unknown. The API level check
        // also covers java.time.Duration, which the platform offers from API 26.
        if (userIdIsEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //bckg work request with restricted network conditions
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();


            // If the JSON cannot be built, the worker receives an empty string as its parameters.
            String jsonParams = "";
            try {
                jsonParams = createRequestParametersJson().toString();
            } catch (JSONException e) {
                Log.e(TAG, "failed createRequestParametersJson-" + e.getMessage());
            }
            Data inputData = new Data.Builder().
                    putString("jsonParamsKey", jsonParams).
                    putString("urlParamsKey", createServerUrlString()).
                    putInt("timeoutParamsKey", SERVER_REQUEST_TIMEOUT).
                    build();

            final OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(TTPUserIdWorker.class)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.LINEAR, Duration.ofSeconds(TTID_BG_RETRY_TIMEOUT))
                    .build();

            // The unique name with APPEND chains a new request after any pending one, so repeated
            // stops queue jobs instead of replacing them.
            WorkManager.getInstance(mAppInfo.getActivity())
                    .enqueueUniqueWork(TTPUserIdWorker.class.getSimpleName(), ExistingWorkPolicy.APPEND, workRequest);

            Log.d(TAG, "onStop:: user id is empty, bckg work request was scheduled");
        }

    }

    /**
     * The change is reported and pushed to the server only when it differs from the server
     * override and did not come from the default implicit state. The flag passed on is true only
     * for user actions.
     */
    @Override
    public void onConsentStateChanged(TTPCachedListenableConsentState.ConsentStateOrigin consentStateOrigin) {
        if(!mConsentState.isEqual(mServerConsentState) && consentStateOrigin != TTPCachedListenableConsentState.ConsentStateOrigin.DefaultImplicit) {

            try {
                JSONObject eventParams = new JSONObject();
                eventParams.put("consentmode", mConsentState.getConsentType().toString());
                eventParams.put(CONFIG_KEY_JURISDICTION, mConsentState.getJurisdictionType().toString());
                if(mAnalytics != null) {
                    mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "setConsent", eventParams, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            sendServerData(consentStateOrigin == TTPCachedListenableConsentState.ConsentStateOrigin.UserAction);
        }

        // Once consent is no longer needed, every listener hears onConsentUpdate on each change.
        // Startup release and onConsentProcessDone run only until the delegate has been told once.
        if (!isConsentNeeded()) {
            for (TTIDProvider.Listener listener : mTTIDListeners) {
                listener.onConsentUpdate();
            }

            for (PrivacySettings.Listener listener : mPrivacySettingsListeners) {
                listener.onConsentUpdate();
            }

            if (mPrivacySettingsDelegate != null)
                mPrivacySettingsDelegate.onConsentUpdate();

            if (!mNotifiedConsentProcessDone) {
                if (!mStartup.isReady()) {
                    mConsentStartupPrerequisite.prerequisiteFulfilled();
                }

                if (!mNotifiedConsentProcessDone) {
                    if (mPrivacySettingsDelegate != null) {
                        Log.v(TAG, "TTPConsentManagerImpl::consent process done with consent: " + mConsentState.getConsentType().toString() + " jurisdiction:" + mConsentState.getJurisdictionType().toString());
                        mPrivacySettingsDelegate.onConsentProcessDone();
                        mNotifiedConsentProcessDone = true;
                    }
                }
            }
        }
    }

    /**
     * Starts a new thread on each call. Tests or subclasses in the package can replace it, since
     * it is not private.
     */
    void runOnThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private HttpConnector createHttpConnector() {
        return mHttpConnectorFactory.createHttpConnector();
    }

    boolean isNetworkAvailable() {
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    TTPFormWebView createFormWebView() {
        return new TTPFormWebView(mStore);
    }

    @Override
    public void onServerActionFinished() {
       manageConsent();
    }

    @Override
    public void onForgetMe() {
        if(mPrivacySettingsDelegate != null) {
            mPrivacySettingsDelegate.onForgetMe();
        }
    }

    public void addConsentFormListener(PrivacySettings.ConsentFormListener consentFormListener) {
        mConsentFormListeners.add(consentFormListener);
    }

    /**
     * Each listener is called on its own new thread, so the calls have no ordering relative to
     * each other or to the form being shown.
     */
    void notifyConsentFormWillBeShown() {
        for (PrivacySettings.ConsentFormListener listener : mConsentFormListeners) {
            Thread notifyThread = new Thread(listener::onConsentFormWillBeShown);
            notifyThread.start();
        }
    }

    /**
     * Example: with a known advertising id and limit-ad-tracking off, "idfa" carries that id. If
     * either condition fails, it is "anonymous". "userId" is omitted entirely while the id is
     * null.
     */
    private JSONObject createRequestParametersJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        if (mUserId != null)
            jsonObject.put(TT_USER_ID, mUserId);

        if (mAdvertisingId != null && !mIsLimitAdTrackingEnabled) {
            jsonObject.put("idfa", mAdvertisingId);
        }
        else {
            jsonObject.put("idfa", "anonymous");
        }

        jsonObject.put("ttClientId", TTPUtils.getTTClientId(mLocalStorage));
        jsonObject.put("age", getAgeString());
        jsonObject.put("audienceMode", mAudience.getAudienceModeStr());
        jsonObject.put("ttpVersion", TTPServiceManager.getTTPVersion());

        return jsonObject;
    }

    /**
     * The domain is used as given, so a configured serverDomain must include any scheme the HTTP
     * connector needs.
     */
    private String createServerUrlString() {
        return mServerDomain + SERVER_PRIVACY_CONFIG_SUBPATH + mStore + "/" + mAppInfo.getAppId();
    }
}
