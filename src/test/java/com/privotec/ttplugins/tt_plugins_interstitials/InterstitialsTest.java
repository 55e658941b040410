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
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.FullScreenPlaceholder;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest
{
    private static final String LOADED = "TTPluginsGameObject|OnInterstitialLoaded|{\"loaded\":true}";

    private Activity mActivity;

    /** Launches on a connected device (the system's sticky connectivity broadcast) and waits for the first ad. */
    private Interstitials launch() throws Exception
    {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mActivity = TestHost.launch().get();
        TestHost.waitFor(() -> count(LOADED) == 1);
        return TTPUnityMainActivity.getServiceManager().getInterstitials();
    }

    private static long count(String message)
    {
        return UnityPlayer.sentMessages.stream().filter(message::equals).count();
    }

    /** The payload of the last message of that name. */
    private static String payload(String method)
    {
        String found = null;
        for (String m : UnityPlayer.sentMessages)
        {
            String[] parts = m.split("\\|", 3);
            if (parts[1].equals(method))
            {
                found = parts[2];
            }
        }
        return found;
    }

    private void closeAd()
    {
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

    @Test
    public void showPausesGameAndReportsRevenueOnCloseThenCachesAgain() throws Exception
    {
        Interstitials interstitials = launch();
        assertTrue(interstitials.show("levelEnd"));
        TestHost.waitFor(() -> TestHost.unityGot("OnInterstitialShown"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnPopupShown|"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnInterstitialLoaded|{\"loaded\":false,\"error\":\"ad spent\"}"));
        closeAd();
        JSONObject revenue = new JSONObject(payload("OnInterstitialClosed"));
        assertEquals("admob USD PRECISE", revenue.getString("network") + " " + revenue.getString("currency") + " " + revenue.getString("precision"));
        assertEquals(0.01, revenue.getDouble("revenue"), 1e-6);
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnPopupClosed|"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> count(LOADED) == 2);
    }
}
