// Stand-in for the Google Mobile Ads SDK's full-screen ad screen (needs Google's ad servers): a plain
// view over the whole activity with a "Close" button. Events come on the main thread in the SDK's order:
// showed, impression, paid; on close, dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class FullScreenPlaceholder {
    /** The close button's text, which a host or a test finds it by. */
    public static final String CLOSE = "Close";

    private FullScreenPlaceholder() {
    }

    public static void show(Activity activity, String label, final FullScreenContentCallback callback,
                            final OnPaidEventListener paidListener, final AdValue value) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (activity == null || activity.isFinishing()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAdFailedToShowFullScreenContent(new AdError(3, "The ad can not be shown when app is not in foreground."));
                    }
                }
            });
            return;
        }
        final FrameLayout screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.BLACK);
        // Taps on the screen are absorbed and never reported: onAdClicked is never called here,
        // unlike the SDK, which calls it when the user taps the ad.
        screen.setClickable(true);
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextColor(Color.WHITE);
        screen.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(activity);
        close.setText(CLOSE);
        // Only this button removes the screen and reports dismissal.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) screen.getParent()).removeView(screen);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        });
        screen.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        activity.addContentView(screen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                    callback.onAdImpression();
                }
                if (paidListener != null) {
                    paidListener.onPaidEvent(value);
                }
            }
        });
    }
}
