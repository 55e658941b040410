/*
 * Callbacks for a social game service: before and after its connect dialog, achievements and
 * leaderboard screens, plus connection success, or failure with an error code.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface SocialGameDelegate {

    void connectDialogWillShow();
    void connectDialogDidClose();
    void achievementsWillShow();
    void achievementsDidClose(boolean reachedMilestone);
    void leaderboardWillShow();
    void leaderboardDidClose(boolean reachedMilestone);
    void socialServiceConnected();
    void connectionFailed(String errCode);

}
