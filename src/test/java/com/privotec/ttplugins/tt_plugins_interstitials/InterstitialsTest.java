package com.privotec.ttplugins.tt_plugins_interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.FullScreenPlaceholder;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest
{
    private static final String LOADED = "TTPluginsGameObject|OnInterstitialLoaded|{\"loaded\":true}";

    private Activity mActivity;
    /** Ads announced at launch: one, or two when the SDK had started in an earlier test and a cached ad is announced again. */
    private long mLoadedAtLaunch;

    /** Launches on a connected device (the system's sticky connectivity broadcast) and waits for the first ad. */
    private Interstitials launch() throws Exception
    {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mActivity = TestHost.launch().get();
        TestHost.waitFor(() -> count(LOADED) >= 1);
        shadowOf(Looper.getMainLooper()).idle();
        mLoadedAtLaunch = count(LOADED);
        return TTPUnityMainActivity.getServiceManager().getInterstitials();
    }

    private static long count(String message)
    {
        return UnityPlayer.sentMessages.stream().filter(message::equals).count();
    }

    /** The payload of the last message of that name. */
    private static String payload(String method)
    {
        String found = null;
        for (String m : UnityPlayer.sentMessages)
        {
            String[] parts = m.split("\\|", 3);
            if (parts[1].equals(method))
            {
                found = parts[2];
            }
        }
        return found;
    }

    private void closeAd()
    {
        ArrayList<View> found = new ArrayList<>();
        mActivity.findViewById(android.R.id.content).findViewsWithText(found, FullScreenPlaceholder.CLOSE, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNetwork(boolean connected)
    {
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void showPausesGameAndReportsRevenueOnCloseThenCachesAgain() throws Exception
    {
        Interstitials interstitials = launch();
        assertTrue(interstitials.show("levelEnd"));
        TestHost.waitFor(() -> TestHost.unityGot("OnInterstitialShown"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnPopupShown|"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnInterstitialLoaded|{\"loaded\":false,\"error\":\"ad spent\"}"));
        closeAd();
        JSONObject revenue = new JSONObject(payload("OnInterstitialClosed"));
        assertEquals("admob USD PRECISE", revenue.getString("network") + " " + revenue.getString("currency") + " " + revenue.getString("precision"));
        assertEquals(0.02, revenue.getDouble("revenue"), 1e-6); // personalized: the player needs no consent (NE)
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnPopupClosed|"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> count(LOADED) == mLoadedAtLaunch + 1);
    }

    @Test
    public void failedLoadIsReportedAndRetriedAfterTheCachingDelay() throws Exception
    {
        Interstitials interstitials = launch();
        // What remote config sends; an ad already cached is announced again.
        ((RemoteConfig.Listener) interstitials).onRemoteConfigReady(new JSONObject("{\"interstitialsCachingDelay\":1}"));
        assertEquals(mLoadedAtLaunch + 1, count(LOADED));
        setNetwork(false);
        assertTrue(interstitials.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        closeAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("{\"loaded\":false,\"error\":\"Network Error. The ad request was unsuccessful due to network connectivity.\"}", payload("OnInterstitialLoaded"));
        setNetwork(true);
        TestHost.waitFor(() -> count(LOADED) == mLoadedAtLaunch + 2);
    }

    @Test
    public void readinessAndVisibilityFollowTheAdAndThePopupRules() throws Exception
    {
        Interstitials interstitials = launch();
        assertTrue(interstitials.isReady());
        assertFalse(interstitials.isViewVisible());
        assertFalse(interstitials.show("mainMenu"));
        assertTrue(interstitials.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interstitials.isViewVisible());
        assertFalse(interstitials.isReady());
        closeAd();
        assertFalse(interstitials.isViewVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> count(LOADED) == mLoadedAtLaunch + 1);
        // Cached again, but within the 15 s between popups.
        assertFalse(interstitials.isReady());
        assertFalse(interstitials.show("levelEnd"));
    }

    @Test
    public void showThatFailsClosesForUnityAndFreesThePopupSlot() throws Exception
    {
        Interstitials interstitials = launch();
        assertTrue(interstitials.show("levelEnd"));
        mActivity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", payload("OnInterstitialClosed"));
        assertFalse(interstitials.isViewVisible());
        assertTrue(TTPUnityMainActivity.getServiceManager().getPopUpMgr().shouldShow(TTPsourceType.TTP_INTERSTITIAL));
    }

    @Test
    public void noAdsPurchaseAndRemoteDisableAdsStopInterstitials() throws Exception
    {
        Interstitials interstitials = launch();
        Billing billing = TTPUnityMainActivity.getServiceManager().getBilling();
        billing.setNoAdsItemPurchased(true);
        assertEquals("{\"loaded\":false,\"error\":\"No Ads purchased - disabling Interstitial service\"}", payload("OnInterstitialLoaded"));
        assertFalse(interstitials.isReady());
        assertFalse(interstitials.show("levelEnd"));
        billing.setNoAdsItemPurchased(false);
        assertEquals(mLoadedAtLaunch + 1, count(LOADED));

        ((RemoteConfig.Listener) interstitials).onRemoteConfigReady(new JSONObject("{\"disableAds\":true}"));
        assertTrue(interstitials.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        closeAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mLoadedAtLaunch + 1, count(LOADED));
    }

    @Test
    public void nativeHostWithoutUnityGetsLocalBroadcasts() throws Exception
    {
        mActivity = TestHost.launch().get();
        TTPServiceManager manager = TTPUnityMainActivity.getServiceManager();
        HashMap<Class<?>, Object> services = new HashMap<>();
        for (Class<?> service : new Class<?>[] {TTPAppInfo.class, TTPConfiguration.class, TTPAppLifeCycleMgr.class, TTPSessionMgr.class, PopupNotifier.class, PopupMgr.class})
        {
            services.put(service, manager.getService(service));
        }
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent.getStringExtra("message"));
            }
        };
        IntentFilter filter = new IntentFilter("onInterstitialLoaded");
        filter.addAction("onInterstitialFailedLoading");
        filter.addAction("onInterstitialShown");
        filter.addAction("onInterstitialClosed");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver, filter);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        Interstitials nativeInterstitials = new TTPInterstitialImpl(new TTPServiceManager.ServiceMap(services), manager.getGlobalConfiguration());
        TestHost.waitFor(() -> received.contains("onInterstitialLoaded"));
        assertTrue(nativeInterstitials.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        closeAd();
        assertEquals(List.of("onInterstitialFailedLoading", "onInterstitialShown", "onInterstitialClosed"),
                received.subList(received.indexOf("onInterstitialFailedLoading"), received.size()));
    }
}
