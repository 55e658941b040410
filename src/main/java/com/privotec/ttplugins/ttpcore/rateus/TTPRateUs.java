/*
 * Shows the Google Play in-app review dialog, falling back to TTPAppLauncher.OpenAppImpl with
 * "google" when it can't be shown. Requesting review info and launching the dialog are both
 * asynchronous Play tasks, so results are handled in nested completion listeners rather than
 * returned. A failure at either step leads to the same fallback call with the activity from
 * TTPAppInfo. Nothing is cached between calls, so each call starts a fresh request.
 */
package com.privotec.ttplugins.ttpcore.rateus;

import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;

public class TTPRateUs {

    private static String TAG = TTPRateUs.class.getSimpleName();

    private TTPAppInfo mAppInfo;
    private ReviewManager mReviewManager;
    private TTPAppLauncher mAppLauncher;

    /**
     * The review manager is bound to the activity held by appInfo at construction, while later
     * calls read the activity again from appInfo.
     */
    public TTPRateUs(TTPAppInfo appInfo){
        mAppInfo = appInfo;
        mReviewManager = ReviewManagerFactory.create(mAppInfo.getActivity());
        mAppLauncher = new TTPAppLauncher();
    }

    /**
     * Returns at once; on a successful request the ReviewInfo it yields is used to launch the
     * dialog, and only then can the inner listener run.
     */
    public void CheckAndShowRateUs(){
        Log.v(TAG,"CheckAndShowRateUs");
        Task<ReviewInfo> request = mReviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // The activity is fetched again at completion time, so whichever activity
                    // mAppInfo holds then is used.
                    Task<Void> flow = mReviewManager.launchReviewFlow(mAppInfo.getActivity(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        public void onComplete(Task<Void> task) {
                            // A successful flow task does not tell whether the user actually
                            // reviewed, so only a failed launch triggers the store fallback.
                            if (!task.isSuccessful()) {
                                Log.w(TAG,"CheckAndShowRateUs:: called but not available");
                                // Switch to the GooglePlay app to leave review
                                mAppLauncher.OpenAppImpl("google", null, null, mAppInfo.getActivity());
                            }
                        }
                    });
                }
                else{
                    // Reached when no ReviewInfo could be obtained, so the dialog is never
                    // attempted.
                    Log.w(TAG,"CheckAndShowRateUs:: called but not available");
                    // Switch to the GooglePlay app to leave review
                    mAppLauncher.OpenAppImpl("google", null, null, mAppInfo.getActivity());
                }
            }
        });
    }
}
