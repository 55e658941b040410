/*
 * Handles the CCPA do-not-sell choice. A web form action sets explicit user consent, and the mode
 * is posted to the privacy server together with the advertising and client identifiers. A stored
 * failure flag marks a post that still has to be sent: it delays manageConsent, drives
 * sendPostponedDataToServer, and is retried at each new session on resume. The advertising id is
 * fetched at app start and must be present before any post. As a consent listener, the class
 * writes a gad_rdp storage value of 1 for a non-implicit NPA or UA mode under CCPA, and 0
 * otherwise.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.app.AlertDialog;
import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAdvertisingIdClient;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.JurisdictionType;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConsentJurisdictionCCPA extends TTPJurisdictionManagerInterface implements TTPCachedListenableConsentState.Listener  {

    private static final int SERVER_REQUEST_TIMEOUT = 4000;
    private static final String PRIVACY_SUBPATH = "/privacy";
    private static final String SERVER_CCPA_SET_SUBPATH = "/privacy/rest/ccpa/user/set";
    /**
     * The flag is set after a failed or impossible post and cleared after a 200 response; it
     * persists across launches so a later session retries.
     */
    private static final String PERSISTENCY_KEY_FAILED_SERVER_CCPA_DATA_SEND = "failedServerDataCcpa";
    private static final String TAG = TTPConsent.class.getSimpleName();

    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private TTPLocalStorage mLocalStorage;
    private TTPAppInfo mAppInfo;
    private String mAdvertisingId;
    /**
     * Set once any post finishes on the worker thread. After that, failedServerCCPADataSend
     * returns false for the rest of this instance's life, whether or not the post succeeded.
     */
    private boolean mSendServerDataCcpaSendAttempted = false;

    private TTPCachedListenableConsentState mConsentState;

    private static final String MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED = "Failed to connect to server. Request to update do not sell will be sent automatically next time you start the app.";

    private String mServerDomain;
    private String mStore;
    private TTIDProvider mTTIDProvider;

    /**
     * Registers itself as a consent listener and as a resume listener, so the lifecycle manager
     * drives ad id fetching and retry posts through onResume.
     */
    public TTPConsentJurisdictionCCPA(TTPServiceManager.ServiceMap serviceMap, JSONObject config, JSONObject globalConfig, TTPJurisdictionManagerInterface.Delegate delegate, String store, String serverDomain, TTPCachedListenableConsentState consentState, TTIDProvider ttIdProvider) {
        super(delegate);
        mStore = store;
        mServerDomain = serverDomain;
        mTTIDProvider = ttIdProvider;

        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);

        mConsentState = consentState;
        mConsentState.addListener(this);

        mAppInfo = appInfo;

        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                TTPConsentJurisdictionCCPA.this.onResume(sessionState);
            }
        });
    }
    /**
     * True only if storage holds the failure flag and no post has been attempted in this instance.
     * For example, a flag left true by the last launch with nothing sent yet gives true; after one
     * attempt it gives false.
     */
    private boolean failedServerCCPADataSend() {
        boolean shouldRetryServerCCPADataSend = mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CCPA_DATA_SEND, false);

        if (mSendServerDataCcpaSendAttempted) {
            shouldRetryServerCCPADataSend = false;
        }

        return shouldRetryServerCCPADataSend;
    }

    @Override
    public boolean shouldDelayManageConsent() {
        // Delaying lets the pending post go out before the consent form is managed.
        if (failedServerCCPADataSend()) {
            Log.v(TAG, "manageConsent delaying manage consent since need to send ccpa data to server first");
            return true;
        }
        return false;
    }

    @Override
    public void sendPostponedDataToServer() {
        Log.d(TAG, "sendPostponedDataToServer::");

        if (failedServerCCPADataSend()) {
            sendServerData(false);
        }
    }

    /**
     * Starts a new thread for each call, so the network post never runs on the caller's thread.
     */
    void runOnThread(Runnable r) {
        Thread t = new Thread(r);
        t.start();
    }

    private HttpConnector createHttpConnector() {
        return mHttpConnectorFactory.createHttpConnector();
    }

    /**
     * Takes the id from the immediate result when one is returned, and again from the delegate
     * whenever the client reports an update. Until either happens, mAdvertisingId stays null and
     * sendServerData refuses to post.
     */
    void getAdInfo() {

        TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate() {

            @Override
            public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
                mAdvertisingId = adInfo.getId();
            }
        });

        if (adInfo != null) {
            mAdvertisingId = adInfo.getId();
        }
    }

    @Override
    public void webFormAddActions(TTPFormWebView formWebView) {

        TTPFormWebView.TTFormAction setCcpaFormAction = new TTPFormWebView.TTFormAction() {
            @Override
            public void doAction(JSONObject targetParams) {
                Log.d(TAG, "mSetCcpaFormAction: " + targetParams);

                // A missing consentType gives an empty string, and the action does nothing; a
                // string that parses to UNKNOWN is ignored as well.
                String consentType = targetParams.optString("consentType", "");

                if(!consentType.isEmpty()) {
                    ConsentType consentTypeFromString = ConsentType.fromString(consentType);
                    if(consentTypeFromString != ConsentType.UNKNOWN) {
                        // The choice enters the shared consent state, whose listeners include this
                        // class through onConsentStateChanged.
                        mConsentState.setUserExplicitConsent(consentTypeFromString);
                    }
                }
            }
        };

        // The web form invokes this action by the name setDoNotSell.
        formWebView.mapAction("setDoNotSell", setCcpaFormAction);
    }

    /**
     * Without an advertising id, nothing is sent and the failure flag is set for a later retry.
     * Otherwise the post runs on a new thread, and isTriggeredByLoadForm only decides whether a
     * failure shows a dialog.
     */
    @Override
    public void sendServerData(boolean isTriggeredByLoadForm) {

        Log.d(TAG, "sendServerCcpaData: ");
        if (mAdvertisingId == null) {
            Log.d(TAG, "Server Failure - Cannot send CCPA data to server - missing IDFA");
            mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CCPA_DATA_SEND, true);
            return;
        }

        runOnThread(new Runnable() {
            @Override
            public void run() {

                try {
                    JSONObject params = new JSONObject();
                    HttpConnector httpConnector = createHttpConnector();
                    // userId is included only when a TTID is available.
                    if (mTTIDProvider.getTTID() != null) {
                        params.put("userId", mTTIDProvider.getTTID());
                    }
                    params.put("ttClientId", TTPUtils.getTTClientId(mLocalStorage));
                    params.put("idfa", mAdvertisingId);
                    params.put("bundleId", mAppInfo.getAppId());
                    params.put("store", mStore);
                    String consentType;

                    // The live mode is preferred; when it is UNKNOWN, for example before the
                    // server load settles the state, the stored mode is sent instead.
                    if(mConsentState.getConsentType() != ConsentType.UNKNOWN) {
                        consentType = mConsentState.getConsentType().toString();
                    } else {
                        consentType = mConsentState.getCachedState().getConsentType().toString();
                    }

                    params.put("mode", consentType);

                    Pair<Integer, String> response = httpConnector.postData(mServerDomain + SERVER_CCPA_SET_SUBPATH, params.toString(), SERVER_REQUEST_TIMEOUT, true);
                    // Only HTTP 200 clears the flag; a null response or any other status, such as
                    // 500, sets it.
                    if (response != null && response.first == HttpURLConnection.HTTP_OK) {
                        Log.d(TAG, "SetConsent was sent to server successfully");
                        Log.d(TAG, "SetConsent params: " + params.toString());

                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CCPA_DATA_SEND, false);
                    } else {
                        Log.d(TAG, "Failed sending log to the server. Retrying in the next session");
                        mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CCPA_DATA_SEND, true);

                        if (isTriggeredByLoadForm) {

                            // The dialog is shown through the activity's UI thread because this
                            // code runs on the worker thread.
                            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showUpdateConsentFailed();
                                }
                            });
                        }

                    }
                    // Marked after both success and failure, then the delegate is told; a
                    // JSONException skips both steps.
                    mSendServerDataCcpaSendAttempted = true;
                    mDelegate.onServerActionFinished();
                } catch (JSONException e) {
                    Log.e(TAG, "json exception while parsing server response - " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows a modal alert on the app's current activity with a single OK button that only closes
     * it.
     */
    private void showUpdateConsentFailed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
        builder.setMessage(MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED).setTitle("Request Failed").setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The ad id is fetched only on APP_START, while a retry post goes out on each new session
     * whose stored flag is set. If the id is still null at that point, sendServerData only sets
     * the flag again.
     */
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            getAdInfo();
        }

        if (TTPSessionMgr.isNewSession(sessionState)) {
            if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CCPA_DATA_SEND, false)) {
                sendServerData(false);
            }
        }
    }

    @Override
    public void onConsentStateChanged(TTPCachedListenableConsentState.ConsentStateOrigin consentStateOrigin) {
        // Changes under any jurisdiction other than CCPA leave gad_rdp untouched.
        if(mConsentState.getJurisdictionType() != JurisdictionType.CCPA) {
            return;
        }

        boolean restrictDataProcessing = false;
        // Implicit defaults never restrict. For example, a default NPA for an adult writes 0,
        // while the same NPA chosen by the user writes 1.
        if (consentStateOrigin != TTPCachedListenableConsentState.ConsentStateOrigin.DefaultImplicit) {
            if (mConsentState.mConsentModeForJurisdiction == ConsentType.NPA || mConsentState.mConsentModeForJurisdiction == ConsentType.UA) {
                restrictDataProcessing = true;
            }
        }

        Log.d(TAG, "onConsentStateChanged : setConsentAdMobCCPA gotConsent " + (restrictDataProcessing ? "NO" : "YES"));
        mLocalStorage.setInt("gad_rdp", restrictDataProcessing ? 1 : 0);
    }
}
