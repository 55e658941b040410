/*
 * Follows the ttAnalytics agent end to end. A launched game fetches its key from the key server
 * and sends records to the tt-analytics-events stream that AnalyticsRoutes collects. records()
 * keeps only this install's records by matching ttID, because the stream is shared across launches
 * and tests. Cases cover events from both the Unity and the Java entry points, events logged
 * before a key exists being kept on disk and sent on the next start, the install referrer sent as
 * ApplicationInstalled, and forgetUser changing ttClientId.
 */
package com.privotec.ttplugins.analyticsagents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static standin.TestHost.waitFor;

import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.publishingsdk.services.IRBroadcastReceiver;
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

/** The ttAnalytics agent's path: its key from the key server, its records on the Kinesis stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TTAnalyticsTest
{
    /**
     * The game's package name: it keys the entry in the server's ttAnalyticsKeys and ecpms
     * settings and comes back as bundleID.
     */
    private static final String APP = "com.privotec.publishing.ttunity";

    private ActivityController<TTUnityPlayerNativeActivity> mGame;
    private TTPAnalytics mAnalytics;

    /** Launches the game; the privacy module hands analytics the TTID provider during setup. */
    private TTPAnalytics launch() throws Exception
    {
        mGame = TestHost.launch();
        mAnalytics = (TTPAnalytics) TTPUnityMainActivity.getServiceManager().getAnalytics();
        return mAnalytics;
    }

    /** This install's records (by its TTID) with that event name, oldest first. */
    private List<JSONObject> records(String eventName)
    {
        List<JSONObject> found = new ArrayList<>();
        try
        {
            for (String data : AnalyticsRoutes.records("tt-analytics-events"))
            {
                JSONObject record = new JSONObject(data);
                // Records from other launches carry a different TTID and are left out; a record
                // without ttID yields "" and never matches.
                if (eventName.equals(record.optString("eventName")) && record.optString("ttID").equals(mAnalytics.getTTID()))
                {
                    found.add(record);
                }
            }
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
        return found;
    }

    /** Waits until the session start is on the stream and that send is over (its send file is gone). */
    private void waitForSessionStart() throws Exception
    {
        File sendFile = new File(new TTPAppInfo(mGame.get()).getCacheDir() + "/ttpsdk/TTKinesisRecorder/ttkinesislog-send.txt");
        // Both must hold: the session start is on the stream, and the send file that carried it
        // has been removed.
        waitFor(() -> !records("sessionStart").isEmpty() && !sendFile.exists());
    }

    @Test
    public void eventFromUnityAndJavaReachesFirebaseAndTheStream() throws Exception
    {
        TTPAnalytics analytics = launch();
        waitForSessionStart();
        // The first call passes params as a JSON string, the second as a JSONObject; both must end
        // up as the same params object in the record.
        analytics.logEvent(5L, "levelWon", "{\"level\":4}", false, false);
        analytics.logEvent(5L, "coinsSpent", new JSONObject().put("coins", 30), false, false);
        // After the stop the test waits until both records are on the stream and Firebase holds
        // two of these events.
        mGame.pause().stop();
        List<String> firebase = FirebaseAnalytics.getInstance(mGame.get()).events;
        waitFor(() -> !records("levelWon").isEmpty() && !records("coinsSpent").isEmpty()
                && firebase.stream().filter(e -> e.startsWith("levelWon|") || e.startsWith("coinsSpent|")).count() == 2);
        JSONObject record = records("levelWon").get(0);
        assertEquals(4, record.getJSONObject("params").getInt("level"));
        assertEquals(30, records("coinsSpent").get(0).getJSONObject("params").getInt("coins"));
        assertEquals("8.1.0.70", record.getString("psdkVersion"));
        assertEquals(APP, record.getString("bundleID"));
        // An event shares its session id with the session start sent in the same launch.
        assertEquals(records("sessionStart").get(0).getString("sessionId"), record.getString("sessionId"));
    }

    @Test
    public void eventsLoggedWithoutAKeyAreKeptAndSentOnceTheAgentIsReady() throws Exception
    {
        StandInServer.start();
        JSONObject keys = StandInServer.settings().getJSONObject("ttAnalyticsKeys");
        // Removing the app's key makes this launch run without one; the finally puts it back even
        // if the launch throws, so other tests still get a key.
        JSONObject key = (JSONObject) keys.remove(APP);
        try
        {
            launch().logEvent(1L, "offlineLevel", "{\"level\":9}", false, false);
            mGame.pause().stop();
        } finally
        {
            keys.put(APP, key);
        }
        // Nothing from the keyless run reached the stream.
        assertFalse(AnalyticsRoutes.records("tt-analytics-events").stream().anyMatch(r -> r.contains("offlineLevel")));

        // The next start gets its key: the events kept on disk go out with its session start.
        launch();
        waitFor(() -> !records("offlineLevel").isEmpty());
        assertEquals(9, records("offlineLevel").get(0).getJSONObject("params").getInt("level"));
    }

    @Test
    public void installReferrerIsSentAsApplicationInstalledOnTheNextStart() throws Exception
    {
        // The store's broadcast, as the system hands it to the receiver the manifest declares.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "af_sub1=summer&af_sub2=%7B%22ad%22%3A7%7D");
        new IRBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), referrer);
        launch();
        waitFor(() -> !records("ApplicationInstalled").isEmpty());
        JSONObject installed = records("ApplicationInstalled").get(0).getJSONObject("params");
        assertEquals("summer", installed.getString("af_sub1"));
        assertEquals(7, installed.getJSONObject("af_sub2").getInt("ad"));
        // Once its contents go out as ApplicationInstalled, the file written by the receiver is
        // deleted.
        assertFalse(new File(new TTPAppInfo(mGame.get()).getCacheDir() + "/ttpsdk/ir.json").exists());
    }

    @Test
    public void forgetUserMakesTheAgentTakeTheNewClientId() throws Exception
    {
        TTPAnalytics analytics = launch();
        waitForSessionStart();
        String before = records("sessionStart").get(0).getString("ttClientId");
        // The player asks to be forgotten (the privacy module's forget-me).
        TTPUnityMainActivity.getServiceManager().getPrivacySettings().forgetUser();
        analytics.logEvent(1L, "afterForget", "{}", false, false);
        mGame.pause().stop();
        waitFor(() -> !records("afterForget").isEmpty());
        String after = records("afterForget").get(0).getString("ttClientId");
        assertNotEquals(before, after);
        // The new ttClientId equals the one TTPUtils now reads from local storage.
        assertEquals(TTPUtils.getTTClientId(new TTPLocalStorage(mGame.get())), after);
    }
}
