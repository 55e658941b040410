package com.privotec.publishingsdk.core;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AppLauncher
{
	private static final String TAG = "AppLauncher";

	private static final String AMAZON_PREFIX			= "http://www.amazon.com/gp/mas/dl/android?p=";
	private static final String GOOGLE_PREFIX			= "https://play.google.com/store/apps/details?id=";

	/**
	 * A package or link opens the app, its link or its store page. With neither, the "google"
	 * store opens this app's own Play page (rate us).
	 */
	public void OpenAppImpl(final String store, final String pkgName, String url, Context context)
	{
		// If a package name or a link was given - try to launch the app with it
		if (pkgName != null || url != null)
		{
			try
			{
				Intent intent = null;
				if (pkgName != null)
				{
					intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
				}

				if (intent != null)
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				else
				{
					// The app is not installed - open the alternate link if any
					if (url != null && !url.isEmpty())
					{
						if (!url.startsWith("http://") && !url.startsWith("https://"))
						{
							url = "http://" + url;
						}

						// An AppsFlyer link is turned into a direct Google Play link carrying its
						// query as the "referrer" parameter, while the tracking link itself is sent
						// to AppsFlyer separately
						if ((url.startsWith("https://app.appsflyer.com") || url.startsWith("http://app.appsflyer.com")))
						{
							// The tracking link must carry redirect=false and is_s2s=true
							String trackingUrl = url;
							// These are appended with "&", so a query string is assumed to be
							// present already.
							if (!trackingUrl.contains("redirect=false"))
							{
								trackingUrl += "&redirect=false";
							}

							if (!trackingUrl.contains("is_s2s=true"))
							{
								trackingUrl += "&is_s2s=true";
							}

							// The referrer parameter is copied into the direct Google Play link,
							// so it has to be uri encoded.
							String[] parts = url.split("\\?");
							// Without a "?" the link is opened unchanged and no tracking request
							// is sent.
							if (parts.length > 1)
							{
								String afUrl = parts[0];
								String referrer = parts[1];
								url = GOOGLE_PREFIX + afUrl.substring(afUrl.lastIndexOf("/") + 1) + "&referrer="
										+ URLEncoder.encode(referrer, "UTF-8");
								// Send a "GET" request with the tracking link to AppsFlyer servers.
								final String userAgent = new WebView(context).getSettings().getUserAgentString();
								final String modifiedAppUrl = trackingUrl;
								// This is a network call, so it runs off the calling thread. The
								// launch below does not wait for it, and its result is only
								// logged.
								new Thread(new Runnable() {
									@Override
									public void run() {
										if (sendLinkToAppsFlyer(modifiedAppUrl, userAgent))
										{
											Log.d(TAG, "AppLauncher::OpenAppImpl - AppsFlyer tracking link get request was sent successfully.");
										}
										else
										{
											Log.e(TAG, "AppLauncher::OpenAppImpl - AppsFlyer tracking link get request failed.");
										}
									}
								}).start();
							}
						}
					}
					else
					{
						// A null store throws here, and the catch logs it.
						if (store.compareTo("amazon") == 0)
						{
							url = AMAZON_PREFIX + pkgName;
						}
						else if (store.compareTo("google") == 0)
						{
							url = GOOGLE_PREFIX + pkgName;
						}
						else
						{
							Log.e(TAG, "unknow store: " + store);
							return;
						}
					}
					Intent viewIntent = new Intent();
					viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					viewIntent.setAction(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse(url));
					List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(viewIntent, 0);
					// The startActivity call below still runs and throws, and the catch logs the
					// exception.
					if (list.size() == 0)
					{
						Log.e(TAG, "AppLauncher::OpenAppImpl failed to open url: " + url + " no matching Intent Activities");
					}
					else if (list.size() > 1)
					{
						// More than one app can handle the given url (browsers / google play for instance)
						boolean first = true;
						String defaultPkgName = null;
						String defaultActName = null;
						Iterator<ResolveInfo> iter = list.iterator();
						while (iter.hasNext())
						{
							final ResolveInfo info = iter.next();
							// Choose the first app to be displayed as a fallback option
							if (first)
							{
								first = false;
								defaultPkgName = info.activityInfo.packageName;
								defaultActName = info.activityInfo.name;
							}
							// If a default settings was set on this device, then simply call the context.startActivity
							if (info.isDefault) {
								defaultPkgName = null;
								defaultActName = null;
								break;
							}
						}
						// If we have a valid package name and activity name and the user didn't have a default option
						// we'll launch the first enumerated app
						if (defaultPkgName != null && defaultActName != null) {
							viewIntent.setComponent(new ComponentName(defaultPkgName, defaultActName));
							viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						}
					}
					context.startActivity(viewIntent);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "AppLauncher::OpenAppImpl failed to open, exception: " + e.getMessage());
			}
		}
		else if (context != null && store != null && store.equals("google"))
		{
			String pckgName = context.getPackageName();

			try
			{
		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pckgName));
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
			}
			catch (ActivityNotFoundException anfe)
			{
				// Fallback for devices without a "market" scheme handler.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pckgName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
		else
		{
			Log.e(TAG, "Rate us call failed - context is " + (context != null ? "not null" : "null") + ", store = " + store);
		}
	}

	private boolean sendLinkToAppsFlyer(String url, String userAgent) {
		boolean ret = true;
		HttpURLConnection conn = null;
		int responseCode = HttpURLConnection.HTTP_OK;

		try {
			URL endurl = new URL(url);

			if (url.startsWith("http://")) {
				conn = (HttpURLConnection) endurl.openConnection();
			} else {
				conn = (HttpsURLConnection) endurl.openConnection();
			}

			if (conn != null) {
				conn.setRequestProperty("User-Agent", userAgent);
				// Send "GET" request to AppsFlyer.
				conn.connect();

				responseCode = conn.getResponseCode();
				switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
						break;
					// A 302 still counts as sent, because the link reached AppsFlyer without being
					// followed.
					case HttpURLConnection.HTTP_MOVED_TEMP:
						Log.e(TAG, "Appsflyer tracking link was sent but redirect=false param was missing from link");
						break;
					default:
						// Failed to send AF tracking link.
						ret = false;
						break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "sendLinkToAppsflyer: " + e.getMessage());
			ret = false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return ret;
	}
}
