// Stand-in for Play Core's in-app review (needs the Play Store app): the request succeeds unless a test asked it to fail, and the flow always completes.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;

public class ReviewManager {

    ReviewManager() {
    }

    /** Fails once, and clears the switch, when a test has set ReviewManagerFactory.failNextRequest. */
    public Task<ReviewInfo> requestReviewFlow() {
        if (ReviewManagerFactory.failNextRequest) {
            ReviewManagerFactory.failNextRequest = false;
            return Tasks.forException(new Exception("In-app review is not available"));
        }
        return Tasks.forResult(new ReviewInfo());
    }

    /** Like the real flow, it succeeds whether or not a review was left; it shows nothing here. */
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        if (activity == null || reviewInfo == null) {
            return Tasks.forException(new IllegalArgumentException("activity and reviewInfo are required"));
        }
        return Tasks.forResult(null);
    }
}
