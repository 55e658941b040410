/*
 * Declares player sign-in state plus leaderboards and achievements: showing them, submitting a
 * long score to a board, and reporting achievement progress as a double percent.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Social {

    void signIn(boolean isConnect);

    void signOut();

    boolean isSignedIn();

    boolean shouldShowSignInButton();

    void showLeaderboard(String id);

    void showAchievements();

    void setPlayerScore(long score, String boardId);

    void reportProgress(String achievementId, double percent);
}
