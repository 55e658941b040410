/*
 * Checks ECPMService values that are fetched from the server as the game starts. Each monetization
 * type is answered with its own value. When the server drops the app's entry, a new launch still
 * serves the values kept from the earlier fetch. The removed entry is put back in a finally block,
 * so the shared server settings stay whole for other tests.
 */
package com.privotec.ttplugins.ecpm;

import static org.junit.Assert.assertEquals;
import static standin.TestHost.waitFor;

import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType;
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class TTPEcpmServiceTest
{
    private static final String APP = "com.privotec.publishing.ttunity";

    private static ECPMService ecpm()
    {
        return (ECPMService) TTPUnityMainActivity.getServiceManager().getService(ECPMService.class);
    }

    @Test
    public void valuesFetchedOnResumeAnswerPerAdTypeAndOutliveAnUnansweredFetch() throws Exception
    {
        TestHost.launch();
        // A rewarded-interstitial value above 0 serves as the sign that the fetch has landed.
        waitFor(() -> ecpm().getECPM(TTPMonetizationType.TTP_REWARDED_INTER) > 0);
        assertEquals(0.8, ecpm().getECPM(TTPMonetizationType.TTP_BANNERS), 0);
        assertEquals(6.5, ecpm().getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 0);
        assertEquals(11.25, ecpm().getECPM(TTPMonetizationType.TTP_RV), 0);
        assertEquals(3.1, ecpm().getECPM(TTPMonetizationType.TTP_OPEN_ADS), 0);
        assertEquals(9.4, ecpm().getECPM(TTPMonetizationType.TTP_REWARDED_INTER), 0);

        // The server no longer knows the app: the next start serves the values it kept.
        JSONObject ecpms = StandInServer.settings().getJSONObject("ecpms");
        // remove returns the app's entry, which is held so the finally block can restore it.
        JSONObject values = (JSONObject) ecpms.remove(APP);
        try
        {
            TestHost.launch();
            waitFor(() -> ecpm().getECPM(TTPMonetizationType.TTP_REWARDED_INTER) > 0);
            assertEquals(0.8f, ecpm().getECPM(TTPMonetizationType.TTP_BANNERS), 0);
            assertEquals(9.4f, ecpm().getECPM(TTPMonetizationType.TTP_REWARDED_INTER), 0);
        } finally
        {
            ecpms.put(APP, values);
        }
    }
}
