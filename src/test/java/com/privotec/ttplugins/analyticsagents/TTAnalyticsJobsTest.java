package com.privotec.ttplugins.analyticsagents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static standin.TestHost.waitFor;

import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishingsdk.services.IRBroadcastReceiver;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.analytics.TTPAnalytics;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AnalyticsRoutes;
import standin.StandInServer;
import standin.TestHost;

/** The ttAnalytics agent's path: analytics key from the key server, records on the Kinesis stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TTAnalyticsJobsTest
{
    private static final String STREAM = "tt-analytics-events";
    private static final String APP = "com.privotec.publishing.ttunity";

    private ActivityController<TTUnityPlayerNativeActivity> mGame;

    /** Launches the game; the privacy module hands analytics its TTID provider during setup. */
    private TTPAnalytics launch() throws Exception
    {
        mGame = TestHost.launch();
        return (TTPAnalytics) TTPUnityMainActivity.getServiceManager().getAnalytics();
    }

    /** The records on the stream with that event name, oldest first. */
    private static List<JSONObject> records(String eventName) throws Exception
    {
        List<JSONObject> found = new ArrayList<>();
        for (String data : AnalyticsRoutes.records(STREAM))
        {
            JSONObject record = new JSONObject(data);
            if (eventName.equals(record.optString("eventName")))
            {
                found.add(record);
            }
        }
        return found;
    }

    private static boolean recorded(String eventName)
    {
        return AnalyticsRoutes.records(STREAM).stream().anyMatch(r -> r.contains("\"eventName\":\"" + eventName + "\""));
    }

    /** Waits until this session's start is on the stream and its send is over (a send file left means one is under way). */
    private void waitForSessionStart(int sessions) throws Exception
    {
        File sendFile = new File(new TTPAppInfo(mGame.get()).getCacheDir() + "/ttpsdk/TTKinesisRecorder/ttkinesislog-send.txt");
        waitFor(() -> {
            try
            {
                return records("sessionStart").size() >= sessions && !sendFile.exists();
            } catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eventFromUnityReachesFirebaseAndTheStream() throws Exception
    {
        AnalyticsRoutes.records(STREAM).clear();
        TTPAnalytics analytics = launch();
        waitForSessionStart(1);
        analytics.logEvent(5L, "levelWon", "{\"level\":4}", false, false);
        analytics.logEvent(5L, "coinsSpent", new JSONObject().put("coins", 30), false, false);
        mGame.pause().stop();
        waitFor(() -> recorded("levelWon") && recorded("coinsSpent"));
        JSONObject record = records("levelWon").get(0);
        assertEquals(4, record.getJSONObject("params").getInt("level"));
        assertEquals(30, records("coinsSpent").get(0).getJSONObject("params").getInt("coins"));
        assertEquals(analytics.getTTID(), record.getString("ttID"));
        assertEquals("8.1.0.70", record.getString("psdkVersion"));
        assertEquals(APP, record.getString("bundleID"));
        assertEquals(records("sessionStart").get(0).getString("sessionId"), record.getString("sessionId"));
        List<String> firebase = FirebaseAnalytics.getInstance(mGame.get()).events;
        assertTrue(firebase.stream().anyMatch(e -> e.startsWith("levelWon|")) && firebase.stream().anyMatch(e -> e.startsWith("coinsSpent|")));
    }

    @Test
    public void eventsLoggedWithoutAKeyAreKeptAndSentOnceTheAgentIsReady() throws Exception
    {
        StandInServer.start();
        AnalyticsRoutes.records(STREAM).clear();
        JSONObject keys = StandInServer.settings().getJSONObject("ttAnalyticsKeys");
        JSONObject key = (JSONObject) keys.remove(APP);
        try
        {
            TTPAnalytics analytics = launch();
            analytics.logEvent(1L, "offlineLevel", "{\"level\":9}", false, false);
            mGame.pause().stop();
        } finally
        {
            keys.put(APP, key);
        }
        assertTrue(AnalyticsRoutes.records(STREAM).isEmpty());

        // The next start gets its key: the events kept on disk go out with its session start.
        launch();
        waitFor(() -> recorded("offlineLevel"));
        assertEquals(9, records("offlineLevel").get(0).getJSONObject("params").getInt("level"));
    }

    @Test
    public void installReferrerIsSentAsApplicationInstalledOnTheNextStart() throws Exception
    {
        AnalyticsRoutes.records(STREAM).clear();
        // The store's broadcast, as the system hands it to the receiver the manifest declares.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "af_sub1=summer&af_sub2=%7B%22ad%22%3A7%7D");
        new IRBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
        launch();
        waitFor(() -> recorded("ApplicationInstalled"));
        JSONObject installed = records("ApplicationInstalled").get(0).getJSONObject("params");
        assertEquals("summer", installed.getString("af_sub1"));
        assertEquals(7, installed.getJSONObject("af_sub2").getInt("ad"));
        assertTrue(!new File(new TTPAppInfo(mGame.get()).getCacheDir() + "/ttpsdk/ir.json").exists());
    }

    @Test
    public void forgetUserMakesTheAgentTakeTheNewClientId() throws Exception
    {
        AnalyticsRoutes.records(STREAM).clear();
        TTPAnalytics analytics = launch();
        waitForSessionStart(1);
        String before = records("sessionStart").get(0).getString("ttClientId");
        // The player asks to be forgotten (the privacy module's forget-me).
        TTPUnityMainActivity.getServiceManager().getPrivacySettings().forgetUser();
        analytics.logEvent(1L, "afterForget", "{}", false, false);
        mGame.pause().stop();
        waitFor(() -> recorded("afterForget"));
        String after = records("afterForget").get(0).getString("ttClientId");
        assertNotEquals(before, after);
        assertEquals(TTPUtils.getTTClientId(new TTPLocalStorage(mGame.get())), after);
    }
}
