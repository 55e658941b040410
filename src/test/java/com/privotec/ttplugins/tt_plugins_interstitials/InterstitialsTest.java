/*
 * Exercises the interstitial service through the launched Unity host. Covered are caching that
 * waits for consent, a retry after a failed load, the show and close cycle with its popup pause,
 * revenue reports to Unity and Firebase, a show refused by a finishing activity, disabling ads,
 * and local broadcasts for a host without Unity. The before and after methods snapshot and restore
 * the server's privacy and remote config settings, so tests that edit them do not change later
 * tests. The main looper is idled by hand after shows and closes so queued main-thread work runs
 * before the assertions.
 */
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;
import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest
{
    /**
     * Unity's report of a successfully cached ad; counting exact copies of it tracks how many
     * loads succeeded.
     */
    private static final String LOADED = "TTPluginsGameObject|OnInterstitialLoaded|{\"loaded\":true}";

    private JSONObject mSavedSettings;
    private ActivityController<TTUnityPlayerNativeActivity> mGame;
    private Activity mActivity;
    /** Ads announced at launch: one, or two when the SDK had started in an earlier test and a cached ad is announced again. */
    private long mLoadedAtLaunch;

    @Before
    public void saveServerSettings() throws Exception
    {
        StandInServer.start();
        // Copied by reparsing its text, so edits a test makes to the live settings leave the saved
        // copy untouched.
        mSavedSettings = new JSONObject(StandInServer.settings().toString());
    }

    @After
    public void restoreServerSettings() throws Exception
    {
        // Only these two keys are restored, as they are the only ones the tests edit.
        for (String key : new String[] {"privacy", "firebaseRemoteConfig"})
        {
            StandInServer.settings().put(key, mSavedSettings.get(key));
        }
    }

    /** The stand-in server's remote config values for this app's Firebase project. */
    private static JSONObject remote() throws Exception
    {
        // Returns the live object, so a put changes what the next launch reads.
        return StandInServer.settings().getJSONObject("firebaseRemoteConfig").getJSONObject("backend-standin");
    }

    private void start() throws Exception
    {
        mGame = TestHost.launch();
        mActivity = mGame.get();
    }

    /** Launches and waits for the first ad. */
    private Interstitials launch() throws Exception
    {
        start();
        // Waits for at least one load, then idles so a repeated announcement of a cached ad lands
        // before the base is taken.
        TestHost.waitFor(() -> count(LOADED) >= 1);
        shadowOf(Looper.getMainLooper()).idle();
        mLoadedAtLaunch = count(LOADED);
        return TTPUnityMainActivity.getServiceManager().getInterstitials();
    }

    private static long count(String message)
    {
        return UnityPlayer.sentMessages.stream().filter(message::equals).count();
    }

    /** Shows an ad, lets it come up, and closes it with its close button. */
    private void showAndClose(Interstitials interstitials, Runnable whileShown)
    {
        // The show must be accepted. whileShown runs while the ad is up, before its close control,
        // found by text, is clicked.
        assertTrue(interstitials.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        whileShown.run();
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

    // Caching once consent is known; a failed load is reported and retried after the caching delay.
    @Test
    public void cachingWaitsForConsentAndAFailedLoadIsRetriedAfterTheCachingDelay() throws Exception
    {
        // An empty override with GDPR makes consent required, so nothing is cached until it is
        // set. The caching delay becomes 2 seconds.
        StandInServer.settings().getJSONObject("privacy").put("overrideConsentMode", "").put("jurisdiction", "GDPR");
        remote().put("interstitialsCachingDelay", "2");
        start();
        TestHost.waitFor(() -> TestHost.unityGot("OnRemoteConsentModeReady"));
        // Unity heard the consent mode but no load report, which shows caching is held back.
        assertFalse(TestHost.unityGot("OnInterstitialLoaded"));
        // Setting NPA consent releases caching, giving the first LOADED.
        TTPUnityMainActivity.getServiceManager().getPrivacySettings().setConsent(ConsentType.NPA);
        TestHost.waitFor(() -> count(LOADED) == 1);

        Interstitials interstitials = TTPUnityMainActivity.getServiceManager().getInterstitials();
        // The network goes off while the ad is up, so the reload after close fails.
        showAndClose(interstitials, () -> setNetwork(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time later, Unity has the failure with the network error text.
        assertEquals("{\"loaded\":false,\"error\":\"Network Error. The ad request was unsuccessful due to network connectivity.\"}", TestHost.lastPayload("OnInterstitialLoaded"));
        setNetwork(true);
        // With the network back, the retry after the 2 second delay succeeds and yields the second
        // LOADED.
        TestHost.waitFor(() -> count(LOADED) == 2);
    }

    // The ad shows, the game pauses and resumes around it, revenue comes with the close, a new ad is cached.
    @Test
    public void showPausesGameAndReportsRevenueOnCloseThenCachesAgain() throws Exception
    {
        Interstitials interstitials = launch();
        showAndClose(interstitials, () -> {
            assertTrue(TestHost.unityGot("OnInterstitialShown") && TestHost.unityGot("OnPopupShown"));
            // While shown, the spent ad is already reported as not loaded.
            assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnInterstitialLoaded|{\"loaded\":false,\"error\":\"ad spent\"}"));
        });
        JSONObject revenue = new JSONObject(TestHost.lastPayload("OnInterstitialClosed"));
        assertEquals("admob USD PRECISE", revenue.getString("network") + " " + revenue.getString("currency") + " " + revenue.getString("precision"));
        // Personalized: the privacy server finds no consent needed.
        assertEquals(0.02, revenue.getDouble("revenue"), 1e-6);
        assertTrue(TestHost.unityGot("OnPopupClosed"));
        // One ad pauses the game once.
        assertEquals(1, count("TTPluginsGameObject|OnPopupShown|"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> count(LOADED) == mLoadedAtLaunch + 1);
    }

    // Readiness and visibility follow the ad and the popup rules.
    @Test
    public void readinessAndVisibilityFollowTheAdAndThePopupRules() throws Exception
    {
        Interstitials interstitials = launch();
        assertTrue(interstitials.isReady());
        assertFalse(interstitials.isViewVisible());
        // mainMenu is refused by the popup rules even though an ad is ready.
        assertFalse(interstitials.show("mainMenu"));
        showAndClose(interstitials, () -> {
            assertTrue(interstitials.isViewVisible());
            // While shown, the ad is visible but not ready, since it is spent.
            assertFalse(interstitials.isReady());
        });
        assertFalse(interstitials.isViewVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> count(LOADED) == mLoadedAtLaunch + 1);
        // Cached again, but within the 15 s between popups.
        assertFalse(interstitials.isReady());
        assertFalse(interstitials.show("levelEnd"));
    }

    // The paid event reaches analytics: adShow and the ad impression at once, the summed revenue on stop.
    @Test
    public void revenueReachesAnalytics() throws Exception
    {
        Interstitials interstitials = launch();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(mActivity);
        showAndClose(interstitials, () -> { });
        TestHost.waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("custom_ad_impression|")));
        // substring(7) drops the "adShow|" prefix; the event carries the location, provider, type
        // and a shown count of 1.
        JSONObject adShow = new JSONObject(firebase.events.stream().filter(e -> e.startsWith("adShow|")).findFirst().get().substring(7));
        assertEquals("levelEnd admob INTERSTITIAL 1", adShow.getString("location") + " " + adShow.getString("adProvider") + " " + adShow.getString("adType") + " " + adShow.getInt("interShown"));
        assertEquals(0.02, adShow.getDouble("ilrd_publisher_revenue"), 1e-6);
        // Stopping the activity triggers the summed revenue event; substring(16) drops
        // "user_ad_revenue|".
        mGame.pause().stop();
        TestHost.waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("user_ad_revenue|")));
        JSONObject summed = new JSONObject(firebase.events.stream().filter(e -> e.startsWith("user_ad_revenue|")).findFirst().get().substring(16));
        assertEquals(0.02, summed.getDouble("revenue"), 1e-6);
    }

    // A show the SDK refuses (the activity is going away) closes for Unity and frees the popup slot.
    @Test
    public void showThatFailsClosesForUnityAndFreesThePopupSlot() throws Exception
    {
        Interstitials interstitials = launch();
        assertTrue(interstitials.show("levelEnd"));
        // Finishing the activity right after an accepted show makes the SDK refuse it.
        mActivity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // Unity still gets a close with an empty payload. The ad is not visible, and the popup
        // manager allows an interstitial again.
        assertEquals("", TestHost.lastPayload("OnInterstitialClosed"));
        assertFalse(interstitials.isViewVisible());
        assertTrue(TTPUnityMainActivity.getServiceManager().getPopUpMgr().shouldShow(TTPsourceType.TTP_INTERSTITIAL));
    }

    // A remote disableAds loads nothing; the no-ads purchase stops a cached ad from showing.
    @Test
    public void remoteDisableAdsAndNoAdsPurchaseStopInterstitials() throws Exception
    {
        remote().put("disableAds", "true");
        start();
        TestHost.waitFor(() -> TestHost.unityGot("OnRemoteConfigUpdate"));
        // Two seconds after remote config arrives, disableAds has kept anything from loading and
        // show is refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(TestHost.unityGot("OnInterstitialLoaded"));
        assertFalse(TTPUnityMainActivity.getServiceManager().getInterstitials().show("levelEnd"));

        remote().remove("disableAds");
        // Removing the flag and launching again in the same test gives a normal start with a
        // cached ad.
        Interstitials interstitials = launch();
        TTPUnityMainActivity.getServiceManager().getBilling().setNoAdsItemPurchased(true);
        // The purchase immediately reports the ad as not loaded, with the no-ads reason.
        assertEquals("{\"loaded\":false,\"error\":\"No Ads purchased - disabling Interstitial service\"}", TestHost.lastPayload("OnInterstitialLoaded"));
        assertFalse(interstitials.isReady());
        assertFalse(interstitials.show("levelEnd"));
    }

    // A host without Unity's messenger gets the interstitial's local broadcasts.
    @Test
    public void nativeHostWithoutUnityGetsLocalBroadcasts() throws Exception
    {
        mActivity = TestHost.launch().get();
        TTPServiceManager manager = TTPUnityMainActivity.getServiceManager();
        // Only these services, from the running host, go into the map for a second interstitial
        // service that has no Unity messenger.
        HashMap<Class<?>, Object> services = TestHost.services(TTPAppInfo.class, TTPConfiguration.class, TTPAppLifeCycleMgr.class, TTPSessionMgr.class, PopupNotifier.class, PopupMgr.class);
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each broadcast's "message" extra is recorded, and it matches the action name.
                received.add(intent.getStringExtra("message"));
            }
        };
        IntentFilter filter = new IntentFilter("onInterstitialLoaded");
        filter.addAction("onInterstitialFailedLoading");
        filter.addAction("onInterstitialShown");
        filter.addAction("onInterstitialClosed");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver, filter);

        // Built directly with the running manager's global configuration; it caches its own ad,
        // seen as onInterstitialLoaded.
        Interstitials nativeInterstitials = new TTPInterstitialImpl(new TTPServiceManager.ServiceMap(services), manager.getGlobalConfiguration());
        TestHost.waitFor(() -> received.contains("onInterstitialLoaded"));
        showAndClose(nativeInterstitials, () -> { });
        // The list is sliced from the first failed-loading entry, since earlier loads may add
        // entries. After a show the spent ad is reported as failed loading, then shown, then
        // closed.
        assertEquals(List.of("onInterstitialFailedLoading", "onInterstitialShown", "onInterstitialClosed"),
                received.subList(received.indexOf("onInterstitialFailedLoading"), received.size()));
    }
}
