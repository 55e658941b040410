/*
 * Robolectric tests of the rewarded video service as seen from Unity, analytics and a native host.
 * launch starts the game and waits until Unity has been told a video is loaded. The tests then
 * drive the main looper by hand: idle runs the posted tasks, and idleFor advances time through a
 * video. They toggle connectivity with setNetwork and press the close view through closeAd.
 * Results are read from UnityPlayer.sentMessages, the Firebase analytics event list, and local
 * broadcasts.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.RewardedAds;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest
{
    /**
     * These are full Unity messages in the recorded form of object, method and payload joined by
     * bars; counting exact matches shows how many times each state was announced.
     */
    private static final String READY = "TTPluginsGameObject|OnRewardedAdsLoaded|{\"loaded\":true}";
    private static final String NOT_READY = "TTPluginsGameObject|OnRewardedAdsLoaded|{\"loaded\":false}";

    /**
     * The controller is kept so that a test can drive the activity lifecycle, as the paid-event
     * test does with pause and stop.
     */
    private ActivityController<TTUnityPlayerNativeActivity> mGame;
    private Activity mActivity;

    /** Launches and waits for the first rewarded video. */
    private RewardedAds launch() throws Exception
    {
        mGame = TestHost.launch();
        mActivity = mGame.get();
        // Blocks until at least one loaded announcement has arrived. The idle that follows runs
        // any main-thread work the load posted, so tests start from a settled state.
        TestHost.waitFor(() -> count(READY) >= 1);
        shadowOf(Looper.getMainLooper()).idle();
        return TTPUnityMainActivity.getServiceManager().getRewardedAds();
    }

    private static long count(String message)
    {
        // Counts exact matches, so repeated announcements each add to the total.
        return UnityPlayer.sentMessages.stream().filter(message::equals).count();
    }

    private void closeAd()
    {
        ArrayList<View> found = new ArrayList<>();
        // Collects every view under the content root whose text matches
        // FullScreenPlaceholder.CLOSE.
        mActivity.findViewById(android.R.id.content).findViewsWithText(found, FullScreenPlaceholder.CLOSE, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the last match, which is the close view of the most recently added ad overlay;
        // this throws if no ad is showing.
        found.get(found.size() - 1).performClick();
        // Idling lets the close callbacks, and the Unity messages they send, run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void watchToTheEnd()
    {
        // Advances the main looper by the full video length, so the shown video counts as watched
        // to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RewardedAd.VIDEO_MILLIS));
    }

    /** The connection as the system sees it; announce: as its connectivity broadcast tells the app. */
    private void setNetwork(boolean connected, boolean announce)
    {
        // Robolectric's shadow of the ConnectivityManager lets the test set the active network as
        // a Wi-Fi connection that is either connected or disconnected.
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Without the announcement only the system state changes, so the service notices the
        // change only when it checks the connection itself.
        if (announce)
        {
            // Sends the standard connectivity broadcast, then idles so that receivers run before
            // the caller asserts.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cachedVideoIsAnnouncedAndLosingOrFailingItSaysNotReady() throws Exception
    {
        RewardedAds rewardedAds = launch();
        // Going offline with an announcement must withdraw readiness, even though a video is
        // already cached.
        setNetwork(false, true);
        assertEquals("{\"loaded\":false}", TestHost.lastPayload("OnRewardedAdsLoaded"));
        setNetwork(true, true);
        assertEquals("{\"loaded\":true}", TestHost.lastPayload("OnRewardedAdsLoaded"));

        // What remote config sends; the next load, started as the video shows, fails offline and is retried after 1 s.
        ((RemoteConfig.Listener) rewardedAds).onRemoteConfigReady(new JSONObject("{\"rewardedAdsCachingDelay\":1}"));
        // Snapshots both counters before showing, so the assertions below measure only what the
        // show and the failed load add.
        long ready = count(READY), notReady = count(NOT_READY);
        assertTrue(rewardedAds.show("levelEnd"));
        // Goes offline silently, so the load started as the video shows fails without any
        // broadcast.
        setNetwork(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Expects exactly two more not-ready messages after the show and the failed offline load.
        assertEquals(notReady + 2, count(NOT_READY));
        // Back online, again silently, so only the retry set by rewardedAdsCachingDelay 1, one
        // second, can bring the next loaded message; waitFor covers that delay.
        setNetwork(true, false);
        TestHost.waitFor(() -> count(READY) == ready + 1);
    }

    @Test
    public void showTellsUnityAndRewardsOnlyAVideoWatchedToTheEnd() throws Exception
    {
        RewardedAds rewardedAds = launch();
        // show returns true when a video was ready and the show started.
        assertTrue(rewardedAds.show("levelEnd"));
        TestHost.waitFor(() -> TestHost.unityGot("OnRewardedAdsShown"));
        // One show pauses the game once.
        assertEquals(1, count("TTPluginsGameObject|OnPopupShown|"));
        // Watching the whole video before closing is what makes shouldReward true below.
        watchToTheEnd();
        closeAd();
        JSONObject result = new JSONObject(TestHost.lastPayload("OnRewardedAdsClosed"));
        // Joins four fields into one string so that a single assertion checks reward, network,
        // currency and precision together.
        assertEquals("true admob USD PRECISE", result.getBoolean("shouldReward") + " " + result.getString("network") + " " + result.getString("currency") + " " + result.getString("precision"));
        // Personalized: the privacy server finds no consent needed.
        assertEquals(0.02, result.getDouble("revenue"), 1e-6);
        // Closing the ad resumes the game through OnPopupClosed, matching the OnPopupShown sent at
        // show.
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnPopupClosed|"));

        // The next video was loaded as this one showed; this time it is closed early.
        TestHost.waitFor(rewardedAds::isReady);
        // This time the ad is closed without advancing time through the video, so no reward is
        // expected.
        assertTrue(rewardedAds.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        closeAd();
        assertFalse(new JSONObject(TestHost.lastPayload("OnRewardedAdsClosed")).getBoolean("shouldReward"));
    }

    @Test
    public void readinessAndVisibilityFollowTheVideoAndTheConnection() throws Exception
    {
        RewardedAds rewardedAds = launch();
        // Launch waits for a loaded video, so the service is ready and nothing is on screen yet.
        assertTrue(rewardedAds.isReady());
        assertFalse(rewardedAds.isViewVisible());
        assertTrue(rewardedAds.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        // While showing, the ad is visible and the service is not ready, because the shown video
        // is in use.
        assertTrue(rewardedAds.isViewVisible());
        assertFalse(rewardedAds.isReady());
        closeAd();
        assertFalse(rewardedAds.isViewVisible());
        // Ready again right after closing, because the next video was loaded while this one
        // showed.
        assertTrue(rewardedAds.isReady());
        setNetwork(false, true);
        // A disconnection broadcast withdraws readiness even with a video loaded.
        assertFalse(rewardedAds.isReady());
    }

    @Test
    public void showThatFailsClosesWithoutRewardAndFreesThePopupSlot() throws Exception
    {
        RewardedAds rewardedAds = launch();
        assertTrue(rewardedAds.show("levelEnd"));
        // Finishing the activity before the looper runs the show makes the show fail.
        mActivity.finish();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed show still closes, with shouldReward false only.
        assertEquals("{\"shouldReward\":false}", TestHost.lastPayload("OnRewardedAdsClosed"));
        assertFalse(rewardedAds.isViewVisible());
        // shouldShow for TTP_RV being true shows that the popup slot taken by the show was
        // released.
        assertTrue(TTPUnityMainActivity.getServiceManager().getPopUpMgr().shouldShow(TTPsourceType.TTP_RV));
    }

    // The paid event reaches analytics: adShow and the ad impression at once, the summed revenue on stop.
    @Test
    public void paidEventReachesAnalytics() throws Exception
    {
        RewardedAds rewardedAds = launch();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(mActivity);
        assertTrue(rewardedAds.show("levelEnd"));
        TestHost.waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("custom_ad_impression|")));
        // substring(7) drops the seven-character "adShow|" prefix, leaving the event's JSON
        // parameters.
        JSONObject adShow = new JSONObject(firebase.events.stream().filter(e -> e.startsWith("adShow|")).findFirst().get().substring(7));
        assertEquals("levelEnd admob REWARDED_VIDEO 1 PRECISE", adShow.getString("location") + " " + adShow.getString("adProvider") + " "
                + adShow.getString("adType") + " " + adShow.getInt("rvShown") + " " + adShow.getString("ilrd_precision"));
        // The publisher revenue of the impression, 0.02, is the same value the close result
        // reports as revenue.
        assertEquals(0.02, adShow.getDouble("ilrd_publisher_revenue"), 1e-6);
        // Pausing and then stopping the activity is what triggers the summed revenue event.
        mGame.pause().stop();
        TestHost.waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("user_ad_revenue|")));
        // substring(16) drops the sixteen-character "user_ad_revenue|" prefix.
        JSONObject summed = new JSONObject(firebase.events.stream().filter(e -> e.startsWith("user_ad_revenue|")).findFirst().get().substring(16));
        // Only one impression was shown, so the sum equals its single revenue of 0.02.
        assertEquals(0.02, summed.getDouble("revenue"), 1e-6);
    }

    @Test
    public void nativeHostWithoutUnityGetsLocalBroadcasts() throws Exception
    {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Records the message extra; the assertions below expect it to equal the
                // broadcast's action name.
                received.add(intent.getStringExtra("message"));
            }
        };
        // One filter covers all five actions, so the order of the recorded list reflects the order
        // in which they were sent.
        IntentFilter filter = new IntentFilter("onRewardedAdIsReady");
        for (String action : new String[] {"onRewardedAdIsNotReady", "onRewardedAdWillShow", "onRewardedAdClosed", "onRewardedAdShowFailed"})
        {
            filter.addAction(action);
        }
        // The receiver is registered before the launch so that no early broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // A second rewarded-ads service, as a host without Unity builds it, with the core services.
        mActivity = TestHost.launch().get();
        // The launched manager is used only for its global configuration; the service below is
        // built separately from it.
        TTPServiceManager manager = TTPUnityMainActivity.getServiceManager();
        // Only the core services are passed, taken from the launched host through
        // TestHost.services.
        HashMap<Class<?>, Object> services = TestHost.services(TTPAppInfo.class, TTPConfiguration.class, TTPAppLifeCycleMgr.class, TTPSessionMgr.class, PopupNotifier.class, PopupMgr.class);
        RewardedAds rewardedAds = new TTPRewardedAdsServiceImpl(new TTPServiceManager.ServiceMap(services), manager.getGlobalConfiguration());
        TestHost.waitFor(rewardedAds::isReady);
        shadowOf(Looper.getMainLooper()).idle();
        // At this point the native service has announced only readiness.
        assertEquals(List.of("onRewardedAdIsReady"), received);
        assertTrue(rewardedAds.show("levelEnd"));
        shadowOf(Looper.getMainLooper()).idle();
        closeAd();
        // A show sends not-ready and then will-show. The next video becomes ready before the
        // closed broadcast is recorded.
        assertEquals(List.of("onRewardedAdIsReady", "onRewardedAdIsNotReady", "onRewardedAdWillShow", "onRewardedAdIsReady", "onRewardedAdClosed"), received);
    }
}
