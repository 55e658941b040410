// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): a banner's size in dp, and the anchored adaptive size for a width.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    /**
     * Only three standard sizes here; the SDK also defines LARGE_BANNER, MEDIUM_RECTANGLE and
     * others.
     */
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(mWidth * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(mHeight * context.getResources().getDisplayMetrics().density);
    }

    /** The full width at the standard banner's aspect ratio, at least 50 dp and at most 90 dp or 15% of the screen height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxHeight = Math.min(90, (int) (metrics.heightPixels / metrics.density * 0.15f));
        return new AdSize(width, Math.max(50, Math.min(maxHeight, width * 50 / 320)));
    }
}
