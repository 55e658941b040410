// Stand-in for the Google Mobile Ads SDK's banner view (needs Google's ad servers): a plain placeholder
// view, filled by AdFill. A loaded ad makes its impression (and earns its value) once it is on screen
// and not paused; each load brings a new ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * A TextView here, unlike the SDK's AdView, which is a ViewGroup hosting the ad's own views;
 * destroy() and the size and unit id getters are absent.
 */
public class AdView extends TextView {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private OnPaidEventListener mOnPaidEventListener;
    private ResponseInfo mResponseInfo;
    /** What the loaded ad earns at its impression; null once it made it. */
    private AdValue mPendingImpression;
    private boolean mPaused;
    /** Each drawing of the window checks whether the loaded ad is now on screen. */
    private final ViewTreeObserver.OnPreDrawListener mImpressionCheck = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            recordImpression();
            return true;
        }
    };

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        // Can be set again here; the SDK throws IllegalStateException on a second call.
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void loadAd(AdRequest adRequest) {
        // The SDK's loadAd throws IllegalStateException without a size; here mAdSize is read only
        // in the fill callback.
        AdFill.request(getContext(), mAdUnitId, adRequest, new AdFill.Callback() {
            @Override
            public void onFilled(ResponseInfo responseInfo, AdValue impressionValue) {
                mResponseInfo = responseInfo;
                mPendingImpression = impressionValue;
                setText("Test Ad " + mAdSize.getWidth() + "x" + mAdSize.getHeight());
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                recordImpression();
            }

            @Override
            public void onFailed(LoadAdError error) {
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
        recordImpression();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(mImpressionCheck);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(mImpressionCheck);
        super.onDetachedFromWindow();
    }

    private void recordImpression() {
        if (mPendingImpression == null || mPaused || !isShown()) {
            return;
        }
        AdValue value = mPendingImpression;
        mPendingImpression = null;
        if (mAdListener != null) {
            mAdListener.onAdImpression();
        }
        if (mOnPaidEventListener != null) {
            mOnPaidEventListener.onPaidEvent(value);
        }
    }
}
