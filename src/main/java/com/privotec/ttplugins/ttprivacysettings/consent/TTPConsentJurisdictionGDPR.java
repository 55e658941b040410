/*
 * Sends the user's GDPR consent choice and "forget me" requests to a privacy server, and retries
 * them in later sessions when they fail. A send first needs the advertising ID, which is fetched
 * when the app starts. It then builds a JSON body on a new thread, posts it, and stores the
 * outcome under a persisted failure flag. After a request completes, the delegate is told. On each
 * new session the lifecycle listener re-sends whatever is still flagged, and
 * shouldDelayManageConsent holds back consent handling until a flagged send has been tried once in
 * this process. The web form's "setConsent" and "forgetUser" actions lead into this class.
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
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.CrashTool;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPConsentJurisdictionGDPR extends TTPJurisdictionManagerInterface {

	/**
	 * Passed as the timeout argument of both postData calls in this class.
	 */
	private final static int SERVER_REQUEST_TIMEOUT = 4000;

	//server end points
	private final static String PRIVACY_SUBPATH = "/privacy";
	private final static String SERVER_CONSENT_SET_SUBPATH = PRIVACY_SUBPATH + "/rest/consent/user/set";
	private final static String SERVER_FORGET_USER_SUBPATH = PRIVACY_SUBPATH + "/rest/consent/user/forget";

	//preferences keys
	private static final String PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND = "failedServerData";
	/**
	 * Both flags are stored in local storage so a failed send survives an app restart. They are
	 * set to true on any failure and cleared only after an HTTP 200 reply.
	 */
	private static final String PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND = "failedServerForgetRequestSend";

	private TTPLocalStorage mLocalStorage;
	private final Analytics mAnalytics;
	private final CrashTool mCrashTool;
	private HttpConnector createHttpConnector(){
		return mHttpConnectorFactory.createHttpConnector();
	}
	private TTPHttpConnectorFactory mHttpConnectorFactory;
	private TTPCachedListenableConsentState mConsentState;
	private boolean mNoAdsPurchased;
	private String mAdvertisingId;
	private TTPAppInfo mAppInfo;
	private String mStore;

	/**
	 * Each call starts its own new thread with no pool or queue, so a retry and a user request can
	 * be in flight at once. The network posts must stay off the Android main thread.
	 */
	void runOnThread(final Runnable r) {

		Thread thread = new Thread(r);
		thread.start();
	}

	/**
	 * Decides whether the consent version sent to the server comes from the server form params or
	 * the bundled local ones.
	 */
	boolean isNetworkAvailable(){
		return  TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
	}
	/**
	 * Logs under the TTPConsent class name rather than this class's name.
	 */
	private static final String TAG = TTPConsent.class.getSimpleName();
	private String mServerDomain;
	private TTIDProvider mTtidProvider;

	private TTPGDPRExplicitConsentWebViewForm mConsentWebForm;

	public TTPConsentJurisdictionGDPR(TTPServiceManager.ServiceMap serviceMap, JSONObject config,
									  JSONObject globalConfig,
									  boolean noAdsPurchased,
									  TTPJurisdictionManagerInterface.Delegate delegate, String
											  store, String serverDomain, TTPCachedListenableConsentState consentState,
									  TTIDProvider
											  ttidProvider, TTPGDPRExplicitConsentWebViewForm consentWebForm) {
		// Construction sends nothing. Retries and advertising ID loading only start from the
		// lifecycle listener registered below.
		super(delegate);

		TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
		final TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
		this.mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
		mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
		mAnalytics = serviceMap.getService(Analytics.class);
		mCrashTool = serviceMap.getService(CrashTool.class);
		mConsentState = consentState;
		mAppInfo = appInfo;
		mNoAdsPurchased = noAdsPurchased;
		this.mServerDomain = serverDomain;
		mStore = store;
		mTtidProvider = ttidProvider;
		mConsentWebForm = consentWebForm;

		appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
			@Override
			public void onResume(TTPSessionMgr.SessionState state) {
				TTPConsentJurisdictionGDPR.this.onResume(state);
			}
		});
	}

	/**
	 * The synchronous result may be null. In that case mAdvertisingId stays null until the
	 * delegate callback delivers an ID, and until then both sends only set their failure flag.
	 */
	void getAdInfo(){
		TTPAdvertisingIdClient.AdInfo adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(),
				new TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate() {
					@Override
					public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
						mAdvertisingId = adInfo.getId();
					}
				});
		if (adInfo != null) {
			mAdvertisingId = adInfo.getId();
		}
	}

	/**
	 * In-memory only, so they reset with each process. They are set after a request finishes,
	 * whether it succeeded or failed, which makes failedServer...Send return false and lifts the
	 * delay for the rest of the process.
	 */
	private boolean mSendServerDataSendAttempted;
	private boolean mForgetMeSendAttempted;

	/**
	 * True only while the persisted failure flag is set and no send has finished yet in this
	 * process.
	 */
	private boolean failedServerConsentDataSend() {
		return mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false) && !mSendServerDataSendAttempted;
	}
	private boolean failedServerForgetRequestSend() {
		return mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false) && !mForgetMeSendAttempted;
	}

	@Override
	public boolean shouldDelayManageConsent(){
		if (failedServerConsentDataSend()){
			Log.v(TAG, "manageConsent delaying manage consent since need to send consent data to server first");
			return true;
		}
		if (failedServerForgetRequestSend()){
			Log.v(TAG, "manageConsent delaying manage consent since need to send forget data to server first");
			return true;
		}
		return false;
	}

	@Override
	public void sendPostponedDataToServer(){
		Log.d(TAG, "sendPostponedDataToServer::");
		if (failedServerConsentDataSend()) {
			Log.d(TAG, "sendPostponedDataToServer::send consent data to server");
			sendServerData(false);
		}
		if (failedServerForgetRequestSend()) {
			Log.v(TAG, "sendPostponedDataToServer::send forget data to server");
			sendForgetUserRequest(false);
		}
	}

	/**
	 * On APP_START the advertising ID lookup runs before the retries. If that lookup answers later
	 * through its callback, the retries below find a null ID and just re-set their flags.
	 */
	public void onResume(TTPSessionMgr.SessionState state) {
		if (state == TTPSessionMgr.SessionState.APP_START){
			getAdInfo();
		}
		// These checks read only the persisted flags and ignore the attempted flags, so a pending
		// send is retried on every new session until it gets an HTTP 200.
		if (TTPSessionMgr.isNewSession(state)) {

			if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false)) {
				sendServerData(false);
			}

			if (mLocalStorage.getBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false)) {
				sendForgetUserRequest(false);
			}
		}
	}

	@Override
	public void sendServerData(final boolean isUserRequest) {

		// With no ID the flag is set for a later retry, no thread starts and the delegate is not
		// called.
		if (mAdvertisingId == null) {
			Log.d(TAG, "Server Failure - Cannot send Set Consent to server - missing IDFA");
			mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);
			return;
		}

		runOnThread(new Runnable(){

			public void run() {

				try {
					JSONObject json = new JSONObject();
					HttpConnector httpConnector = createHttpConnector();
					if (mTtidProvider.getTTID() != null) {
						json.put("userId", mTtidProvider.getTTID());
					}

					json.put("ttClientId", TTPUtils.getTTClientId(mLocalStorage));
					json.put("idfa", mAdvertisingId);
					json.put("bundleId", mAppInfo.getAppId());
					json.put("store", mStore);

					// An UNKNOWN current type falls back to the cached state's type, so the server
					// is sent the last known choice.
					if (mConsentState.getConsentType() != ConsentType.UNKNOWN) {
						json.put("consentMode", mConsentState.getConsentType().toString());
					} else {
						json.put("consentMode", mConsentState.getCachedState().getConsentType().toString());
					}

					if (isNetworkAvailable()) {
						json.put("consentVersion", mConsentWebForm.getServerParams().getConsentFormVersion());
					} else {
						json.put("consentVersion", mConsentWebForm.getLocalParams().getConsentFormVersion());
					}

					// Reports NO_PURCHASE when the no-ads purchase was made, and ANY otherwise.
					ConsentFormType consentFormType = mNoAdsPurchased ? ConsentFormType.NO_PURCHASE : ConsentFormType.ANY;
					json.put("consentFormType", consentFormType.toString());

					Pair<Integer, String> response = httpConnector.postData(mServerDomain + SERVER_CONSENT_SET_SUBPATH, json.toString(), SERVER_REQUEST_TIMEOUT, true);

					// Only status 200 counts as success. A null response or any other code keeps
					// the flag set for the next session.
					if (response != null && response.first == HttpURLConnection.HTTP_OK) {
						Log.d(TAG, "SetConsent was sent to server successfully");
						Log.d(TAG, "SetConsent params: " + json.toString());
						mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, false);
					} else {
						Log.d(TAG, "Failed sending log to the server. Retrying in the next session");
						mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_CONSENT_DATA_SEND, true);

						// Only a user-initiated send shows the failure dialog. The dialog is
						// posted to the UI thread because this code runs on the worker thread.
						if (isUserRequest) {
							mAppInfo.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showUpdateConsentFailed();
								}
							});
						}
					}
					mSendServerDataSendAttempted = true;
					mDelegate.onServerActionFinished();
				} catch (JSONException e) {
					Log.e(TAG,"json exception while parsing server response - " + e.getMessage());
				}
			}
		});
	}

	private static final String MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED = "Failed to connect to server." +
			" Request to update consent will be resent automatically next time you start the app.";

	private void showUpdateConsentFailed(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
		builder.setMessage(MESSAGE_UPDATE_SERVER_CONSENT_DATA_FAILED)
				.setTitle("Request Failed")
				.setNeutralButton("OK", null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private static final String MESSAGE_FORGET_USER_FAILED = "Failed to connect to server. " +
			"Request to forget will be resent automatically next time you start the app";

	private void showForgetUserFailed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mAppInfo.getActivity());
		builder.setMessage(MESSAGE_FORGET_USER_FAILED)
				.setTitle("Request Failed")
				.setNeutralButton("OK", null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The local client ID is replaced and analytics is told to forget the user before the server
	 * request is queued.
	 */
	public void forgetUser() {
		TTPUtils.replaceClientId(mLocalStorage);
		if (mAnalytics != null) {
			mAnalytics.forgetUser();
		}

		sendForgetUserRequest(true);
	}

	/**
	 * Follows the same flag and retry rules as sendServerData. The body always carries consentMode
	 * NPA and forgetUser true, and adds each optional ID only when its provider exists and returns
	 * a non-null value.
	 */
	private void sendForgetUserRequest(final boolean isUserRequest) {

		if (mAdvertisingId == null) {
			Log.d(TAG, "Forget me was not sent to server - failure");
			mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
			return;
		}

		runOnThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					HttpConnector httpConnector = createHttpConnector();
					json.put("idfa", mAdvertisingId);
					json.put("consentMode", ConsentType.NPA.toString());
					json.put("forgetUser", true);
					json.put("bundleId", mAppInfo.getAppId());
					json.put("store", mStore);
					if (mTtidProvider.getTTID() != null) {
						json.put("userId", mTtidProvider.getTTID());
					}
					if (mCrashTool != null){
						json.put("appCenterInstallId", mCrashTool.getInstallId());
					}
					json.put("ttClientId", TTPUtils.getTTClientId(mLocalStorage));
					if (mAnalytics != null){
						String ddnaUserId = mAnalytics.getCustomerUserId();
						if (ddnaUserId != null){
							json.put("ddnaUserId", ddnaUserId);
						}
						String firebaseInstanceId = mAnalytics.getFirebaseInstanceId();
						if (firebaseInstanceId != null){
							json.put("firebaseInstanceId", firebaseInstanceId);
						}
					}

					Pair<Integer, String> response = httpConnector.postData(mServerDomain + SERVER_FORGET_USER_SUBPATH, json.toString(), SERVER_REQUEST_TIMEOUT, true);

					if (response != null && response.first == HttpURLConnection.HTTP_OK) {
						Log.d(TAG, "Forget me was sent to server successfully");
						mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, false);
					} else {
						if (response != null) {
							Log.e(TAG, "server error for forget request - " + response.first);
						}
						Log.d(TAG, "Forget me was not sent to server - failure");
						mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);

						if (isUserRequest) {
							mAppInfo.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showForgetUserFailed();
								}
							});
						}
					}
					mForgetMeSendAttempted = true;
					mDelegate.onServerActionFinished();
				} catch (JSONException e) {
					Log.e(TAG, "json exception creating request - " + e.getMessage());

					Log.d(TAG, "Forget me was not sent to server - failure");
					mLocalStorage.setBoolean(PERSISTENCY_KEY_FAILED_SERVER_FORGET_REQUEST_SEND, true);
				}
			}
		});
		// Runs on the caller's thread right after the worker starts. A user's forget request
		// therefore switches local consent to NPA at once, whatever the server later replies.
		if (isUserRequest) {
			mConsentState.setConsent(ConsentType.NPA, mConsentState.getJurisdictionType(), TTPCachedListenableConsentState.ConsentStateOrigin.UserAction);
		}
	}

	@Override
	public void webFormAddActions(TTPFormWebView webFormView) {
		TTPFormWebView.TTFormAction setConsentFormAction = new TTPFormWebView.TTFormAction() {
			@Override
			public void doAction(JSONObject params) {
				Log.d(TAG, "mSetConsentFormAction: " + params);
				String consentTypeString = params.optString("consentType", "");
				if (!consentTypeString.isEmpty()) {
					ConsentType consentType = ConsentType.fromString(consentTypeString);
					if (consentType != ConsentType.UNKNOWN){
						mConsentState.setUserExplicitConsent(consentType);
					}
				}
			}
		};

		webFormView.mapAction("forgetUser", new TTPFormWebView.TTFormAction() {
			@Override
			public void doAction(JSONObject params) {
				// The delegate is notified before the local forget steps and the server request
				// begin.
				mDelegate.onForgetMe();
				forgetUser();
			}
		});
		webFormView.mapAction("setConsent", setConsentFormAction);

	}
}
