/*
 * Robolectric tests of the core plugin layer behind TTPServiceManager, each starting the game
 * through TestHost. They cover sessions, back handling, popups, game time, on-demand bundles, zip
 * unpacking, review and store launching, Google sign-in, geo, browser events, the house
 * interstitial and package info. Time-dependent tests set the Joda clock through DateTimeUtils,
 * and the @After method always returns it to system time. Started activities are read from
 * Robolectric's queue of the application shadow. Callbacks from the services under test are
 * collected in the thread-safe mHeard list, which each test instance gets fresh.
 */
package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestHost.unityGot;
import static standin.TestHost.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.dravoro.UnityBridge;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.activities.TTPEmptyActivity;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.ZipDecompress;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.interfaces.GeoService;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
    /**
     * Thread-safe, because listeners from sign-in, geo and the house interstitial may be called
     * off the test thread.
     */
    private final List<String> mHeard = new CopyOnWriteArrayList<>();

    @After
    public void realTime()
    {
        // Runs after every test, including failed ones, so a fixed or offset clock never reaches
        // the next test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static TTPServiceManager manager()
    {
        return TTPUnityMainActivity.getServiceManager();
    }

    private static Intent nextStarted(Activity activity)
    {
        // getNextStartedActivity removes the intent from the queue, so each call returns the next
        // intent started and null once the queue is empty.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchSetsUpTheCoreAndTellsUnity() throws Exception
    {
        TestHost.launch();
        waitFor(() -> unityGot("OnNativeAndroidResume"));
        assertTrue(UnityPlayer.sentMessages.contains("PsdkEventSystem|OnNativeAndroidStart|"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnNewTTPSession|"));
        // A first launch counts as session 1.
        assertEquals(1, manager().getSessionMgr().getSessionNumber());
    }

    @Test
    public void aLongPauseStartsANewSessionAndTheCountSurvivesARestart() throws Exception
    {
        ActivityController<TTUnityPlayerNativeActivity> game = TestHost.launch();
        game.pause();
        // Clearing the recorded messages makes the next check look only at what the resume sends.
        UnityPlayer.sentMessages.clear();
        game.resume();
        // A pause and resume with no time passing does not start a new session.
        assertFalse(unityGot("OnNewTTPSession"));

        game.pause();
        // Shifts the clock by 301 seconds during the pause, which is expected to be long enough to
        // start a new session on resume.
        DateTimeUtils.setCurrentMillisOffset(301_000);
        game.resume();
        assertTrue(unityGot("OnNewTTPSession"));
        assertEquals(2, manager().getSessionMgr().getSessionNumber());

        // A fresh launch continues from the stored count, giving session 3 rather than starting
        // again at 1.
        TestHost.launch();
        assertEquals(3, manager().getSessionMgr().getSessionNumber());
    }

    @Test
    public void backIsOfferedToTheListenersInOrderThenToUnity() throws Exception
    {
        ActivityController<TTUnityPlayerNativeActivity> game = TestHost.launch();
        manager().getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener()
        {
            @Override
            public boolean onBackPressed()
            {
                mHeard.add("first");
                return true;
            }
        });
        manager().getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener()
        {
            @Override
            public boolean onBackPressed()
            {
                mHeard.add("second");
                return true;
            }
        });
        // The first listener returns true, so the second is never asked.
        game.get().onBackPressed();
        assertEquals(List.of("first"), mHeard);
        // Unity is still told about the back press, and the activity is not finished.
        assertTrue(UnityPlayer.sentMessages.contains("PsdkEventSystem|OnNativeAndroidBackPressed|"));
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void popupNoticesReachUnity() throws Exception
    {
        TestHost.launch();
        PopupNotifier notifier = (PopupNotifier) manager().getService(PopupNotifier.class);
        // A pause and a resume from the same source must reach Unity as OnPopupShown and
        // OnPopupClosed.
        notifier.requestPopupAction(PopupNotifier.Action.PAUSE, "test");
        notifier.requestPopupAction(PopupNotifier.Action.RESUME, "test");
        assertTrue(unityGot("OnPopupShown"));
        assertTrue(unityGot("OnPopupClosed"));
    }

    @Test
    public void gameTimeLeavesOutTheBackgroundAndPersists() throws Exception
    {
        // Fixed clock readings make the totals exact: the launch is at 1,000,000 ms.
        DateTimeUtils.setCurrentMillisFixed(1_000_000);
        ActivityController<TTUnityPlayerNativeActivity> game = TestHost.launch();
        TTPGameTimeManager time = (TTPGameTimeManager) manager().getService(TTPGameTimeManager.class);
        DateTimeUtils.setCurrentMillisFixed(1_010_000);
        game.pause();
        DateTimeUtils.setCurrentMillisFixed(1_110_000);
        // From launch to pause is 1,010,000 minus 1,000,000, giving 10,000 ms; the 100,000 ms
        // spent in the background is not counted.
        assertEquals(10_000, time.getTotalGameTime());
        game.resume();
        DateTimeUtils.setCurrentMillisFixed(1_115_000);
        // After the resume at 1,110,000 ms, five more seconds pass: 10,000 plus 5,000 gives 15,000
        // ms.
        assertEquals(15_000, time.getTotalGameTime());
        // Session time matches game time, so the background is left out of it too.
        assertEquals(15_000, time.getTotalSessionTime());
        game.pause();

        TestHost.launch();
        time = (TTPGameTimeManager) manager().getService(TTPGameTimeManager.class);
        // A new launch reads back the stored total, 15,000 ms.
        assertEquals(15_000, time.getTotalGameTime());
    }

    @Test
    public void bundlesInstallFromTheAssetsOrFail() throws Exception
    {
        TestHost.launch();
        TTPOnDemandResources resources = manager().getOnDemandResources();
        resources.installBundle("sample");
        waitFor(() -> unityGot("OnODRInstalled"));
        // Success is reported with only the bundle name.
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnODRInstalled|{\"bundleName\":\"sample\"}"));
        assertTrue(resources.isBundleInstalled("sample"));
        // The bundle data is the raw bytes of the asset file.
        assertArrayEquals("sample asset bundle\n".getBytes(StandardCharsets.UTF_8), resources.getBundleData("sample"));

        resources.installBundle("missing");
        waitFor(() -> unityGot("OnODRFailed"));
        // A bundle with no asset fails with errorCode -2 and keeps no data.
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnODRFailed|{\"bundleName\":\"missing\", \"errorCode\":-2}"));
        assertNull(resources.getBundleData("missing"));
    }

    @Test
    public void twoBundlesAskedTogetherEachGetTheirOwnAnswer() throws Exception
    {
        TestHost.launch();
        TTPOnDemandResources resources = manager().getOnDemandResources();
        resources.installBundle("sample");
        resources.installBundle("missing");
        waitFor(() -> unityGot("OnODRInstalled") && unityGot("OnODRFailed"));
        // Two requests made back to back must each receive a message naming its own bundle,
        // success first.
        assertEquals(List.of("TTPluginsGameObject|OnODRInstalled|{\"bundleName\":\"sample\"}",
                "TTPluginsGameObject|OnODRFailed|{\"bundleName\":\"missing\", \"errorCode\":-2}"),
                UnityPlayer.sentMessages.stream().filter(m -> m.contains("|OnODR")).collect(Collectors.toList()));
    }

    @Test
    public void md5IsTheStandardHex()
    {
        // Expects the digest as 32 lowercase hex characters with no separators.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", TTPUtils.md5(""));
    }

    @Test
    public void zipUnpacksIntoTheCacheDirWhenTheLocationNamesACacheFolder() throws Exception
    {
        Activity game = TestHost.launch().get();
        File zip = File.createTempFile("skin", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("page".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The target path ends in cache/skin, inside a temporary directory.
        ZipDecompress decompress = new ZipDecompress(zip.getPath(), Files.createTempDirectory("download") + "/cache/skin");
        decompress.setActivity(game);
        assertTrue(decompress.unzip());
        // The entry is expected under the app's cache dir, in a skin folder, rather than inside
        // the temporary directory that was named.
        assertEquals("page", new String(Files.readAllBytes(Paths.get(new TTPAppInfo(game).getCacheDir(), "skin", "index.html")), StandardCharsets.UTF_8));
    }

    @Test
    public void reviewFallsBackToTheStorePageWhenItFails() throws Exception
    {
        Activity game = TestHost.launch().get();
        manager().ShowInAppReview();
        waitFor(() -> true);
        // A review that succeeds starts no activity.
        assertNull(nextStarted(game));

        // Makes the next review request fail, which should open the store page for this game
        // instead.
        ReviewManagerFactory.failNextRequest = true;
        manager().ShowInAppReview();
        waitFor(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        assertEquals("market://details?id=" + game.getPackageName(), nextStarted(game).getDataString());
    }

    @Test
    public void appLauncherOpensStorePagesAndTrackingLinks() throws Exception
    {
        Activity game = TestHost.launch().get();
        new TTPAppLauncher().OpenAppImpl("google", "com.other.game", null, game);
        // Without a link, the store page for the package opens.
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game", nextStarted(game).getDataString());

        new TTPAppLauncher().OpenAppImpl("google", "com.other.game", "https://app.appsflyer.com/com.other.game?pid=x&af_r=https://site.example/a", game);
        // With a link, the link's query is URL-encoded and appended as the store page's referrer
        // parameter.
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game&referrer=pid%3Dx%26af_r%3Dhttps%3A%2F%2Fsite.example%2Fa", nextStarted(game).getDataString());

        new TTPAppLauncher().OpenAppImpl("amazon", "com.other.game", "site.example/page", game);
        assertEquals("http://site.example/page", nextStarted(game).getDataString());
    }

    @Test
    public void gamesSignInThroughTheEmptyActivity() throws Exception
    {
        Activity game = TestHost.launch().get();
        // Sign-in waits for a known consent (privacy settings).
        waitFor(() -> TestHost.unityGot("OnConsentProcessDone"));
        TTPGoogleSignInService signIn = (TTPGoogleSignInService) manager().getService(TTPGoogleSignInService.class);
        signIn.addGoogleSignInListener(new TTPGoogleSignInService.GoogleSignInListener()
        {
            public void onSignInSuccess(GoogleSignInAccount account) { mHeard.add("success"); }
            public void onSignInFail() { mHeard.add("fail"); }
            public void onSignOut() { mHeard.add("out"); }
        }, false);

        // signIn(true) starts TTPEmptyActivity; deliverSignInResult then plays out that activity
        // with a success result.
        signIn.signIn(true);
        deliverSignInResult(game, true);
        assertTrue(signIn.isSignedIn());
        signIn.signOut();
        // Sign-out is reported asynchronously, so the test waits for the out callback.
        waitFor(() -> mHeard.contains("out"));
        assertFalse(signIn.isSignedIn());

        signIn.signIn(true);
        // A RESULT_OK reply with no data intent counts as a failed sign-in.
        deliverSignInResult(game, false);
        // A sign-in with false is also expected to end in a fail callback, making four callbacks
        // in all.
        signIn.signIn(false);
        waitFor(() -> mHeard.size() == 4);
        assertEquals(List.of("success", "out", "fail", "fail"), mHeard);
        // Drains the remaining started intents, each of which must be implicit, with no component
        // set.
        for (Intent started; (started = nextStarted(game)) != null; )
        {
            assertNull(started.getComponent());
        }
    }

    private static void deliverSignInResult(Activity game, boolean signedIn)
    {
        // Builds TTPEmptyActivity from the intent the game started, then takes the sign-in intent
        // it started for a result.
        ActivityController<TTPEmptyActivity> empty = Robolectric.buildActivity(TTPEmptyActivity.class, nextStarted(game)).create();
        Intent signInIntent = shadowOf(empty.get()).getNextStartedActivityForResult().intent;
        // Replies RESULT_OK, with the sign-in intent as data on success or null on failure; either
        // way the empty activity must finish.
        shadowOf(empty.get()).receiveResult(signInIntent, Activity.RESULT_OK, signedIn ? signInIntent : null);
        assertTrue(empty.get().isFinishing());
    }

    @Test
    public void geoComesFromTheGeoServerUnlessOverridden() throws Exception
    {
        TestHost.launch();
        GeoService geo = (GeoService) manager().getService(GeoService.class);
        geo.registerModule(mHeard::add);
        geo.connectToGEOServer();
        // Analytics also connects at app start, so this module may hear the geo twice.
        assertEquals("US", mHeard.get(mHeard.size() - 1));
        // An override set with setAlwaysReturnedLocation replaces the server's answer until it is
        // cleared.
        geo.setAlwaysReturnedLocation("FR");
        assertEquals("FR", geo.getGeo());
        geo.clearAlwaysReturnedLocation();
        assertEquals("US", geo.getGeo());
    }

    @Test
    public void browserEventsReachUnity()
    {
        // Needs no launch; the bridge sends straight through UnityPlayer.
        UnityPlayer.sentMessages.clear();
        UnityBridge.sendEvent(UnityBridge.EventType.FinishedLoadingWithError, "page");
        // The loading error is sent as the URL and the reason joined by a comma.
        UnityBridge.sendLoadingErrorEvent("https://site.example", "timeout");
        assertEquals(List.of("InAppBrowserBridge|OnBrowserFinishedLoadingWithError|page",
                "InAppBrowserBridge|OnBrowserFinishedLoadingWithError|https://site.example,timeout"),
                UnityPlayer.sentMessages.stream().filter(m -> m.startsWith("InAppBrowserBridge|")).collect(Collectors.toList()));
    }

    @Test
    public void houseInterstitialShowsClicksAndClosesOnBack() throws Exception
    {
        Activity game = TestHost.launch().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The child count before showing lets the test find the overlay at the next index and
        // check that it is removed afterwards.
        int views = content.getChildCount();
        TTPHouseInterstitialFactory.getInstance().create(new TTPHouseInterstitialListener()
        {
            public void onShown() { mHeard.add("shown"); }
            public void onClosed() { mHeard.add("closed"); }
            public void onClicked() { mHeard.add("clicked"); }
        }).show();
        waitFor(() -> mHeard.contains("shown"));
        ViewGroup overlay = (ViewGroup) content.getChildAt(views);
        // Clicking the overlay's first child opens a store page.
        overlay.getChildAt(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.privotec.sample.one", nextStarted(game).getDataString());

        // Back closes the interstitial, and the content root goes back to its original child
        // count.
        game.onBackPressed();
        waitFor(() -> mHeard.contains("closed"));
        assertEquals(List.of("shown", "clicked", "closed"), mHeard);
        assertEquals(views, content.getChildCount());
    }

    @Test
    public void versionsAndPackageInfo() throws Exception
    {
        TestHost.launch();
        assertEquals("4.1.0.70", TTPServiceManager.getTTPVersion());
        // The package info must list the service manager together with the version reported by
        // getServiceVersion.
        assertTrue(manager().getPackageInfo().contains("Service -  TTPServiceManager, Version - " + manager().getServiceVersion()));
    }
}
