/*
 * Builds a black FrameLayout holding a VideoView and a hidden close ImageView in its top-end
 * corner, and attaches it to the parent when show runs. show starts playback, schedules the close
 * button's appearance on a main-looper Handler and tells the delegate. close stops playback,
 * detaches the layout, cancels the pending reveal and tells the delegate once. A click on the
 * video goes first to the optional click listener, then to the delegate.
 */
package com.privotec.ttplugins.ttpcore.common.houseinterstitial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

/**
 * A full-screen video over the parent layout, with a close button that shows after a delay.
 * Runs on the UI thread.
 */
public class HouseInterstitialView
{
	private final ViewGroup mParent;
	private final FrameLayout mLayout;
	private final VideoView mVideoView;
	private final ImageView mCloseButton;
	/**
	 * Bound to the main looper, so the delayed reveal runs on the UI thread; close removes all of
	 * its callbacks.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * 0 unless set, so the button is then posted with no delay.
	 */
	private int mCloseButtonDelay;
	private TTPHouseInterstitialListener mDelegate;
	private View.OnClickListener mVideoClickListener;
	private boolean mClosed;

	public HouseInterstitialView(Activity activity, ViewGroup parent)
	{
		mParent = parent;
		mLayout = new FrameLayout(activity);
		mLayout.setBackgroundColor(Color.BLACK);
		mVideoView = new VideoView(activity);
		mLayout.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mCloseButton = new ImageView(activity);
		mCloseButton.setVisibility(View.GONE);
		mCloseButton.setOnClickListener(v -> close());
		mLayout.addView(mCloseButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		mVideoView.setOnClickListener(v -> {
			if (mVideoClickListener != null)
			{
				mVideoClickListener.onClick(v);
			}
			if (mDelegate != null)
			{
				mDelegate.onClicked();
			}
		});
	}

	/**
	 * Read when show runs, so it must be set before show.
	 */
	public void setCloseButtonDelay(int delayMs)
	{
		mCloseButtonDelay = delayMs;
	}

	public void setInterstitialDelegate(TTPHouseInterstitialListener delegate)
	{
		mDelegate = delegate;
	}

	public void setOnVideoClickListener(View.OnClickListener listener)
	{
		mVideoClickListener = listener;
	}

	public void setCloseButtonImage(Bitmap image)
	{
		mCloseButton.setImageBitmap(image);
	}

	public void show(Uri video)
	{
		mParent.addView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mVideoView.setVideoURI(video);
		mVideoView.start();
		// Example: a delay of 5000 shows the button five seconds after playback starts, unless
		// close cancels it first.
		mHandler.postDelayed(() -> mCloseButton.setVisibility(View.VISIBLE), mCloseButtonDelay);
		if (mDelegate != null)
		{
			mDelegate.onShown();
		}
	}

	public void resume()
	{
		mVideoView.resume();
	}

	public void pause()
	{
		mVideoView.pause();
	}

	public void close()
	{
		// mClosed is never cleared, so a second tap or call neither removes the layout again nor
		// repeats onClosed.
		if (mClosed)
		{
			return;
		}
		mClosed = true;
		mHandler.removeCallbacksAndMessages(null);
		mVideoView.stopPlayback();
		mParent.removeView(mLayout);
		if (mDelegate != null)
		{
			mDelegate.onClosed();
		}
	}
}
