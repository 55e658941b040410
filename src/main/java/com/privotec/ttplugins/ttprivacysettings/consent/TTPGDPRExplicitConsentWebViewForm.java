/*
 * Chooses which consent form URL the web view loads and which form version is reported.
 * Server-supplied params take priority, and the form bundled in the app assets is the fallback.
 * The local URL is resolved once in the constructor, and server URLs get a "lang" query parameter
 * for the device language. show returns false when neither URL can be used, so callers must handle
 * that case.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPGDPRExplicitConsentWebViewForm {

    private static final String TAG = TTPGDPRExplicitConsentWebViewForm.class.getSimpleName();

	private TTPFormWebView mTTFormWebViewConsentForm;
    private static final String PSDK_CONSENT_POPUP_DEFAULT_URL = "consentForm/index.html";
	private ConsentFormParams mLocalParams;
	private ConsentFormParams mServerParams;

	TTPGDPRExplicitConsentWebViewForm(TTPAppInfo appInfo, String localParamsVersion, TTPFormWebView ttFormWebViewConsentForm){
		AssetManager assetManager = TTPFileUtils.getAssetManager(appInfo.getActivity());
		mLocalParams = new ConsentFormParams(false, true);
		mServerParams = new ConsentFormParams(false, false);
		mLocalParams.setConsentFormVersion(localParamsVersion);
		mLocalParams.setConsentFormUrl(PSDK_CONSENT_POPUP_DEFAULT_URL);
		if (!TTPUtils.fileExistsInAssets(mLocalParams.getConsentFormUrl(), assetManager)) {
			mLocalParams.setConsentFormUrl(null);
			Log.e(TAG, "Missing from assets consentPopup.html file.");
		} else {
			mLocalParams.setConsentFormUrl("file:///android_asset/" + mLocalParams.getConsentFormUrl());
		}
		mTTFormWebViewConsentForm = ttFormWebViewConsentForm;
	}

	/**
	 * Uses the server version once updateParamsFromServer has set a non-null one, and otherwise
	 * the version passed to the constructor.
	 */
	public String getVersion(){
	    return mServerParams.getConsentFormVersion() != null? mServerParams.getConsentFormVersion() : mLocalParams.getConsentFormVersion();
    }

	/**
	 * The URL goes through setConsentFormUrl, so a non-null server URL gets the lang parameter
	 * appended.
	 */
	public void updateParamsFromServer(String url, String version){
		mServerParams.setConsentFormUrl(url);
		mServerParams.setConsentFormVersion(version);

	}
	public TTPFormWebView getWebView(){
		return mTTFormWebViewConsentForm;
	}

	public ConsentFormParams getServerParams(){
		return mServerParams;
	}
	public ConsentFormParams getLocalParams(){
		return mLocalParams;
	}

    /**
     * Returns false only when the URL to use is null. The server URL is used only when the network
     * is available and the URL is non-empty; otherwise the local URL is used.
     */
    boolean show(boolean networkAvailable, Activity activity, Analytics analytics) {
	    boolean useServerUrl = networkAvailable && mServerParams.getConsentFormUrl() != null && !mServerParams.getConsentFormUrl().isEmpty();
	    // Reaching this point means the form can't be shown, so a "consentUrlIsNull" analytics
	    // event is logged when analytics is available.
	    if (!useServerUrl && mLocalParams.getConsentFormUrl() == null ) {
            Log.w(TAG, "Consent form URL is null, app will not resume.");
			try {
				JSONObject json = new JSONObject();
				json.put ("consentUrlIsNull",true);
				if (analytics != null){
					analytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS,"consentUrlIsNull",json,false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
        }

	    if (useServerUrl){
            mTTFormWebViewConsentForm.start(mServerParams.getConsentFormUrl(), activity);
        } else {
            mTTFormWebViewConsentForm.start(mLocalParams.getConsentFormUrl(), activity);
        }
        return true;
    }


	public static class ConsentFormParams{
		private String mConsentFormUrl;
		private String mConsentFormVersion;
		private boolean mTest;
		private boolean mLocalConsent;

		public void setConsentFormVersion(String consentFormVersion){
			mConsentFormVersion = consentFormVersion;
		}
		public String getConsentFormVersion() {
			return mConsentFormVersion;
		}

		public ConsentFormParams(boolean test, boolean localConsent){
			mTest = test;
			mLocalConsent = localConsent;
		}

		/**
		 * Only non-local params rewrite the URL. A null URL is stored as it is.
		 */
		public void setConsentFormUrl(String consentFormUrl) {
			mConsentFormUrl = consentFormUrl;
			if (mConsentFormUrl != null && !mLocalConsent) {
				mConsentFormUrl = getUrlAppendingSupportedLocaleParameter(consentFormUrl);
			}
		}

		public String getConsentFormUrl() {

			return mConsentFormUrl;
		}

		private String getUrlAppendingSupportedLocaleParameter(String consentFormUrl) {

			try {
				URI uri = new URI(consentFormUrl);
				String query = "lang=" + getSupportedLocale();
				if (uri.getQuery() != null) {
					query = uri.getQuery() + "&" + query;
				}
				URI newUri = new URI(uri.getScheme(),
						null, uri.getHost(), uri.getPort(), uri.getPath(), query, uri.getFragment());

				return newUri.toString();
			} catch (URISyntaxException ignored) {
			}

			return consentFormUrl;
		}

		/**
		 * Keeps the part of the default language before any hyphen, and uses it only if it is in
		 * the ten-code set. For example, "de" stays "de" while "ja" becomes "en". When mTest is
		 * set, the logging is skipped.
		 */
		private String getSupportedLocale() {

			Set<String> supportedLocales = new HashSet<>(Arrays.asList("en", "es", "fr", "it", "de", "ru", "tr", "pl", "pt", "uk"));
			String language = Locale.getDefault().getLanguage();
			if (!mTest) {
				Log.d(TAG, "getSupportedLocale::languge=" + language);
			}
			String res = language.split ("-")[0];

			if (!mTest) {
				Log.d(TAG, "getSupportedLocale::locale=" + res);
			}
			if (!supportedLocales.contains(res)) {
				res = "en";
				if (!mTest) {
					Log.d(TAG, "getSupportedLocale::locale is not supported, will use en");
				}
			}
			return res;
		}
	}
}
