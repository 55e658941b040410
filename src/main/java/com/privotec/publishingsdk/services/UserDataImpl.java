/*
 * Keeps the locally known installed-app bundle list and user id, read from the "userData" section
 * of a ConfigurationFetcherHelper. The constructor loads them once from an empty JSON object, and
 * every onConfigurationFetched call loads them again. Reads and reloads all lock on this instance.
 */
package com.privotec.publishingsdk.services;

import android.util.Log;

import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// TT local User Data
public class UserDataImpl implements ConfigurationFetcherDelegate {
	protected ArrayList<String> installedApplications = new ArrayList<String>();	
	protected String userId;
	protected final ConfigurationFetcherHelper mConfig;
	
	public UserDataImpl() {
		this.mConfig = new ConfigurationFetcherHelper(new JSONObject(), "userData");
		configure(); // zero data
	}
	
	public boolean isLocalApp(String bundle) {
		Boolean res = false;
		
		synchronized (this) {
			// An exact, case-sensitive match against the list built by the latest configure call.
			res = installedApplications.contains(bundle);
			Log.v("isLocalApp", "isLocalApp, bundle is:" + bundle + " is local: " + (res ? "yes" : "no"));
		}
		
		return res;
	}
	
	public String getUserId() {
		synchronized (this) {
			return userId;
		}
	}
	
	@Override
	public void onConnectivityChanged() {
	}
	
	private void configure() {
		synchronized (this) {
			JSONArray json = mConfig.getJSONArray("installedApps");
			
			if (json != null) {
				Log.v("isLocalApp", "configure, json is:" + json.toString());
			} else {
				Log.v("isLocalApp", "configure, json is: null");
			}
			// A fresh list replaces the old one, so an absent installedApps array leaves it empty;
			// entries that getString rejects are logged and skipped.
			this.installedApplications = new ArrayList<String>();
			if (json != null) {
				int length = json.length();
				for (int i = 0; i < length; ++i) {
					try {
						String bundle = json.getString(i);
						this.installedApplications.add(bundle);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			this.userId = mConfig.getString("userId");
		}
	}

	@Override
	public void onConfigurationFetched(boolean succeeded) {
		// Reloads whether or not the fetch succeeded.
		configure();
	}
}
