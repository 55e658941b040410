// Stand-in for the Google Mobile Ads SDK's ad serving (needs Google's ad servers): the fill shared by every
// ad format. A load for a real ad unit id fills with the AdMob network's own placeholder ad; an empty or
// "disable" id is an invalid request, and no active network is a network error. Answers on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Collections;
import java.util.UUID;

public final class AdFill {
    /** What a personalized placeholder impression earns, in micros of USD; non-personalized earns half. */
    private static final long PERSONALIZED_VALUE_MICROS = 20000L;
    private static final int PRECISION_PRECISE = 3;

    public interface Callback {
        void onFilled(ResponseInfo responseInfo, AdValue impressionValue);

        void onFailed(LoadAdError error);
    }

    private AdFill() {
    }

    public static void request(final Context context, final String adUnitId, final AdRequest request, final Callback callback) {
        final long start = SystemClock.elapsedRealtime();
        // Nothing goes to Google's servers: the answer is posted to the main looper and arrives
        // only when that looper runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty() || adUnitId.equals("disable")) {
                    callback.onFailed(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID: " + adUnitId, null));
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    callback.onFailed(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error", null));
                    return;
                }
                // A connected request with a usable id always fills here; the SDK can also answer
                // ERROR_CODE_NO_FILL, which this stub never does.
                AdapterResponseInfo adMob = new AdapterResponseInfo(AdMobAdapter.class.getName(),
                        SystemClock.elapsedRealtime() - start, "AdMob Network", String.valueOf(Math.abs(adUnitId.hashCode())));
                ResponseInfo responseInfo = new ResponseInfo(UUID.randomUUID().toString(), Collections.singletonList(adMob), adMob, new Bundle());
                callback.onFilled(responseInfo, new AdValue(PRECISION_PRECISE, "USD",
                        personalized(request) ? PERSONALIZED_VALUE_MICROS : PERSONALIZED_VALUE_MICROS / 2));
            }
        });
    }

    private static boolean personalized(AdRequest request) {
        Bundle extras = request != null ? request.getNetworkExtrasBundle(AdMobAdapter.class) : null;
        boolean npa = extras != null && "1".equals(extras.getString("npa"));
        return !npa && !MobileAds.getRequestConfiguration().restrictsPersonalization();
    }
}
