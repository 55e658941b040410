/*
 * Opens another app, a deep link, or a store page for a package, and can send a click-tracking
 * request to AppsFlyer. OpenAppImpl first handles a rate-us case that has no package and no link.
 * Otherwise it prefers launching an installed app, then a deep link, then a store URL chosen by
 * store name. For AppsFlyer links it rewrites the target into a Google Play URL that carries the
 * original query as referrer, and it runs sendLinkToAppsFlyer on a separate thread. Failures are
 * logged rather than thrown.
 */
package com.privotec.ttplugins.ttpcore.common;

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
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("unused")
public class TTPAppLauncher {
    private static final String TAG = TTPAppLauncher.class.getSimpleName();

    private static final String GOOGLE_PREFIX = "https://play.google.com/store/apps/details?id=";
    private static final String AMAZON_PREFIX = "http://www.amazon.com/gp/mas/dl/android?p=";

    public void OpenAppImpl(String store, String packageName, String deepLink, Context context) {

        if (packageName == null && deepLink == null) {
            if (context == null || store == null || !store.equals("google")) {
                Log.e(TAG, "Rate us call failed - context is " + (context != null ? "not null" : "null") +
                    ", store = " + store);
                return;
            }
            packageName = context.getPackageName();
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PREFIX + packageName)));
            }
            return;
        }

        try {
            String finalDeepUrl = null;
            Intent launchIntent = null;

            // An installed package is launched directly, and the deep link and store are then
            // ignored. A package that isn't installed gives a null intent and falls through.
            if (packageName != null) {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else {
                if (deepLink != null && !deepLink.isEmpty()) {
                    if (!deepLink.startsWith("http://") && !deepLink.startsWith("https://")) {
                        deepLink = "http://" + deepLink;
                    }
                    finalDeepUrl = deepLink;
                    if (deepLink.startsWith("https://app.appsflyer.com") || deepLink.startsWith("http://app.appsflyer.com")) {

                        // The tracking request gets its own copy of the link with the extra parameters
                        String trackingUrl = deepLink;
                        // Parameters are appended with "&", so they join an existing query string.
                        // Links without "?" skip the tracking call below.
                        if (!trackingUrl.contains("redirect=false")) {
                            trackingUrl = trackingUrl + "&redirect=false";
                        }

                        if (!trackingUrl.contains("is_s2s=true")) {
                            trackingUrl = trackingUrl + "&is_s2s=true";
                        }

                        String[] deepURLParamSplit = deepLink.split("\\?");

                        if (deepURLParamSplit.length > 1) { // Otherwise nothing to do, standard behavior would handle
                            final String deepUrlBase = deepURLParamSplit[0];
                            final String actualDeepUrl = trackingUrl;
                            String query = deepURLParamSplit[1];

                            String storeAppId = deepUrlBase.substring(deepUrlBase.lastIndexOf("/") + 1);
                            finalDeepUrl = GOOGLE_PREFIX + storeAppId + "&referrer=" + java.net.URLEncoder.encode(query, "UTF-8");
                            WebView webView = new WebView(context);
                            // The user agent is read from a WebView on the calling thread before
                            // the request thread starts, and the tracking request is sent with
                            // that string.
                            final String userAgent = webView.getSettings().getUserAgentString();
                            // Network I/O runs on a new thread because Android forbids it on the
                            // main thread. The outcome is only logged and doesn't affect the
                            // intent launched below.
                            Thread sendCall = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (sendLinkToAppsFlyer(actualDeepUrl, userAgent)) {
                                        Log.d(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request was sent successfully.");
                                    } else {
                                        Log.e(TAG, "TTPAppLauncher::OpenAppImpl - AppsFlyer tracking link get request failed.");
                                    }
                                }
                            });
                            sendCall.start();
                        }
                    }
                } else if (store.compareTo("amazon") == 0) {
                    finalDeepUrl = AMAZON_PREFIX + packageName;
                } else if (store.compareTo("google") == 0) {
                    finalDeepUrl = GOOGLE_PREFIX + packageName;
                } else {
                    Log.e(TAG, "unknow store: " + store);
                    return;
                }
                Intent rateAppIntent = new Intent();
                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rateAppIntent.setAction(Intent.ACTION_VIEW);
                rateAppIntent.setData(Uri.parse(finalDeepUrl));
                List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(rateAppIntent, 0);
                // With several handlers and none flagged isDefault, the intent is pinned to the
                // first handler and marked browsable. If any handler is the default, defActivity
                // is cleared and the system resolves the intent normally.
                if (handlers.size() == 0) {
                    Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open url: " + finalDeepUrl + " no matching Intent Activities");
                } else if (handlers.size() > 1) {

                    boolean isFirst = true;
                    String defPkg = null;
                    String defActivity = null;
                    for (ResolveInfo ri : handlers) {
                        if (isFirst == true) {
                            defPkg = ri.activityInfo.packageName;
                            defActivity = ri.activityInfo.name;
                            isFirst = false;
                        }
                        if (ri.isDefault) {
                            defActivity = null;
                            break;
                        }
                    }
                    if (defPkg != null && defActivity != null) {
                        rateAppIntent.setComponent(new ComponentName(defPkg, defActivity));
                        rateAppIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    }
                }
                // This is also reached when no handler matched. In that case startActivity throws
                // ActivityNotFoundException, which the outer catch logs.
                context.startActivity(rateAppIntent);

            }

        } catch (Exception e) {
            Log.e(TAG, "TTPAppLauncher::OpenAppImpl failed to open, exception: " + e.getMessage());
        }

    }

    private boolean sendLinkToAppsFlyer(String url, String userAgent) {
        HttpURLConnection connection = null;
        try {
            URL uri = new URL(url);
            if(url.startsWith("http://")){
                connection = (HttpURLConnection)uri.openConnection();
            }
            else { // https
                connection = (HttpsURLConnection)uri.openConnection();
            }
            connection.setRequestProperty("User-Agent", userAgent);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // A 302 also counts as success, because the request reached the tracker even though it
            // answered with a redirect.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                Log.e(TAG, "Appsflyer tracking link was sent but redirect=false param was missing from link");
                return true; // link was established
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "sendLinkToAppsflyer: " + ex.getMessage());
            return false;
        } finally {
            // The connection is closed on every exit path, including exceptions.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
