/*
 * Checks TTPAnalytics inside a launched game by reading what reached FirebaseAnalytics: its events
 * list, with entries of the form name|json, its userProperties map, and the messages Unity got.
 * launch() waits for game_started so that later calls do not race setup. Timed-event tests pin the
 * Joda clock, and the @After restores system time. Other cases cover extras merged into later
 * events, user properties, geo code and installation id sent to Unity, ad revenue flushed once on
 * stop, null params, and a TTPAnalytics built by hand with no Unity messenger and a failed
 * Firebase agent.
 */
package com.privotec.ttplugins.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.TestHost.waitFor;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.GeoService;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    private ActivityController<TTUnityPlayerNativeActivity> mGame;
    private FirebaseAnalytics mFirebase;

    @After
    public void realTime()
    {
        // Tests pin the clock with setCurrentMillisFixed; without this reset, later tests would
        // run with frozen time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Launches the game and waits until Firebase takes events (game_started has reached it). */
    private TTPAnalytics launch() throws Exception
    {
        mGame = TestHost.launch();
        mFirebase = FirebaseAnalytics.getInstance(mGame.get());
        waitFor(() -> mFirebase.events.stream().anyMatch(e -> e.startsWith("game_started|")));
        return (TTPAnalytics) TTPUnityMainActivity.getServiceManager().getAnalytics();
    }

    /** The params of each event of that name the Firebase stand-in got, oldest first. */
    private List<JSONObject> firebase(String name) throws Exception
    {
        List<JSONObject> events = new ArrayList<>();
        for (String event : mFirebase.events)
        {
            if (event.startsWith(name + "|"))
            {
                // The name and its '|' separator are cut off, so "levelPlayed|{\"level\":3}"
                // yields the object {"level":3}.
                events.add(new JSONObject(event.substring(name.length() + 1)));
            }
        }
        return events;
    }

    @Test
    public void timedEventIsSentWithItsDuration() throws Exception
    {
        TTPAnalytics analytics = launch();
        DateTimeUtils.setCurrentMillisFixed(1_000_000L);
        // The fourth argument true makes a timed event, and nothing reaches Firebase until
        // endLogEvent.
        analytics.logEvent(4L, "levelPlayed", "{\"level\":3}", true, false);
        assertTrue(firebase("levelPlayed").isEmpty());
        DateTimeUtils.setCurrentMillisFixed(1_007_800L);
        analytics.endLogEvent("levelPlayed", "{\"result\":\"won\"}");
        JSONObject event = firebase("levelPlayed").get(0);
        // The start at 1,000,000 ms and the end at 1,007,800 ms give 7,800 ms, which is reported
        // as 7 whole seconds.
        assertEquals(7, event.getInt("eventDuration"));
        assertEquals(3, event.getInt("level"));
        assertEquals("won", event.getString("result"));
        // The start and end params are merged, and the internal start-time key is removed before
        // sending.
        assertFalse(event.has("psdkAnalyticsTimedEventStartTime"));
    }

    @Test
    public void extrasJoinLaterFirebaseEventsUntilRemoved() throws Exception
    {
        TTPAnalytics analytics = launch();
        analytics.addExtras("{\"abGroup\":\"B\",\"world\":2}");
        analytics.logEvent(4L, "shopOpened", "{}", false, false);
        // Keys are separated by ';', and an unknown key such as "missing" is passed over without
        // error.
        analytics.removeExtras("abGroup;missing");
        analytics.logEvent(4L, "shopOpened", "{}", false, false);
        List<JSONObject> events = firebase("shopOpened");
        assertEquals("B", events.get(0).getString("abGroup"));
        assertEquals(2, events.get(0).getInt("world"));
        assertFalse(events.get(1).has("abGroup"));
        assertEquals(2, events.get(1).getInt("world"));
    }

    @Test
    public void userPropertiesReachFirebase() throws Exception
    {
        TTPAnalytics analytics = launch();
        analytics.setUserProperties(new String[] {"vip", "league"}, new String[] {"yes", "gold"});
        assertEquals("yes", mFirebase.userProperties.get("vip"));
        assertEquals("gold", mFirebase.userProperties.get("league"));
        // This call did not set newUser or allow_personalized_ads, yet both already hold values.
        assertEquals("1", mFirebase.userProperties.get("newUser"));
        assertEquals("true", mFirebase.userProperties.get("allow_personalized_ads"));
    }

    @Test
    public void geoCodeReachesUnity() throws Exception
    {
        launch().getAndSendGeoCodeAsync();
        waitFor(() -> TestHost.unityGot("OnGotGeoCode"));
        assertEquals("US", new JSONObject(TestHost.lastPayload("OnGotGeoCode")).getString("geo"));
    }

    @Test
    public void installationIdReachesUnity() throws Exception
    {
        launch();
        waitFor(() -> TestHost.unityGot("OnReceivedInstallationId") && mFirebase.events.stream().anyMatch(e -> e.startsWith("firebaseInstallation|")));
        String installationId = new JSONObject(TestHost.lastPayload("OnReceivedInstallationId")).getString("installationId");
        // The id sent to Unity has 22 characters and matches the one logged to Firebase as
        // firebaseInstallation.
        assertEquals(22, installationId.length());
        assertEquals(installationId, firebase("firebaseInstallation").get(0).getString("installationId"));
    }

    @Test
    public void accumulatedAdRevenueIsSentOnStopOnce() throws Exception
    {
        TTPAnalytics analytics = launch();
        analytics.accumulateRevenue(0.5f);
        analytics.accumulateRevenue(0.25f);
        mGame.pause().stop();
        // 0.5 + 0.25 goes out as a single user_ad_revenue event of 0.75 when the game stops.
        assertEquals(0.75, firebase("user_ad_revenue").get(0).getDouble("revenue"), 1e-6);
        analytics.logAccumulatedRevenue();
        // A second flush after the stop adds no event, so the count stays at 1.
        assertEquals(1, firebase("user_ad_revenue").size());
    }

    @Test
    public void eventsWithoutParamsAreLoggedEmpty() throws Exception
    {
        TTPAnalytics analytics = launch();
        // Null params still log the event, with nothing in it.
        analytics.logEvent(4L, "menuOpened", (String) null, false, false);
        assertEquals(1, firebase("menuOpened").size());
        analytics.logEvent(4L, "levelPlayed", "{\"level\":3}", true, false);
        // Ending the timed event through the Firebase agent with null params keeps the params
        // given at its start.
        analytics.getAgent(TTPAnalytics.TTP_CLS_NAME_FIREBASE).endTimedEvent("levelPlayed", null);
        assertEquals(3, firebase("levelPlayed").get(0).getInt("level"));
        Map<String, String> params = new HashMap<>();
        params.put("result", null);
        // A map holding a null value must pass validation without throwing.
        new AnalyticsValidator().validateParams(params);
    }

    @Test
    public void remoteNoticesWithoutUnityOrFirebaseReachJavaListeners() throws Exception
    {
        // A host with no Unity messenger, whose Firebase agent fails to set up (no file utilities service).
        TTPAnalytics[] analytics = new TTPAnalytics[1];
        List<Boolean> ready = new ArrayList<>();
        mGame = TestHost.launch(() -> {
            // TTPAnalytics is built inside the launch callback, from only the listed services, so
            // it exists during the activity's setup.
            HashMap<Class<?>, Object> services = TestHost.services(TTPServiceManager.class, TTPAppInfo.class, TTPAppLifeCycleMgr.class,
                    TTPLocalStorage.class, TTPConfiguration.class, GeoService.class, TTPSessionMgr.class, TTPGameTimeManager.class);
            analytics[0] = new TTPAnalytics(new TTPServiceManager.ServiceMap(services), new JSONObject());
            analytics[0].registerToFetcher(ready::add);
        });
        analytics[0].onRemoteValueProviderReady(true);
        analytics[0].onGotRemoteData(new JSONObject());
        analytics[0].onRemoteFetchCompleted(true);
        // After the three remote callbacks, the registered listener has been told exactly once,
        // with true.
        assertEquals(List.of(true), ready);
        // With no working Firebase agent, both getters return null instead of throwing.
        assertNull(analytics[0].getFirebaseInstanceId());
        assertNull(analytics[0].getFirebaseCurrentConfig());
    }
}
