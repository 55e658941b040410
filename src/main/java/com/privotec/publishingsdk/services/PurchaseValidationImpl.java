/*
 * Checks a store purchase token against a remote validation service, reports the outcome to
 * analytics and hands it back to a caller-supplied delegate. Settings come from the
 * "purchaseValidation" configuration section. They are read once at construction and again
 * whenever the shared configuration fetcher reports a refresh. validateReceiptAndReport first runs
 * quick checks on the calling thread and answers the delegate at once if one fails. Otherwise it
 * builds and Base64-encodes a receipt and posts it from a new thread. Every exit of that thread's
 * run method goes through sendAnalyticsAndNotify.
 */
package com.privotec.publishingsdk.services;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.AnalyticsExt;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseValidationImpl implements ConfigurationFetcherDelegate, PurchaseValidation
{
	/**
	 * Outcome sent to analytics; sendAnalyticsAndNotify maps VALID to "yes", INVALID to "no", and
	 * UNKNOWN to "no response" (no reply, or a status other than 200).
	 */
	private enum ValidationStatus
    {
        RECEIPT_VALID,
        RECEIPT_INVALID,
        RECEIPT_UNKNOWN
    }
    
	private final PublishingSDKAppInfo mAppInfo;
	private final String mStore;
	private final ConfigurationFetcherHelper mConfigurationFetcher;
	
	/**
	 * Success flag given to the delegate when the service gives no reply or a status other than
	 * 200. Only configure writes these settings, under this object's lock;
	 * validateReceiptAndReport and the worker thread read them without the lock.
	 */
	private boolean mResponseInCaseServerFailure;
	private boolean mActive;
	/**
	 * Seconds; converted to milliseconds when the request is posted.
	 */
	private float mTimeoutInterval;
	/**
	 * Success flag given to the delegate when mActive is false, so the caller decides how an
	 * inactive service is treated.
	 */
	private boolean mResponseInCaseServiceNotActive;
	/**
	 * Selects the server in getServerUrl; null means the default server.
	 */
	private String mAccount;
	
	public static final String TAG = PurchaseValidationImpl.class.getSimpleName();
	/**
	 * Keys looked up in the purchaseValidation configuration section.
	 */
	public static final String PSDK_PURCHASE_VALIDATION_ACTIVE = "active";
	public static final String PSDK_RESPONSE_IN_CASE_SERVER_FAILURE = "responseInCaseServerFailure";
	public static final String PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE = "responseInCaseServiceNotActive";
	public static final String PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL = "timeoutInterval";
	public static final String PSDK_PURCHASE_VALIDATION_ACCOUNT = "account";

  public PurchaseValidationImpl( final PublishingSDKAppInfo appInfo , final String store , Map<String, Object> configuration)
  {
    mAppInfo = appInfo;
	mStore = store; //should be "google"
	// Helper built over the passed map and the section name; configure reads every setting through
	// it.
	mConfigurationFetcher = new ConfigurationFetcherHelper(configuration, "purchaseValidation");
	
	
	// Runs before registration, so every field holds a value before any refresh callback can
	// arrive.
	configure();
	// After registration, onConfigurationFetched re-runs configure each time the shared
	// configuration is fetched again.
	ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
  }
	
  /**
   * Defaults when a key is absent: server-failure answer false, active true, timeout 30 seconds,
   * inactive answer true.
   */
  private void configure()
  {
	  synchronized(this)
	  {
		  mResponseInCaseServerFailure = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVER_FAILURE, false);
		  mActive = mConfigurationFetcher.getBool(PSDK_PURCHASE_VALIDATION_ACTIVE, true);
		  mTimeoutInterval = mConfigurationFetcher.getFloat(PSDK_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL, 30);
		  mResponseInCaseServiceNotActive = mConfigurationFetcher.getBool(PSDK_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE, true);
		  mAccount = mConfigurationFetcher.getString(PSDK_PURCHASE_VALIDATION_ACCOUNT);
	  }
  }

    /**
     * The early checks run in a fixed order: inactive service, store other than "google", missing
     * product id, then missing token. Each failure answers the delegate synchronously, replacing a
     * null price or currency with "NA". Later answers on the worker thread pass price and currency
     * through unchanged, nulls included.
     */
    @Override
    public void validateReceiptAndReport(final PurchaseValidationDelegate delegate , String purchaseToken, String price, String currency, String prodId)
    {
    	
    	if(!mActive)
    	{
    		Log.e(TAG , "validateReceiptAndReport active = false. will not validate.");
    		delegate.validationResponse(price != null ? price : "NA",currency != null ? currency : "NA",prodId != null ? prodId : "NA", mResponseInCaseServiceNotActive);
    		return;
    	}
    	
    	if(!mStore.equals("google"))
    	{
    		Log.e(TAG , "validateReceiptAndReport store = " + mStore + ",will not validate.");
    		delegate.validationResponse(price != null ? price : "NA",currency != null ? currency : "NA",prodId != null ? prodId : "NA", false);
    		return;
    	}
    	
    	final String productId = prodId;
    	
    	if(productId == null || productId.isEmpty())
    	{
    		Log.e(TAG , "validateReceiptAndReport missing in productId - will not validate.");
    		delegate.validationResponse(price != null ? price : "NA",currency != null ? currency : "NA","NA", false);
    		return;
    	}
    	
    	if(purchaseToken == null || purchaseToken.isEmpty())
    	{
    		Log.e(TAG , "validateReceiptAndReport missing in purchaseToken - will not validate.");
    		delegate.validationResponse(price != null ? price : "NA",currency != null ? currency : "NA",productId, false);
    		return;
    	}
    	
    	
		String encodedRecipt = null;
		try
		{
			String receipt;
			// Receipt is a JSON object whose "json" field holds a second JSON document as an
			// escaped string: empty orderId, signature and developerPayload, zero purchaseTime and
			// purchaseState, plus the app id, product id and token.
			receipt = "{\"json\":\"{\\\"orderId\\\": \\\"\\\"," +
			"\\\"packageName\\\":\\\""+ mAppInfo.getAppId()+ "\\\"," +
			"\\\"productId\\\":\\\"" + productId +"\\\"," +
			"\\\"purchaseTime\\\":0," +
			"\\\"purchaseState\\\":0," +
			"\\\"purchaseToken\\\":\\\""+ purchaseToken +"\\\"" +
			"}\",\"signature\":\"\",\"developerPayload\":\"\"}";
			// NO_WRAP keeps the Base64 text on one line; the exception is only thrown if the
			// "UTF-8" charset name cannot be resolved.
			encodedRecipt = new String(Base64.encode(receipt.getBytes(), 0, receipt.length(), Base64.NO_WRAP), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG , "validateReceiptAndReport failed to encode purchaseToken - err: " + e.getLocalizedMessage());
			encodedRecipt = null;
		}
		
		if(encodedRecipt == null)
    	{
    		Log.e(TAG , "validateReceiptAndReport failed to encode purchaseToken - will not validate.");
    		delegate.validationResponse(price != null ? price : "NA",currency != null ? currency : "NA", productId, false);
    		return;
    	}

		// Final copies so the anonymous Runnable can capture them.
		final String encodedReceipt = encodedRecipt;
    	final String priceFinal = price;
    	final String currencyFinal = currency;

        // The network call runs off the caller's thread, so this method returns before the answer
        // arrives and the delegate is called later on this worker thread.
        Thread purchaseValidationRun = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    HttpConnector httpConnector = new HttpConnector();
                    JSONObject pvData = new JSONObject();

                    //receipt
                    pvData.put("receipt", encodedReceipt);

                    //platform

                    pvData.put("platform", "Android");

                    //iapBundleID
                    pvData.put("iapBundleId" , productId);

                    //appBundleID
                    pvData.put("appBundleId" , mAppInfo.getAppId());

                    //send subscription start
                    pvData.put("dontSendSubscriptionStart", true);

                    //nonce
                    String nonceString = UUID.randomUUID().toString();
                    // Random per-request nonce; the reply must carry SHA256 of "tt-" plus this
                    // nonce as nonce_alt, checked below.
                    pvData.put("nonce", nonceString);

                    //ttID
                    String ttid =  ServiceManager.instance().getUserData().getUserId();
                    // A missing user id is sent as "NA" rather than omitted.
                    if(ttid == null)
                    {
                        ttid = "NA";
                    }
                    pvData.put("ttID" , ttid);

                    // Timeout converted to milliseconds and truncated to int, e.g. 30 gives 30000
                    // and 2.5 gives 2500.
                    Pair<Integer , String> serviceResponse = httpConnector.postData(getServerUrl(), pvData.toString() , (int)(1000 * mTimeoutInterval) , false);

                    // No reply or a status other than 200 is reported as UNKNOWN, with the
                    // configured server-failure flag as the delegate's answer and no
                    // valid-purchase event.
                    if(serviceResponse == null || serviceResponse.first != 200)
                    {
                        Log.e(TAG, "validateReceiptAndReport Error from validation service code: " + ( serviceResponse == null ? "none" : serviceResponse.first));
                        sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN, mResponseInCaseServerFailure, priceFinal,currencyFinal,productId, delegate, false);
                        return;
                    }

                    // A body that is not JSON throws JSONException, which ends in the INVALID
                    // report below.
                    JSONObject parsedResponse = new JSONObject(serviceResponse.second);

                    Log.v(TAG, "validateReceiptAndReport Recevied receponse form validation service: " + parsedResponse.toString());

                    // org.json getString throws JSONException when the key is absent, so a reply
                    // without nonce_alt is also reported INVALID.
                    String nonce_alt = parsedResponse.getString("nonce_alt");
                    String computedNonceAlt = Utils.SHA256("tt-" + nonceString);
                    // On a nonce mismatch the verified flag is never read; control falls through
                    // to the INVALID report after the try block.
                    if(nonce_alt == null || computedNonceAlt == null || !nonce_alt.equals(computedNonceAlt))
                    {
                        //response does not came from real server.
                        Log.e(TAG, "validateReceiptAndReport response did not come from authenticate server");
                    }
                    else {
                        boolean verified = parsedResponse.getBoolean("verified");
                        if (verified) {
                            Log.v(TAG, "validateReceiptAndReport: verified");
                            // The only path that reports VALID, answers true and sends the
                            // valid-purchase event.
                            sendAnalyticsAndNotify(ValidationStatus.RECEIPT_VALID, true, priceFinal, currencyFinal, productId, delegate, true);
                            return;
                        }else
                        {
                            // A missing "error" key throws JSONException here; the outcome is
                            // still INVALID.
                            String error = parsedResponse.getString("error");
                            if(error != null)
                            {
                                Log.e(TAG, "validateReceiptAndReport verification failed err: " + error);
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e(TAG, "failed to validate purchase due to internal error");
                    e.printStackTrace();
                }

                // Reached after a nonce mismatch, verified false, or any JSONException.
                Log.e(TAG, "validateReceiptAndReport reciept invalid, validation failed");
                sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID, false, priceFinal, currencyFinal, productId, delegate, false);
            }
        });

        purchaseValidationRun.start();

    }
	
	/**
	 * Account names are compared ignoring case; a null or unmatched account keeps the default
	 * server. The URL is resolved on each request, so a configuration refresh affects later
	 * validations.
	 */
	private String getServerUrl()
	{
		//default url
		String url = "https://rvs.example/check";
		
		if(mAccount != null)
		{
			if(mAccount.equalsIgnoreCase("PrivoTec"))
			{
				url = "https://rvs-a.example/check";
			}
			else if(mAccount.equalsIgnoreCase("Coco Play"))
			{
				url = "https://rvs-b.example/check";
			}
			else if(mAccount.equalsIgnoreCase("Sunstorm"))
			{
				url = "https://rvs-c.example/check";
			}
		}
		
		Log.d(TAG, "getServerUrl return " + url);
		
		return url;
	}

	
	/**
	 * successFlag is independent of status, so an UNKNOWN result can still answer true when the
	 * server-failure setting is true. Without an analytics service, reporting is skipped but the
	 * delegate is still notified.
	 */
	private void sendAnalyticsAndNotify(ValidationStatus status , boolean successFlag , String price , String currency , String productId , PurchaseValidationDelegate delegate , boolean sendPurchaseValidEvent)
	{
		
		//send purchase status analytics.
        AnalyticsExt analytics = (AnalyticsExt)ServiceManager.instance().getAnalytics();
        if(analytics != null)
        {
	        String statusString = "unknown";
	
	        switch (status)
	        {
	            case RECEIPT_VALID:
	                statusString = "yes";
	                break;
	
	            case RECEIPT_INVALID:
	                statusString = "no";
	                break;
	
	            case RECEIPT_UNKNOWN:
	                statusString = "no response";
	                break;
	        }
	
	        analytics.reportPurchaseStatus(price , currency, productId, statusString);
	        
	        if(sendPurchaseValidEvent)
	        {
	        		 analytics.reportValidPurchase(price , currency, productId);
	        }
        
        }

        //notify app.
        delegate.validationResponse(price,currency,productId, successFlag);
	}


	/**
	 * Every setting is re-read whatever the error flag says.
	 */
	@Override
	public void onConfigurationFetched(boolean error) {
		configure();
	}

	@Override
	public void onConnectivityChanged() {
		
	}
	
}
