package com.privotec.ttplugins.ttpcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    @Test
    public void launchSetsUpTheCoreAndTellsUnity() throws Exception
    {
        TestHost.launch();
        TestHost.waitFor(() -> TestHost.unityGot("OnNativeAndroidResume"));
        assertTrue(UnityPlayer.sentMessages.contains("PsdkEventSystem|OnNativeAndroidStart|"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnNewTTPSession|"));
        assertTrue(UnityPlayer.sentMessages.contains("TTPluginsGameObject|OnRemoteConfigUpdate|"));
        assertEquals(1, com.privotec.ttplugins.ttpunity.TTPUnityMainActivity.getServiceManager().getSessionMgr().getSessionNumber());
    }
}
