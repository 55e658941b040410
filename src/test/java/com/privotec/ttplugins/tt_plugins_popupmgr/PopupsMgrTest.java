/*
 * Checks in one pass which rule TTPPopupsMgrImpl gives for an interstitial as its inputs change.
 * The inputs are the server's remote config at launch, the level, show and close reports by name,
 * and remote config objects passed in later. Each step clears the rule that just declined and
 * exposes the next one, so the order of the steps matters.
 */
package com.privotec.ttplugins.tt_plugins_popupmgr;

import static com.privotec.ttplugins.ttpcore.enums.TTPsourceType.TTP_INTERSTITIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr.ShouldShowStatus;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PopupsMgrTest
{
    @Test
    public void rulesFromSettingsRemoteConfigAndUnityDecideWhetherAPopupShows() throws Exception
    {
        StandInServer.start();
        JSONObject remote = StandInServer.settings().getJSONObject("firebaseRemoteConfig").getJSONObject("backend-standin");
        // levelToFirstPopup of 3 is read at launch; the finally block removes it so later launches
        // do not get it.
        remote.put("levelToFirstPopup", "3");
        try
        {
            TestHost.launch();
            TestHost.waitFor(() -> TestHost.unityGot("OnRemoteConfigUpdate"));
        }
        finally
        {
            remote.remove("levelToFirstPopup");
        }
        TTPPopupsMgrImpl popups = (TTPPopupsMgrImpl) TTPUnityMainActivity.getServiceManager().getPopUpMgr();
        // mainMenu is declined as a disabled location whatever the level.
        assertEquals(ShouldShowStatus.DECLINED_DISABLED_LOCATION, popups.shouldShowStatus(TTP_INTERSTITIAL, "mainMenu"));
        assertEquals(ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        // Reaching level 3 clears the level rule for levelEnd.
        popups.setLevel(3);
        assertEquals(ShouldShowStatus.SHOULD_SHOW, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));

        // Unity reports by name what it shows; nothing else shows meanwhile.
        popups.onShow("interstitial");
        assertFalse(popups.shouldShow("rewardedVideo"));
        popups.onClose("interstitial");
        assertTrue(popups.shouldShow("rewardedVideo"));
        // Right after a close, the time between popups declines the next interstitial.
        assertEquals(ShouldShowStatus.DECLINED_TIME_BETWEEN_POPUPS, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));

        // Further remote settings, as remote config hands them on; they apply to this session at once.
        popups.onRemoteConfigReady(new JSONObject("{\"popupsIntervalsBySession\":{\"1\":[0]}}"));
        popups.onShow("rewardedVideo");
        popups.onClose("rewardedVideo");
        assertEquals(ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        // Zeroing that gap while requiring session 2 exposes the session-count rule in session 1.
        popups.onRemoteConfigReady(new JSONObject("{\"timeBetweenRvAndInterBySession\":{\"1\":0},\"firstPopupAtSession\":2}"));
        assertEquals(ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        // Going back to session 1 but asking for 600 seconds of game time exposes the game-time
        // rule; setting it to 0 lets the interstitial show.
        popups.onRemoteConfigReady(new JSONObject("{\"firstPopupAtSession\":1,\"gameTimeToFirstPopupBySession\":{\"1\":600}}"));
        assertEquals(ShouldShowStatus.DECLINED_GAME_TIME_TO_FIRST_POPUP, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        popups.onRemoteConfigReady(new JSONObject("{\"gameTimeToFirstPopupBySession\":{\"1\":0}}"));
        assertTrue(popups.shouldShow("interstitial"));
    }
}
