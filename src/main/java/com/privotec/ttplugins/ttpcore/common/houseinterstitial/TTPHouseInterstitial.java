/*
 * Shows bundled house videos as an interstitial. The constructor loads a per-video JSON
 * configuration and registers lifecycle hooks that forward resume, pause and back presses to the
 * current view on the UI thread. It then copies up to three asset videos into the cache. show()
 * picks the next cached video in round-robin order and builds a HouseInterstitialView on the UI
 * thread. The view gets a click handler that opens the video's "google" link and a close image
 * loaded from assets.
 */
package com.privotec.ttplugins.ttpcore.common.houseinterstitial;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPHouseInterstitial
{
	private static final String VIDEO_CACHE_DIR = "/houseads/videos";
	private static final String TAG = TTPHouseInterstitial.class.getName();
	private Activity mActivity;
	private TTPHouseInterstitialListener mDelegate;
	private HouseInterstitialView houseInterstitialView;
	private List<String> mVideoNames;
	/**
	 * Static, so the rotation carries on across instances rather than restarting at the first
	 * video.
	 */
	private static int lastShownIndex = 0;
	private ViewGroup mMainLayout;
	private TTPFileUtils mFileUtils;
	private JSONObject mConfiguration;
	private String mCurrentVideo;

	TTPHouseInterstitial(Activity activity, TTPAppLifeCycleMgr ttpAppLifeCycleMgr, TTPHouseInterstitialListener delegate)
	{
		mActivity = activity;
		mDelegate = delegate;
		mMainLayout = activity.getWindow().getDecorView().findViewById(android.R.id.content);

		mFileUtils = new TTPFileUtils();

		mVideoNames = new ArrayList<String>();

		mConfiguration = mFileUtils.getConfiguration("ttp/houseInterstitial/houseInterstitial.json", new TTPAppInfo(activity));

		ttpAppLifeCycleMgr.register(new AppLifeCycleOptionalListener()
		{
			@Override
			public void onResume(TTPSessionMgr.SessionState sessionState)
			{
				if (houseInterstitialView != null)
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							houseInterstitialView.resume();
						}
					});
				}
			}

			@Override
			public void onPaused()
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (houseInterstitialView != null)
						{
							houseInterstitialView.pause();
						}
					}
				});
			}

			@Override
			public boolean onBackPressed()
			{
				if (houseInterstitialView != null)
				{
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (houseInterstitialView != null)
							{
								houseInterstitialView.close();
							}
						}
					});
					return true;
				}
				return false;
			}
		});

		cacheVideos();
	}

	public void show()
	{
		// With no cached videos the delegate hears onClosed at once and nothing is shown.
		if (mVideoNames.size() == 0)
		{
			mDelegate.onClosed();
			return;
		}

		// Called on the caller's thread before posting, so the index and mCurrentVideo are already
		// updated when the view is built.
		final Uri videoUri = findVideo();

		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				houseInterstitialView = new HouseInterstitialView(mActivity, mMainLayout);
				houseInterstitialView.setCloseButtonDelay(5000);
				houseInterstitialView.setInterstitialDelegate(mDelegate);
				houseInterstitialView.setOnVideoClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							if (mConfiguration != null)
							{
								// getJSONObject and getString throw JSONException when a key is
								// missing. Any such miss ends in the log line below instead of
								// opening a link.
								JSONObject config = mConfiguration.getJSONObject(mCurrentVideo);
								if (config != null)
								{
									JSONObject googleParams = config.getJSONObject("google");
									if (googleParams != null)
									{
										String link = googleParams.getString("link");
										String bundleid = googleParams.getString("bundleId");
										if (link != null)
										{
											(new TTPAppLauncher()).OpenAppImpl("google", bundleid, link, mActivity);
										}
									}
								}
							}
						} catch(JSONException e)
						{
							Log.v(TAG, "Can't find configuration for " + mCurrentVideo);
						}
					}
				});

				try (InputStream ims = mActivity.getAssets().open("ttp/houseInterstitial/exit_button.png"))
				{
					houseInterstitialView.setCloseButtonImage(BitmapFactory.decodeStream(ims));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				houseInterstitialView.show(videoUri);
			}
		});
	}

	private Uri findVideo()
	{
		// For example, with three names and lastShownIndex at 4, 4 % 3 = 1 picks "tt_video_1" and
		// the index becomes 5.
		String videoname = mVideoNames.get((lastShownIndex++) % mVideoNames.size());
		mCurrentVideo = videoname;
		String dir = mFileUtils.getCacheDir(mActivity) + VIDEO_CACHE_DIR;
		// Produces cacheDir + "/houseads/videos/tt_video_N.mp4", matching the names stored by
		// cacheVideos.
		String finalPath = dir + "/" + videoname + ".mp4";

		return Uri.parse(finalPath);
	}

	private void cacheVideos()
	{
		// If isFileExist reports the video directory, the method returns before adding any names,
		// so mVideoNames stays empty.
		if (mFileUtils.isFileExist(VIDEO_CACHE_DIR))
		{
			return;
		}

		for (int i = 0; i < 3; i++)
		{
			String videoName = "tt_video_" + i;
			String path = VIDEO_CACHE_DIR + "/" + videoName + ".mp4";
			// Only copies reported as successful are added, so the list holds zero to three names,
			// in index order.
			if (mFileUtils.copyFromAssets("ttp/houseInterstitial/" + videoName + ".mp4", path, mActivity))
			{
				mVideoNames.add(videoName);

			}
		}
	}
}
