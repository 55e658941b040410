/*
 * Banner provider that shows a fixed image from the app's assets instead of a network ad. The
 * constructor reads houseBanners.json for click targets, then on the UI thread reports init,
 * builds the ImageView from tt_banner_0.png and reports load or failure. load keeps the built view
 * until reset clears it. A show sends a house-ads event in addition to the base class's show
 * handling.
 */
package com.privotec.ttplugins.tt_plugins_banners.providers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdSize;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * House banner provider: a creative bundled in the assets, shown when no AdMob banner is loaded. A
 * click opens the store page named for the creative in houseBanners.json. Views are made on the UI
 * thread.
 */
public class TTPHouseAdsBannersProvider extends TTPBannersProvider {
    private static final String TAG = TTPHouseAdsBannersProvider.class.getSimpleName();
    private static final String HOUSE_BANNERS_PATH = "ttp/houseBanners/";
    private static final String CREATIVE_NAME = "tt_banner_0";
    private static final String HOUSE_ADS = "houseads";

    /**
     * openStorePage reads the google object under tt_banner_0 from it, taking its bundleId and
     * link.
     */
    private JSONObject mConfiguration;
    private ImageView mView;

    public TTPHouseAdsBannersProvider(TTPServiceManager.ServiceMap serviceMap, Listener listener, AdSize adSize) {
        super(serviceMap, listener, adSize);
        // Set so the base class sees this provider's network as houseads.
        mAdNetwork = HOUSE_ADS;
        mLoaded = false;
        mShowing = false;
        mConfiguration = new TTPFileUtils().getConfiguration(HOUSE_BANNERS_PATH + "houseBanners.json", mAppInfo);

        // The creative is a view, so it is loaded on the UI thread; the manager hears of it after
        // onInit.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // onInit comes before load in the same task, so the manager hears init first and
                // then exactly one of onLoad or onFailed.
                mListener.onInit();
                load();
                if (mLoaded) {
                    mListener.onLoad();
                } else {
                    mListener.onFailed();
                }
            }
        });
    }

    /**
     * Makes the creative's view unless one is ready; the view is dropped by reset() once it has been
     * taken off the screen.
     */
    @Override
    public void load() {
        // A second load keeps the current view and leaves mLoaded as it was.
        if (mView != null) {
            return;
        }
        Bitmap creative = null;
        InputStream inputStream = null;
        try {
            inputStream = mAppInfo.getActivity().getAssets().open(HOUSE_BANNERS_PATH + CREATIVE_NAME + ".png");
            // decodeStream returns null for data it cannot decode, which ends in the same failed
            // state as a missing asset.
            creative = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "load: can't open the creative " + CREATIVE_NAME + " - " + e.getMessage());
        }
        if (creative == null) {
            mLoaded = false;
            return;
        }
        mView = new ImageView(mAppInfo.getActivity());
        // FIT_XY stretches the image to the view's size, ignoring its aspect ratio.
        mView.setScaleType(ImageView.ScaleType.FIT_XY);
        mView.setImageBitmap(creative);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });
        mLoaded = true;
    }

    public void reset() {
        Log.v(TAG, "reset");
        // mLoaded stays true, so after reset isLoaded still answers true while getView returns
        // null until load runs again.
        mView = null;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public boolean isLoaded() {
        return mLoaded;
    }

    @Override
    public void notifyShow() {
        super.notifyShow();
        // Runs after the base class has handled the show.
        sendAdShowEventHouseAds();
    }

    @Override
    public void adFailedToLoad(boolean isViewNull) {
        // The view is kept, so a later load returns early, and mLoaded stays false until reset
        // clears the view and load runs again.
        mLoaded = false;
        mListener.onFailed();
    }

    private void openStorePage() {
        try {
            // A missing key (the creative, google, bundleId or link) throws JSONException, and the
            // click then only logs.
            JSONObject googleParams = mConfiguration.getJSONObject(CREATIVE_NAME).getJSONObject("google");
            (new TTPAppLauncher()).OpenAppImpl("google", googleParams.getString("bundleId"), googleParams.getString("link"), mAppInfo.getActivity());
        } catch (JSONException e) {
            Log.v(TAG, "Can't find configuration for " + CREATIVE_NAME);
        }
    }
}
