/*
 * Declares a game-services connection with connect, full connect and disconnect, plus score and
 * achievement submission and display calls. onActivityResult takes activity results back into the
 * service.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import android.content.Intent;

public interface SocialGameService {

    /**
     * These three distinct values, 1661 to 1663, can be matched against the requestCode that
     * onActivityResult receives.
     */
    int REQUEST_RESOLVE_ERROR = 1661;
    int GOOGLE_SERVICE_SHOW_LEADER = 1662;
    int GOOGLE_SERVICE_SHOW_ACHIEVEMENT = 1663;

    void connect();

    void fullConnect();

    void disConnect();

    boolean isConnected();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean submitScore(String leaderboard, int score);

    boolean submitAchievements(String achName, int num);

    boolean showLeaderboards(String leaderboard);

    boolean showAchievements();

    boolean unlockAchievement(String achievementId);

    boolean revealAchievement(String achievementId);

    String getUserName();
}
