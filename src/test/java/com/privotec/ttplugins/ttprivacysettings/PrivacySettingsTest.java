package com.privotec.ttplugins.ttprivacysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPStartup;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.PrivacyRoutes;
import standin.StandInServer;
import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest
{
    private JSONObject mSavedSettings;

    @Before
    public void saveServerSettings() throws Exception
    {
        StandInServer.start();
        // Parsing the text makes a copy that shares no nested objects, so later put calls on
        // server() cannot change what @After restores.
        mSavedSettings = new JSONObject(server().toString());
    }

    @After
    public void restoreServerSettings() throws Exception
    {
        // Puts the pre-test settings back, undoing overrides such as available=false or a changed
        // jurisdiction, so the next test starts from them.
        StandInServer.settings().put("privacy", mSavedSettings);
    }

    private static JSONObject server() throws Exception
    {
        return StandInServer.settings().getJSONObject("privacy");
    }

    private static TTPServiceManager sm()
    {
        return TTPUnityMainActivity.getServiceManager();
    }

    private static TTPPrivacySettings ps()
    {
        // Read fresh on each call, since every TestHost.launch replaces the service manager; the
        // cast fails if it holds another PrivacySettings implementation.
        return (TTPPrivacySettings) sm().getPrivacySettings();
    }

    private static SharedPreferences prefs()
    {
        // Robolectric gives each test a fresh application and so an empty file, while a relaunch
        // inside one test keeps it, which the retry test depends on.
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    /** The form shown over the activity, or null. */
    private static WebView form(Activity activity)
    {
        // Only direct children of the content view are searched and the first WebView wins, so a
        // form nested deeper reads as absent.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
        {
            if (content.getChildAt(i) instanceof WebView)
            {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }

    /** The form's TTPForm object, which the page's buttons call. */
    private static TTPFormWebView.JsBridge bridge(Activity activity)
    {
        // Precondition: a form is on screen, since form() returns null otherwise.
        return (TTPFormWebView.JsBridge) shadowOf(form(activity)).getJavascriptInterface("TTPForm");
    }

    private static void press(Activity activity, String action, String params)
    {
        // Calls the bridge on the test thread, as the page's JavaScript would, and returns without
        // waiting for any work the action starts.
        bridge(activity).action(action, params);
    }

    private static long count(String method)
    {
        // Splitting into at most three parts keeps a payload containing '|' whole; part 1 is the
        // method, so "TTPluginsGameObject|OnPopupClosed|{}" counts for OnPopupClosed.
        return UnityPlayer.sentMessages.stream().filter(m -> m.split("\\|", 3)[1].equals(method)).count();
    }

    private static JSONObject user()
    {
        return PrivacyRoutes.user(ps().getTTID());
    }

    /** Launches with the privacy server answering this consent ("" for none) and jurisdiction. */
    private static ActivityController<?> launch(String consent, String jurisdiction) throws Exception
    {
        // Set before launch so the startup consent request already sees these answers.
        server().put("overrideConsentMode", consent).put("jurisdiction", jurisdiction);
        return TestHost.launch();
    }

    private static ActivityController<?> launchWithConsent(String consent, String jurisdiction) throws Exception
    {
        ActivityController<?> controller = launch(consent, jurisdiction);
        // The startup consent request runs asynchronously, so this waits until Unity has been told
        // the remote consent mode.
        TestHost.waitFor(() -> TestHost.unityGot("OnRemoteConsentModeReady"));
        return controller;
    }

    // Config fetched, Unity told, the consent form shown; its answer makes startup ready.
    @Test
    public void firstLaunchShowsTheConsentFormAndAnswerMakesStartupReady() throws Exception
    {
        Activity activity = launch("", "GDPR").get();
        // The form may appear only after launch returns, so the test waits for it.
        TestHost.waitFor(() -> form(activity) != null);
        assertEquals("file:///android_asset/consentForm/index.html", shadowOf(form(activity)).getLastLoadedUrl());
        assertTrue(form(activity).getSettings().getJavaScriptEnabled());
        TestHost.waitFor(() -> TestHost.unityGot("OnRemoteConsentModeReady"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnRemoteConsentModeReady|{\"consentFormType\":\"NONE\"}"));
        TTPStartup startup = (TTPStartup) sm().getService(TTPStartup.class);
        boolean[] ready = {false};
        // Registered before the form is answered, so onReady can only come from the setConsent and
        // close presses below.
        startup.registerListener(new TTPStartup.StartupListener()
        {
            public void onReady() { ready[0] = true; }
            public void onNotReady() { }
        });
        // Startup is held back while the consent form is unanswered.
        assertFalse(startup.isReady());

        press(activity, "setConsent", "{\"consentType\":\"PA\"}");
        press(activity, "close", "{}");
        TestHost.waitFor(() -> ready[0] && form(activity) == null);
        assertEquals(ConsentType.PA, ps().getConsent());
        assertTrue(TestHost.unityGot("OnPopupClosed"));
    }

    // Consent from Unity and from the form: kept, posted, told; a failed post is sent on the next start.
    @Test
    public void consentIsRecordedAndAFailedPostIsRetriedOnTheNextStart() throws Exception
    {
        Activity activity = launch("", "GDPR").get();
        // user() looks the server record up by TTID, so the id must be known before any consent is
        // posted.
        TestHost.waitFor(() -> form(activity) != null && ps().getTTID() != null);
        int[] updates = {0};
        // Exactly one call is expected, for the single consent set from Unity.
        ps().addListener((PrivacySettings.Listener) () -> updates[0]++);

        ps().setConsent("NPA");
        // Waiting on the key's presence rather than its value marks the post as finished whatever
        // its outcome.
        TestHost.waitFor(() -> prefs().contains("failedServerData"));
        assertEquals("NPA", user().getString("consentMode"));
        assertEquals("NPA", prefs().getString("psdkLocalConsentMode", null));
        assertEquals("GDPR", prefs().getString("cachedJurisdiction", null));
        assertTrue(TestHost.unityGot("OnConsentUpdate") && TestHost.unityGot("OnConsentProcessDone"));
        assertEquals(1, updates[0]);

        // With the server refusing requests, the form's PA cannot be posted.
        server().put("available", false);
        press(activity, "setConsent", "{\"consentType\":\"PA\"}");
        // The failed post sets failedServerData to true and puts up an alert dialog.
        TestHost.waitFor(() -> prefs().getBoolean("failedServerData", false) && ShadowAlertDialog.getLatestAlertDialog() != null);
        // Still one: the failed form answer sent no second OnConsentProcessDone.
        assertEquals(1, count("OnConsentProcessDone"));
        assertEquals("NPA", user().getString("consentMode"));

        server().put("available", true);
        // This relaunch keeps the preferences, so the new start finds failedServerData true and
        // posts the stored PA.
        TestHost.launch();
        // Success writes false; the default true keeps the wait going while the key is absent.
        TestHost.waitFor(() -> !prefs().getBoolean("failedServerData", true) && TestHost.unityGot("OnRemoteConsentModeReady"));
        assertEquals("PA", user().getString("consentMode"));
    }

    // The privacy settings page opens from Unity; back or its close button closes it.
    @Test
    public void privacySettingsPageClosesByBackOrButton() throws Exception
    {
        Activity activity = launchWithConsent("PA", "GDPR").get();
        ps().showPrivacySettings();
        TestHost.waitFor(() -> form(activity) != null);
        // The page gets the current consent, store and plugin version in its query string.
        assertEquals("file:///android_asset/privacyForm/index.html?consentType=PA&store=google&ttPluginsVersion=4.1.0.70",
                shadowOf(form(activity)).getLastLoadedUrl());
        assertTrue(ps().isPrivacyWebViewDisplayed());

        activity.onBackPressed();
        TestHost.waitFor(() -> TestHost.unityGot("OnPrivacySettingsPopUpClosed") && form(activity) == null);
        assertFalse(ps().isPrivacyWebViewDisplayed());

        ps().showPrivacySettings();
        TestHost.waitFor(() -> form(activity) != null);
        TTPFormWebView.JsBridge page = bridge(activity);
        // An unknown action with non-JSON params must not throw, or the close calls after it would
        // never run.
        page.action("noSuchAction", "not json");
        page.action("close", "{}");
        // The second close finds no page: the total of 2 is one message from back and only one
        // from these two presses.
        page.action("close", "{}");
        TestHost.waitFor(() -> form(activity) == null);
        assertEquals(2, count("OnPrivacySettingsPopUpClosed"));
    }

    // Forget me from the page: posted, consent NPA at once, Unity told, a new client id.
    @Test
    public void forgetMeFromThePage() throws Exception
    {
        Activity activity = launchWithConsent("PA", "GDPR").get();
        String userId = ps().getTTID();
        // Kept to show that forget-me replaces the client id.
        String clientId = prefs().getString("ttClientId", null);
        assertEquals("non-children", PrivacyRoutes.user(userId).getString("audienceMode"));
        ps().showPrivacySettings();
        TestHost.waitFor(() -> form(activity) != null);

        press(activity, "forgetUser", "{}");
        // Read with no wait: the press sets NPA and tells Unity before it returns.
        assertEquals(ConsentType.NPA, ps().getConsent());
        assertTrue(TestHost.unityGot("OnForgetMe"));
        assertFalse(clientId.equals(prefs().getString("ttClientId", null)));
        // The server side catches up later; either the record goes or it loses its audienceMode.
        TestHost.waitFor(() -> PrivacyRoutes.user(userId) == null || !PrivacyRoutes.user(userId).has("audienceMode"));
    }

    // Do-not-sell from the page under CCPA.
    @Test
    public void doNotSellUnderCcpa() throws Exception
    {
        Activity activity = launchWithConsent("PA", "CCPA").get();
        // The CCPA jurisdiction from the server starts with do-not-sell off.
        assertTrue(ps().isCcpaJurisdiction());
        assertFalse(ps().isCcpaDoNotSellMode());
        ps().showPrivacySettings();
        TestHost.waitFor(() -> form(activity) != null);

        press(activity, "setDoNotSell", "{\"consentType\":\"NPA\"}");
        TestHost.waitFor(() -> user().optString("ccpaMode").equals("NPA"));
        assertTrue(ps().isCcpaDoNotSellMode());
        // Do-not-sell also stores gad_rdp as 1 in the preferences.
        assertEquals(1, prefs().getInt("gad_rdp", 0));
        // Only ccpaMode is posted; the GDPR consentMode stays unset.
        assertFalse(user().has("consentMode"));
    }

    // The user id reaches TTID listeners; without one, the worker on stop and the
    // connectivity retry fetch it.
    @Test
    public void userIdReachesListenersAndIsFetchedLaterWhenMissing() throws Exception
    {
        // A validated connection, as WorkManager's network constraint asks on this API level.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marking the capabilities validated and attaching them to the active network lets the
        // worker's network constraint pass.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // With the server down at launch, no user id is obtained.
        server().put("available", false);
        List<String> ids = new CopyOnWriteArrayList<>();
        // Registered as modules do, before the app starts and its consent request's thread walks the listeners.
        ActivityController<?> controller = TestHost.launch(() -> ps().registerToTTID(new TTIDProvider.Listener()
        {
            // String.valueOf records a null id as "null", so only a real id can match workerId
            // below.
            public void onReceivedTTID(String ttid) { ids.add(String.valueOf(ttid)); }
            public void onConsentUpdate() { }
        }));
        TestHost.waitFor(() -> TestHost.unityGot("OnRemoteConsentModeReady"));
        assertNull(ps().getTTID());
        // Without a server answer the consent falls back to NPA.
        assertEquals(ConsentType.NPA, ps().getConsent());

        server().put("available", true);
        // Stopping the activity runs the worker, which stores the fetched id as userId in the
        // preferences.
        controller.pause().stop();
        TestHost.waitFor(() -> prefs().getString("userId", null) != null);
        String workerId = prefs().getString("userId", null);

        // The connectivity broadcast makes the plugin retry; the listener must then receive the
        // same id the worker stored.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        TestHost.waitFor(() -> ids.contains(workerId));
        assertEquals(workerId, ps().getTTID());
    }

    // In a mixed audience the consent request waits for the age gate.
    @Test
    public void mixedAudienceWaitsForTheAge() throws Exception
    {
        ActivityController<?> controller = launchWithConsent("PA", "GDPR");
        String userId = ps().getTTID();
        // The same game built with "audienceMode": "mixed" in its privacySettings.json.
        TTPConfiguration config = (TTPConfiguration) sm().getService(TTPConfiguration.class);
        // The launched game's core services, which the second instance below shares.
        HashMap<Class<?>, Object> services = TestHost.services(TTPAppInfo.class, TTPAppLifeCycleMgr.class, TTPLocalStorage.class,
                TTPHttpConnectorFactory.class, TTPStartup.class);
        // Every configuration it returns gets audienceMode "mixed" added; a JSONException from the
        // lookup or put becomes an AssertionError.
        services.put(TTPConfiguration.class, new TTPConfiguration(null)
        {
            @Override
            public JSONObject getConfiguration(String name)
            {
                try
                {
                    return config.getConfiguration(name).put("audienceMode", "mixed");
                } catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        });
        // A second instance beside the game's, reading the mixed configuration.
        TTPPrivacySettings mixed = new TTPPrivacySettings(new TTPServiceManager.ServiceMap(services), sm().getGlobalConfiguration());
        assertTrue(mixed.shouldShowAgeGate());

        // The pause and resume run the lifecycle; the server record stays non-children because the
        // consent request waits for an age.
        controller.pause().resume();
        assertEquals("mixed", mixed.getAudienceModeStr());
        assertEquals("non-children", PrivacyRoutes.user(userId).getString("audienceMode"));

        // An age of 20 releases the wait: the server gets mixed-non-children and the age as the
        // string "20".
        mixed.setAge(20);
        TestHost.waitFor(() -> PrivacyRoutes.user(userId).optString("audienceMode").equals("mixed-non-children"));
        assertEquals("20", PrivacyRoutes.user(userId).getString("age"));
        assertFalse(mixed.shouldShowAgeGate() || mixed.isUnderAged());
        // Age 9 marks the user under age and sets child-directed treatment, read locally with no
        // wait.
        mixed.setAge(9);
        assertTrue(mixed.isUnderAged() && (Boolean) mixed.getPrivacyMap().get("tagForChildDirectedTreatment"));
    }

    // The queries answer from the recorded state.
    @Test
    public void queriesAnswerFromTheRecordedState() throws Exception
    {
        launchWithConsent("NPA", "GDPR");
        assertEquals("NPA", ps().getConsentStr());
        assertFalse(ps().isCcpaJurisdiction());
        // A TreeMap sorts the keys so the string is stable; NPA under GDPR gives gotConsent false
        // and isInEU true.
        assertEquals("{gotConsent=false, isCcpaJurisdiction=false, isInEU=true, isUA=false, tagForChildDirectedTreatment=false, version=1}",
                new TreeMap<>(ps().getPrivacyMap()).toString());
    }
}
