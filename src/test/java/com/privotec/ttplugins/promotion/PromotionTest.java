/*
 * Exercises the promotion stand. A launched game downloads the moreApps page and ad-unit creatives
 * into the external cache and tells Unity OnPromotionLoaded. showStand then starts
 * TTPEmptyActivity holding a WebView with that page. Tests drive the page through its JavaScript
 * bridge and read the loaded URL's query to see which units are shown. They check ETag caching,
 * failure reports, impressions and clicks, units of installed apps being left out, and closing by
 * action or back press. The promotionSkin server setting is shared, so the @After sets it back to
 * basic.
 */
package com.privotec.ttplugins.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestHost.unityGot;
import static standin.TestHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.activities.TTPEmptyActivity;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Stand;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AnalyticsRoutes;
import standin.PromotionRoutes;
import standin.StandInServer;
import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest
{
    private static final String LOADED = "TTPluginsGameObject|OnPromotionLoaded|{\"loaded\":true}";
    /**
     * Failure form of the load message: loaded false, with error naming the page type.
     */
    private static final String LOAD_FAILED = "TTPluginsGameObject|OnPromotionLoaded|{\"loaded\":false,\"error\":\"moreApps\"}";

    @After
    public void basicSkin() throws Exception
    {
        StandInServer.settings().put("promotionSkin", "basic");
    }

    private static Stand stand()
    {
        return TTPUnityMainActivity.getServiceManager().getStand();
    }

    /** Waits on this launch's stand: an earlier test's may still be loading and tell Unity. */
    private static ActivityController<TTUnityPlayerNativeActivity> launchAndLoad() throws Exception
    {
        ActivityController<TTUnityPlayerNativeActivity> game = TestHost.launch();
        // Requiring both isStandReady and the LOADED message avoids mistaking a ready stand or a
        // message left over from an earlier launch for this one's load.
        waitFor(() -> stand().isStandReady() && UnityPlayer.sentMessages.contains(LOADED));
        return game;
    }

    /** A launch whose page's ETag is saved; returns the storage holding it. */
    private static TTPLocalStorage launchUntilTheETagIsSaved() throws Exception
    {
        launchAndLoad();
        TTPLocalStorage storage = (TTPLocalStorage) TTPUnityMainActivity.getServiceManager().getService(TTPLocalStorage.class);
        // The ETag is saved some time after the load, so the test polls storage for it.
        waitFor(() -> storage.getString("ETag-moreApps") != null);
        return storage;
    }

    /** showStand, then the empty activity it starts, showing the page; returns the page's view. */
    private static WebView show(Activity game)
    {
        assertTrue(stand().showStand("menu"));
        // Robolectric records the intent instead of starting the activity, so the next line builds
        // the empty activity from it.
        Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
        Activity empty = Robolectric.buildActivity(TTPEmptyActivity.class, intent).setup().get();
        ViewGroup content = empty.findViewById(android.R.id.content);
        // The page is the last child added to the content view.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    private static void action(WebView page, String name, String params)
    {
        ((TTPFormWebView.JsBridge) shadowOf(page).getJavascriptInterface(TTPFormWebView.JS_INTERFACE_NAME)).action(name, params);
    }

    private static Uri loaded(WebView page)
    {
        return Uri.parse(shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aNewSessionDownloadsThePageOrReportsTheFailure() throws Exception
    {
        Activity game = launchAndLoad().get();
        String promoPage = game.getExternalCacheDir() + "/ttpsdk/promoPage/";
        assertTrue(new File(promoPage + "moreApps/index.html").isFile());
        assertTrue(new File(promoPage + "moreApps/content.json").isFile());
        assertTrue(new File(promoPage + "adUnits/one/banner.svg").isFile());
        // The self unit gets no creative files.
        assertFalse(new File(promoPage + "adUnits/self").exists());

        StandInServer.settings().put("promotionSkin", "missing");
        UnityPlayer.sentMessages.clear();
        TestHost.launch();
        // With a missing skin the fetch fails, and Unity gets loaded false with error moreApps.
        waitFor(() -> UnityPlayer.sentMessages.contains(LOAD_FAILED));
        assertFalse(stand().isStandReady());
    }

    @Test
    public void theCachedContentIsUsedWhenTheServerAnswersNotModified() throws Exception
    {
        launchUntilTheETagIsSaved();
        int notModified = PromotionRoutes.notModified();
        launchAndLoad();
        // Exactly one more not-modified answer shows the second launch sent the saved ETag and
        // used the cached page.
        assertEquals(notModified + 1, PromotionRoutes.notModified());
        assertTrue(stand().isStandReady());
    }

    // A page that failed to load leaves its ETag unsaved when the cached page loads instead, so the next fetch is not answered "not modified".
    @Test
    public void theETagOfAPageThatFailedToLoadIsNotSavedWithTheCachedPage() throws Exception
    {
        TTPLocalStorage storage = launchUntilTheETagIsSaved();
        String cached = storage.getString("ETag-moreApps");

        StandInServer.settings().put("promotionSkin", "missing");
        ActivityController<TTUnityPlayerNativeActivity> game = TestHost.launch();
        waitFor(() -> UnityPlayer.sentMessages.contains(LOAD_FAILED));
        game.pause();
        // Pause and resume start another fetch, after which the stand becomes ready again from the
        // cached page.
        game.resume();
        waitFor(() -> stand().isStandReady());
        CountDownLatch saved = new CountDownLatch(1);
        ((PromotionPageImpl) stand()).executeRunnable(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        assertEquals(cached, storage.getString("ETag-moreApps"));
    }

    @Test
    public void theStandShowsInTheEmptyActivityAndClosingItTellsUnity() throws Exception
    {
        ActivityController<TTUnityPlayerNativeActivity> game = launchAndLoad();
        WebView page = show(game.get());
        Uri url = loaded(page);
        assertTrue(url.getPath().endsWith("/ttpsdk/promoPage/moreApps/index.html"));
        assertEquals("moreApps", url.getQueryParameter("promotionType"));
        assertEquals("one,two,three", url.getQueryParameter("adUnits"));
        assertTrue(unityGot("OnPopupShown"));
        // While the stand is showing, a second showStand returns false.
        assertFalse(stand().showStand("menu"));
        UnityPlayer.sentMessages.clear();

        action(page, "close", "{}");
        assertTrue(((Activity) page.getContext()).isFinishing());
        // Closing finishes the empty activity and sends OnPromotionClosed, then OnPopupClosed,
        // both with empty payloads and in that order.
        assertEquals(List.of("TTPluginsGameObject|OnPromotionClosed|", "TTPluginsGameObject|OnPopupClosed|"), UnityPlayer.sentMessages);
        game.pause().stop();
        String ttid = "\"ttID\":\"" + url.getQueryParameter("ttid") + "\"";
        // The usage record is matched by the ttid the page got in its URL; the slash in the event
        // name appears escaped as \/ in the JSON.
        waitFor(() -> AnalyticsRoutes.records("tt-analytics-events").stream()
                .anyMatch(r -> r.contains(ttid) && r.contains("\"eventName\":\"TT Stand Usage \\/ Duration\"")));
    }

    @Test
    public void clickingAUnitOpensItsStorePageAndViewingOneSendsItsImpression() throws Exception
    {
        Activity game = launchAndLoad().get();
        WebView page = show(game);
        int impressions = PromotionRoutes.impressions("one");
        action(page, PromotionPageWebView.ACTION_AD_UNIT_VIEW, "{\"adUnitId\":\"one\"}");
        // Viewing unit one raises that unit's impression count on the server by one.
        waitFor(() -> PromotionRoutes.impressions("one") == impressions + 1);

        action(page, PromotionPageWebView.ACTION_AD_UNIT_CLICK, "{\"adUnitId\":\"two\"}");
        Intent store = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.privotec.sample.two", store.getDataString());
        // Clicking unit two opens its store page, and its click count is kept in a shared
        // preferences file named after the unit id.
        assertEquals(1, game.getSharedPreferences("adUnitGatheredDatatwo", 0).getInt("clicks", 0));
    }

    @Test
    public void unitsForInstalledAppsAreLeftOut() throws Exception
    {
        install("com.privotec.sample.two");
        Activity game = launchAndLoad().get();
        install("com.privotec.sample.three");
        game.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.privotec.sample.three")));
        // Idling the main looper delivers the package-added broadcast, so the stand learns of the
        // app installed after load.
        shadowOf(Looper.getMainLooper()).idle();
        // two was installed before launch and three after it, which leaves only one in the URL.
        assertEquals("one", loaded(show(game)).getQueryParameter("adUnits"));
    }

    @Test
    public void creativesGoneFromDiskAreFetchedAgainFromTheSavedContent() throws Exception
    {
        ActivityController<TTUnityPlayerNativeActivity> game = launchAndLoad();
        File adUnits = new File(game.get().getExternalCacheDir(), "ttpsdk/promoPage/adUnits");
        new TTPFileUtils().clearDir(adUnits.getPath());
        game.pause();
        UnityPlayer.sentMessages.clear();
        game.resume();
        waitFor(() -> stand().isStandReady());
        // With the creatives deleted, the reload reports a failure, yet the stand ends ready and
        // the files are fetched again from the saved content.
        assertTrue(UnityPlayer.sentMessages.contains(LOAD_FAILED));
        assertTrue(new File(adUnits, "one/banner.svg").isFile());
    }

    @Test
    public void backInTheStandClosesItAndItCanShowAgain() throws Exception
    {
        Activity game = launchAndLoad().get();
        assertTrue(stand().showStand("menu"));
        Intent intent = shadowOf(game.getApplication()).getNextStartedActivity();
        ActivityController<TTPEmptyActivity> empty = Robolectric.buildActivity(TTPEmptyActivity.class, intent).setup();
        UnityPlayer.sentMessages.clear();
        empty.get().onBackPressed();
        assertTrue(empty.get().isFinishing());
        empty.pause().stop().destroy();
        // The back press sends the same two close messages as the close action.
        assertEquals(List.of("TTPluginsGameObject|OnPromotionClosed|", "TTPluginsGameObject|OnPopupClosed|"), UnityPlayer.sentMessages);
        // After closing, the stand can be shown again.
        assertTrue(stand().showStand("menu"));
    }

    private static void install(String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
