/*
 * Drives the banner service through a launched Unity host activity under Robolectric. It checks
 * what the service reports to Unity, what it puts on screen and what it sends to analytics. Every
 * test starts with launch, which returns the service only after Unity has heard both
 * OnBannersReady and OnConsentProcessDone. The helpers then search the activity's content view for
 * the banner container and count the strings recorded in UnityPlayer.sentMessages. Those counts
 * add up over a whole test, so each assertion compares against the number seen before the action
 * under test.
 */
package com.privotec.ttplugins.tt_plugins_banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Banners;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class BannersTest
{
    /**
     * Exact string Unity gets when a banner is shown: target object, method, and a JSON payload
     * with a height of 50. Counting equal strings tells how many show reports went out.
     */
    private static final String SHOWN = "TTPluginsGameObject|OnBannersStatusChanged|{\"height\":50}";
    /**
     * The matching hide report, which carries height 0.
     */
    private static final String HIDDEN = "TTPluginsGameObject|OnBannersStatusChanged|{\"height\":0}";

    /**
     * Kept so the helpers can reach the activity's view tree and drive pause, resume and stop.
     */
    private ActivityController<TTUnityPlayerNativeActivity> mController;

    /**
     * Waiting for both Unity messages means tests start from a state where the banners can be
     * enabled.
     */
    private Banners launch() throws Exception
    {
        mController = TestHost.launch();
        TestHost.waitFor(() -> TestHost.unityGot("OnBannersReady") && TestHost.unityGot("OnConsentProcessDone"));
        return TTPUnityMainActivity.getServiceManager().getBanners();
    }

    /** Shows once the banners are enabled (consent is known by then), and waits for the height to reach Unity. */
    private static void show(Banners banners) throws Exception
    {
        // Takes the count before showing, so a second call waits for exactly one new report: 1
        // before means waiting for 2.
        long shown = count(SHOWN);
        // show itself is the polled condition, so it is called until the service accepts it.
        TestHost.waitFor(banners::show);
        TestHost.waitFor(() -> count(SHOWN) == shown + 1);
    }

    private static long count(String message)
    {
        // Matches whole strings, so a report with any other height or payload is not counted.
        return UnityPlayer.sentMessages.stream().filter(message::equals).count();
    }

    private static long ilrdCount()
    {
        // Matched by prefix because the revenue payload changes from ad to ad; one entry appears
        // per paid AdMob banner.
        return UnityPlayer.sentMessages.stream().filter(m -> m.startsWith("TTPluginsGameObject|OnBannersILRD|")).count();
    }

    /** The banner container: in the last RelativeLayout added to the activity's content. */
    private FrameLayout bannerLayout()
    {
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        // Walks back from the last child of the content view to the last RelativeLayout; the
        // container is that layout's first child.
        int i = content.getChildCount() - 1;
        while (!(content.getChildAt(i) instanceof RelativeLayout))
        {
            i--;
        }
        return (FrameLayout) ((ViewGroup) content.getChildAt(i)).getChildAt(0);
    }

    private View banner(Class<?> type) throws Exception
    {
        // Waits until the container holds exactly one child of the wanted type, because the house
        // ImageView and the AdMob AdView replace each other in the same slot.
        TestHost.waitFor(() -> bannerLayout().getChildCount() == 1 && type.isInstance(bannerLayout().getChildAt(0)));
        return bannerLayout().getChildAt(0);
    }

    private void setNetwork(boolean connected)
    {
        ConnectivityManager cm = (ConnectivityManager) mController.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi entry that is either connected or disconnected.
        // Turning it off is how the house-banner test keeps AdMob from filling the slot.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private void assertHidden(Banners banners) throws Exception
    {
        // Hidden means the container is both GONE and emptied, and the reported height is back to
        // 0.
        TestHost.waitFor(() -> bannerLayout().getVisibility() == View.GONE && bannerLayout().getChildCount() == 0);
        assertEquals(0, banners.getAdHeight());
    }

    @Test
    public void showAddsTheAdMobBannerAtTheBottomAndReportsItsHeight() throws Exception
    {
        Banners banners = launch();
        show(banners);
        banner(AdView.class);
        assertEquals(View.VISIBLE, bannerLayout().getVisibility());
        assertEquals(50, banners.getAdHeight());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerLayout().getLayoutParams();
        // The container must be pinned to the bottom of its RelativeLayout.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // A second show while already shown still returns true but sends no new height report, so
        // the count stays at 1.
        assertTrue(banners.show());
        assertEquals(1, count(SHOWN));
    }

    // The adaptive size is in dp, as the fixed ones: at density 2 the AdMob banner fills its 100 px high container.
    @Test
    @Config(qualifiers = "xhdpi")
    public void atDensityTwoTheAdMobBannerIsSizedToItsContainer() throws Exception
    {
        Banners banners = launch();
        TestHost.waitFor(banners::show);
        // Under xhdpi the density is 2, so the 50 dp height becomes 100 px. The AdView's 640 px
        // width is 320 dp, and it must match its container's height exactly.
        ViewGroup.LayoutParams params = banner(AdView.class).getLayoutParams();
        assertEquals(640 + "x" + 100, params.width + "x" + params.height);
        assertEquals(100, bannerLayout().getLayoutParams().height);
    }

    @Test
    public void hideRemovesTheBannerAndReportsZero() throws Exception
    {
        Banners banners = launch();
        show(banners);
        banner(AdView.class);
        // hide returns true and immediately records the height-0 report.
        assertTrue(banners.hide());
        assertTrue(UnityPlayer.sentMessages.contains(HIDDEN));
        assertHidden(banners);
        // Hiding again still returns true but sends no second report.
        assertTrue(banners.hide());
        assertEquals(1, count(HIDDEN));
    }

    @Test
    public void bannersPauseUnderAPopupAndInTheBackgroundAndComeBack() throws Exception
    {
        Banners banners = launch();
        show(banners);
        Interstitials interstitials = TTPUnityMainActivity.getServiceManager().getInterstitials();
        TestHost.waitFor(interstitials::isReady);
        // An interstitial counts as a popup, so showing one must hide the banner and send the
        // first HIDDEN.
        assertTrue(interstitials.show("levelEnd"));
        assertEquals(1, count(HIDDEN));
        assertHidden(banners);
        ArrayList<View> close = new ArrayList<>();
        // Finds the full-screen ad's close control by its text, then clicks it to end the popup;
        // the banner comes back as the second SHOWN.
        mController.get().findViewById(android.R.id.content).findViewsWithText(close, FullScreenPlaceholder.CLOSE, View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        TestHost.waitFor(() -> count(SHOWN) == 2);
        banner(AdView.class);

        // Pausing the activity hides the banner again, giving the second HIDDEN.
        mController.pause();
        assertEquals(2, count(HIDDEN));
        // A show while paused waits for the resume.
        assertFalse(banners.show());
        mController.resume();
        // The show held during the pause is carried out on resume, giving the third SHOWN and
        // height 50.
        TestHost.waitFor(() -> count(SHOWN) == 3);
        assertEquals(50, banners.getAdHeight());
    }

    // A pause stamp from an earlier popup does not delay the request when a show waits out a popup that came while hidden.
    @Test
    public void aShowHeldByAPopupWhileHiddenRequestsANewBannerOnResume() throws Exception
    {
        Banners banners = launch();
        PopupNotifier popups = (PopupNotifier) TTPUnityMainActivity.getServiceManager().getService(PopupNotifier.class);
        show(banners);
        // The revenue count marks how many AdMob banners have loaded, and here one has.
        TestHost.waitFor(() -> ilrdCount() == 1);
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "popup");
        // This first pause and resume pair leaves an earlier popup behind before the banner is
        // hidden.
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "popup");
        assertTrue(banners.hide());
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "popup");
        // Under the second popup the show is held and returns false.
        assertFalse(banners.show());
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "popup");
        // On resume a new banner must be requested and paid for, so the revenue count reaches 2.
        TestHost.waitFor(() -> ilrdCount() == 2);
    }

    // A host without Unity's messenger: the banners get ready, show and count their revenue.
    @Test
    public void aHostWithoutUnityShowsBannersAndCountsTheirRevenue() throws Exception
    {
        launch();
        TTPServiceManager manager = TTPUnityMainActivity.getServiceManager();
        // Builds a map holding only these services, taken from the running host, for a second
        // banner service that has no Unity messenger.
        HashMap<Class<?>, Object> services = TestHost.services(TTPAppInfo.class, TTPConfiguration.class, TTPAppLifeCycleMgr.class, TTPSessionMgr.class, PopupNotifier.class, Analytics.class);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions from any thread in place of the default handler; the finally block
        // puts the old handler back so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try
        {
            Banners banners = new TTPBanners(new TTPServiceManager.ServiceMap(services), manager.getGlobalConfiguration());
            FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(mController.get());
            TestHost.waitFor(banners::show);
            // Success means an ad impression event reaches Firebase and nothing was thrown along
            // the way.
            TestHost.waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("custom_ad_impression|")));
            assertEquals(List.of(), uncaught);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    // The paid event reaches Unity and analytics: adShow and the ad impression at once, the summed revenue on stop.
    @Test
    public void bannerRevenueReachesUnityAndAnalytics() throws Exception
    {
        Banners banners = launch();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(mController.get());
        show(banners);
        TestHost.waitFor(() -> TestHost.unityGot("OnBannersILRD") && firebase.events.stream().anyMatch(e -> e.startsWith("custom_ad_impression|")));
        String ilrd = UnityPlayer.sentMessages.stream().filter(m -> m.startsWith("TTPluginsGameObject|OnBannersILRD|")).findFirst().get();
        // Splitting with a limit of 3 keeps any '|' inside the JSON payload in one piece.
        JSONObject revenue = new JSONObject(ilrd.split("\\|", 3)[2]);
        assertEquals("admob USD PRECISE", revenue.getString("network") + " " + revenue.getString("currency") + " " + revenue.getString("precision"));
        assertEquals(0.02, revenue.getDouble("revenue"), 1e-6);
        // The house banner may have shown (revenue-free) while the AdMob banner loaded.
        JSONObject adShow = new JSONObject(firebase.events.stream().filter(e -> e.startsWith("adShow|") && e.contains("\"adProvider\":\"admob\"")).findFirst().get().substring(7));
        assertEquals("BANNERS 1", adShow.getString("adType") + " " + adShow.getInt("bannerShown"));
        assertEquals(0.02, adShow.getDouble("ilrd_publisher_revenue"), 1e-6);
        // Stopping the activity triggers the summed revenue event, 0.02 from the single banner.
        mController.pause().stop();
        TestHost.waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("user_ad_revenue|")));
        // substring(16) drops the 16 characters of "user_ad_revenue|".
        JSONObject summed = new JSONObject(firebase.events.stream().filter(e -> e.startsWith("user_ad_revenue|")).findFirst().get().substring(16));
        assertEquals(0.02, summed.getDouble("revenue"), 1e-6);
    }

    @Test
    public void withoutAnAdMobBannerTheHouseBannerShowsAndOpensItsStorePage() throws Exception
    {
        Banners banners = launch();
        setNetwork(false);
        show(banners);
        // With the network off, the house ImageView fills the slot at a height of 50.
        View house = banner(ImageView.class);
        assertEquals(50, house.getLayoutParams().height);
        house.performClick();
        // The click must start an activity whose data is the app's store page.
        Intent opened = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.privotec.sample.one", opened.getDataString());
        // Once an AdMob banner loads, it takes the house banner's place.
        setNetwork(true);
        // Hiding first lets the next show produce a fresh SHOWN report for show to wait on.
        banners.hide();
        show(banners);
        banner(AdView.class);
    }

    @Test
    public void noAdsPurchaseAndRemoteDisableAdsTurnBannersOff() throws Exception
    {
        Banners banners = launch();
        show(banners);
        Billing billing = TTPUnityMainActivity.getServiceManager().getBilling();
        // The no-ads purchase hides the banner at once and refuses further shows.
        billing.setNoAdsItemPurchased(true);
        assertEquals(1, count(HIDDEN));
        assertHidden(banners);
        assertFalse(banners.show());
        // Undoing the purchase lets banners show again before the remote switch is tested.
        billing.setNoAdsItemPurchased(false);
        show(banners);

        ((RemoteConfig.Listener) banners).onRemoteConfigReady(new JSONObject("{\"disableAds\":true}"));
        assertEquals(2, count(HIDDEN));
        assertHidden(banners);
        assertFalse(banners.show());
    }
}
