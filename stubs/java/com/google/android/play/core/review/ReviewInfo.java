// Stand-in for Play Core's in-app review (needs the Play Store app): the token a successful review request hands back.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
