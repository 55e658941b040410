/*
 * Forwards engagement results from analytics to the Unity side as an "OnRequestEngagementComplete"
 * message carrying a JSON string.
 */
package com.privotec.publishingsdk.unity;

import android.util.Log;

import com.privotec.publishingsdk.services.AnalyticsDelegate;

import org.json.JSONObject;

public class UnityAnalyticsDelegate implements AnalyticsDelegate
{

	private static final String TAG = UnityAnalyticsDelegate.class.getSimpleName();
	
	@Override
	public void onRequestEngagementComplete(String decisionPoint,
			JSONObject parameters) {

		Log.d(TAG,"onRequestEngagementComplete " + decisionPoint);
		
		// Built by concatenation; decisionPoint is inserted as given between quotes, and null
		// parameters become an empty object.
		String messageData = "{ \"decisionPoint\":\"" + decisionPoint + "\", \"parameters\":" + (parameters != null ? parameters.toString() : "{}" ) + "}";

		UnityUtils.psdkUnitySendMessage("OnRequestEngagementComplete",messageData);
	}

	
	
}
