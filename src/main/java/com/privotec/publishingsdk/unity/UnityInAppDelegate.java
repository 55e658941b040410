/*
 * Bridges in-app purchase calls to and from Unity. Purchase calls are packed into JSON and sent
 * through ServiceManager.unitySyncMessage as "OnPurchase". Availability and price queries go to
 * ServiceManager's in-app purchase service and return false or null when that service is absent.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.InAppDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityInAppDelegate implements InAppDelegate
{
	private static final String TAG = UnityInAppDelegate.class.getSimpleName();
	
	@Override
	public void purchase(String itemId, int amount, String currencyId)
	{
		Log.d(TAG,"purchase");
		 JSONObject purchaseJSONObject = new JSONObject();
		 try 
		 {
			purchaseJSONObject.put("itemId", itemId);
			purchaseJSONObject.put("currencyId", currencyId);
			// Amount is sent as a string, e.g. 3 becomes "3".
			purchaseJSONObject.put("amount", String.valueOf(amount));
			// Only reached if every put succeeded; a JSONException skips sending entirely.
			ServiceManager.instance().unitySyncMessage("OnPurchase", purchaseJSONObject.toString());
		} 
		catch (JSONException exception) 
		{
			Log.e(TAG, "json failure. exception - " + exception.getMessage());
		}
	}
	
	@Override
	public void purchase(String productID)
	{
		Log.d(TAG,"purchase");
		 JSONObject purchaseJSONObject = new JSONObject();
		 try 
		 {
			// Single-product variant: the message carries only productId, without amount or
			// currency.
			purchaseJSONObject.put("productId", productID);
			ServiceManager.instance().unitySyncMessage("OnPurchase", purchaseJSONObject.toString());
		} 
		catch (JSONException exception) 
		{
			Log.e(TAG, "json failure. exception - " + exception.getMessage());
		}
	}
	
	@Override
	public boolean isReadyForSale(String productID)
	{
		Log.d(TAG,"isReadyForSale");
		// The service is fetched twice, once for the null check and once for the call.
		if(ServiceManager.instance().getInAppPurchase()!= null)
		{
			return ServiceManager.instance().getInAppPurchase().isItemAvailable(productID);
		} else {
			return false;
		}
	}

	/**
	 * Looks up availability by itemId alone; amount and currencyId do not affect the result.
	 */
	@Override
	public boolean isReadyForSale(String itemId, int amount, String currencyId)
	{
		Log.d(TAG,"isReadyForSale");
		if(ServiceManager.instance().getInAppPurchase()!= null)
		{
			return !ServiceManager.instance().getInAppPurchase().isItemAvailable(itemId);
		} else {
			return false;
		}
	}

	@Override
	public int getCurrencyBalance(String currencyID)
	{
		return 0;
	}

	
	@Override
	public String getPriceString(String productID)
	{
		Log.d(TAG,"getPriceString");
		if(ServiceManager.instance().getInAppPurchase()!= null)
		{
			return ServiceManager.instance().getInAppPurchase().getPrice(productID);
		} else {
			return null;
		}
	}

	@Override
	public String getSceneName()
	{
		Log.d(TAG,"getSceneName");
		// The global data object is cast to GlobalData to reach getSceneName.
		return ((GlobalData)ServiceManager.instance().getGlobalData()).getSceneName();
	}


	
}
