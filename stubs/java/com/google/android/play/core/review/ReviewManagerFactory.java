// Stand-in for Play Core's in-app review (needs the Play Store app): creates the stand-in ReviewManager and holds the test switch.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    /** Test only: when true, the next requestReviewFlow fails (and resets this to false). */
    public static volatile boolean failNextRequest;

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
