package com.privotec.ttplugins.promotion;

import static org.junit.Assert.assertTrue;
import static standin.TestHost.waitFor;

import com.privotec.ttplugins.ttpcore.interfaces.Stand;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PromotionJobsTest
{
    private static final String LOADED = "TTPluginsGameObject|OnPromotionLoaded|{\"loaded\":true}";

    private static Stand stand()
    {
        return TTPUnityMainActivity.getServiceManager().getStand();
    }

    @Test
    public void aNewSessionDownloadsThePage() throws Exception
    {
        TestHost.launch();
        waitFor(() -> UnityPlayer.sentMessages.contains(LOADED));
        assertTrue(stand().isStandReady());
    }
}
