/*
 * Robolectric tests that start the game through TestHost and follow remote configuration values,
 * served from the StandInServer settings, to three places: Unity messages, TTPAnalytics lookups
 * and TTPRemoteConfig listeners. Each test launches, uses waitFor until a named Unity message has
 * arrived, then reads its payload with TestHost.lastPayload. Values fetched from the server, such
 * as levelCount 12, are told apart from the defaults, such as levelCount 10. The server settings
 * and the Joda clock are shared by all tests, so a test that changes either puts it back in a
 * finally block.
 */
package com.privotec.ttplugins.tt_plugins_remote_config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestHost.unityGot;
import static standin.TestHost.waitFor;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.ttplugins.analytics.TTPAnalytics;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteFetcher;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TestHost;

/** Remote values (Firebase Remote Config stand-in, values from the stand-in server) for Unity and the modules. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest
{
    /**
     * Returns the service manager held statically by TTPUnityMainActivity, so calls made after a
     * launch reach the launched game's services.
     */
    private static TTPServiceManager manager()
    {
        return TTPUnityMainActivity.getServiceManager();
    }

    /**
     * The cast gives access to getRemoteValue, getRemoteDictionaryForKeys and
     * getFirebaseCurrentConfig, which the tests call on TTPAnalytics.
     */
    private static TTPAnalytics analytics()
    {
        return (TTPAnalytics) manager().getAnalytics();
    }

    @Test
    public void remoteValuesAnswerUnityOnceFetched() throws Exception
    {
        // Asked during setup, the value waits for the fetch; asked after it, the answer is at once.
        TestHost.launch(() -> analytics().getRemoteValue("levelCount", 5));
        // The request made inside the launch callback is answered only after the fetch, so the
        // test waits for the message instead of reading it at once.
        waitFor(() -> unityGot("onRequestValueComplete"));
        // The answer is sent as text, so the fetched number 12 arrives as "12".
        assertEquals("12", TestHost.lastPayload("onRequestValueComplete"));
        assertEquals("{\"ready\":true}", TestHost.lastPayload("onRemoteValueProviderReady"));
        assertEquals("{\"fetchSucceeded\":true}", TestHost.lastPayload("onRemoteFetchCompleted"));

        // Keys are joined with semicolons, and the answer is expected at once because the fetch is
        // already done.
        analytics().getRemoteDictionaryForKeys("welcomeText;shopEnabled;unknownKey", 5);
        JSONObject dictionary = new JSONObject(TestHost.lastPayload("onRequestValueDictionaryComplete"));
        assertEquals("Welcome", dictionary.getString("welcomeText"));
        // shopEnabled must come back as a JSON boolean, because getBoolean is used rather than a
        // string compare.
        assertTrue(dictionary.getBoolean("shopEnabled"));
        // A key the config lacks is left out of the dictionary rather than sent with a null value.
        assertFalse(dictionary.has("unknownKey"));
    }

    @Test
    public void remoteConfigReachesTheModulesAndUnity() throws Exception
    {
        // A thread-safe list, because the listener may be called from a thread other than the
        // test's.
        List<JSONObject> heard = new CopyOnWriteArrayList<>();
        // Registering inside the launch callback puts the listener in place before the first
        // config can arrive.
        TestHost.launch(() -> manager().getRemoteConfig().addListener(heard::add));
        waitFor(() -> unityGot("OnRemoteConfigUpdate"));
        // Reading index 0 expects the listener to have been called by the time Unity got
        // OnRemoteConfigUpdate.
        JSONObject config = heard.get(0);
        assertEquals(12, config.getInt("levelCount"));
        assertTrue(config.getBoolean("shopEnabled"));
        assertEquals("Welcome", config.getString("welcomeText"));
        assertFalse(config.getBoolean("disableAds"));
        // Unity must receive exactly the JSON text that the module listener heard.
        assertEquals(config.toString(), TestHost.lastPayload("OnRemoteConfigUpdate"));
    }

    @Test
    public void listenersAreAnsweredWithoutAFetcherOrPrivacySettings() throws Exception
    {
        TestHost.launch();
        // Only app info and the lifecycle manager are provided: there is no RemoteFetcher and no
        // privacy settings service.
        HashMap<Class<?>, Object> services = TestHost.services(TTPAppInfo.class, TTPAppLifeCycleMgr.class);
        List<String> heard = new CopyOnWriteArrayList<>();
        // No fetcher: the service is disabled and answers at once.
        new TTPRemoteConfig(new TTPServiceManager.ServiceMap(services), new JSONObject())
                .addListener(config -> heard.add(String.valueOf(config)), Set.of("levelCount"));

        // No privacy settings: no consent will come, so a fetcher ready after the window still answers.
        List<RemoteFetcher.ReadyListener> fetcherListeners = new CopyOnWriteArrayList<>();
        // fetch is left empty, so nothing is ever fetched; the test drives readiness itself
        // through the ReadyListener that registerToFetcher captures.
        services.put(RemoteFetcher.class, new RemoteFetcher()
        {
            public void fetch(String route, JSONObject params, double timeout, FetchListener listener) { }
            public void registerToFetcher(ReadyListener listener) { fetcherListeners.add(listener); }
        });
        // A second instance is built on the same map, which now includes the fetcher.
        new TTPRemoteConfig(new TTPServiceManager.ServiceMap(services), new JSONObject())
                .addListener(config -> heard.add(String.valueOf(config)));
        // Moves the Joda clock 1000 ms past MAXIMUM_REMOTE_CONFIG_DELAY_MILISEC, so the ready call
        // lands after the waiting window.
        DateTimeUtils.setCurrentMillisOffset(TTPRemoteConfig.MAXIMUM_REMOTE_CONFIG_DELAY_MILISEC + 1000);
        try
        {
            // Index 0 expects the new instance to have registered exactly one ready listener with
            // the fetcher.
            fetcherListeners.get(0).onReady(true);
        } finally
        {
            // The clock is reset even if onReady throws, so later code runs on real time.
            DateTimeUtils.setCurrentMillisSystem();
        }
        // The instance with no fetcher answered null. The instance with the late fetcher answered
        // a config holding only disableAds false, even though nothing was fetched.
        assertEquals(List.of("null", "{\"disableAds\":false}"), heard);
    }

    @Test
    public void failedFetchServesTheDefaultsAndExcludesTheUser() throws Exception
    {
        // The server is started here so that its settings can be edited before the launch.
        StandInServer.start();
        JSONObject projects = StandInServer.settings().getJSONObject("firebaseRemoteConfig");
        // Taking out the project's values makes the fetch fail. The removed object is put back in
        // finally so other tests still get the values.
        JSONObject values = (JSONObject) projects.remove("backend-standin");
        try
        {
            TestHost.launch();
            waitFor(() -> unityGot("OnRemoteConfigUpdate"));
        } finally
        {
            projects.put("backend-standin", values);
        }
        // The failure is reported to Unity as fetchSucceeded false, not left unanswered.
        assertEquals("{\"fetchSucceeded\":false}", TestHost.lastPayload("onRemoteFetchCompleted"));
        // levelCount 10 comes from the defaults, not the server's 12.
        assertEquals(10, new JSONObject(TestHost.lastPayload("OnRemoteConfigUpdate")).getInt("levelCount"));
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(manager().getActivity());
        // After a failed fetch the user is marked through the isUserExcludedFromTest user
        // property.
        assertEquals("YES", firebase.userProperties.get("isUserExcludedFromTest"));
        // Logged before consent is known, the event is kept and reaches Firebase from the event store's thread.
        waitFor(() -> firebase.events.stream().anyMatch(e -> e.startsWith("firebaseRemoteConfigError|")));
    }

    @Test
    public void missingKeysAreAnsweredWithNull() throws Exception
    {
        // One request waits for the fetch, one comes after it; the config is there only once loaded.
        List<String> answers = new CopyOnWriteArrayList<>();
        TestHost.launch(() -> {
            // Before the fetch completes there is no current config, only null.
            assertNull(analytics().getFirebaseCurrentConfig());
            analytics().getRemoteValue("unknownKey", 5, answers::add);
        });
        // Waits for both the Unity update and the answer to the request that was queued during
        // setup.
        waitFor(() -> unityGot("OnRemoteConfigUpdate") && answers.size() == 1);
        analytics().getRemoteValue("unknownKey", 5, answers::add);
        // Arrays.asList is used because List.of rejects null elements; both answers for the
        // unknown key are null.
        assertEquals(Arrays.asList(null, null), new ArrayList<>(answers));
        // Once loaded, the current config is a JSON string containing the fetched values.
        assertEquals(12, new JSONObject(analytics().getFirebaseCurrentConfig()).getInt("levelCount"));
    }

    @Test
    public void remoteOneStaysANumber() throws Exception
    {
        StandInServer.start();
        JSONObject values = StandInServer.settings().getJSONObject("firebaseRemoteConfig").getJSONObject("backend-standin");
        // The server sends levelCount as the string "1"; the assertions below expect the listener
        // to read the integer 1 and Unity to receive "1".
        values.put("levelCount", "1");
        List<JSONObject> heard = new CopyOnWriteArrayList<>();
        try
        {
            TestHost.launch(() -> manager().getRemoteConfig().addListener(heard::add));
            waitFor(() -> unityGot("OnRemoteConfigUpdate"));
        } finally
        {
            // Restores the value the other tests expect, 12.
            values.put("levelCount", "12");
        }
        assertEquals(1, heard.get(0).getInt("levelCount"));
        assertTrue(heard.get(0).getBoolean("shopEnabled"));
        analytics().getRemoteValue("levelCount", 5);
        assertEquals("1", TestHost.lastPayload("onRequestValueComplete"));
    }
}
