/*
 * Models a promotion page and drives its loading. fromJson fills the skin URL, the impression URL
 * and the ad-unit list through AdUnitMgr. startDownload fetches and unzips the skin, downloads
 * creatives for the units that should show, and reports the result through the Listener.
 * Afterwards getAdUnitsToShow decides which units the web view lists, and onAdUnitClick and
 * onAdUnitView update unit counters as the page reports interactions. The unit list is swapped as
 * a whole through a volatile field, so a loop never sees a half-built list.
 */
package com.privotec.ttplugins.promotion;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPEnums;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.ZipDecompress;
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promotion page: its skin (a zip holding the page, unzipped under skins/<md5 of its URL>)
 * and its ad units, read from the server's content json. toJson writes back what fromJson reads,
 * plus the ad units' own state, for content.json beside the page.
 */
public class PromotionPage {

    private static final String TAG = PromotionPage.class.getSimpleName();

    private static final String PAGE_SKIN_URL = "skinUrl";
    private static final String PAGE_IMPRESSION_URL = "impressionUrl";
    private static final String PAGE_AD_UNITS = "adUnits";
    private static final String SKIN_ENTRY_PAGE = "index.html";

    public interface Listener {
        void onPromotionLoaded(String promotionType);

        void onPromotionLoadFailed(String promotionType);

        void onClick(String promotionType);

        /**
         * Called with the impression URL to request.
         */
        void onImpression(String impressionUrl);
    }

    private final AdUnitMgr mAdUnitMgr;
    private final Listener mListener;
    private final TTPAppInfo mAppInfo;
    private final TTPHttpConnectorFactory mHttpConnectorFactory;
    private final TTPFileUtils mFileUtils;
    /**
     * Ends with a slash, and both the skin folders and the per-type page folders are built by
     * appending to it.
     */
    private final String mCacheDir;
    private String mSkinUrl;
    private String mImpressionUrl;
    /**
     * Set by startDownload, then used by getPromotionPagePath and the click callback, so both
     * expect a download to have run first.
     */
    private String mPromotionType;
    /**
     * Only ever replaced whole by fromJson, never changed in place, so the loops here iterate a
     * list that does not change under them.
     */
    private volatile List<AdUnit> mAdUnits = new ArrayList<>();

    public PromotionPage(TTPServiceManager.ServiceMap serviceMap, AdUnitMgr adUnitMgr, Listener listener) {
        mAdUnitMgr = adUnitMgr;
        mListener = listener;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        mFileUtils = new TTPFileUtils();
        // For example, getSkinDir then gives <cache>/ttpsdk/promoPage/skins/<md5 of skinUrl>.
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
    }

    /**
     * Needs the skin URL and the ad-unit array; units that fail to parse are left out.
     */
    public boolean fromJson(JSONObject json) {
        // optString gives "" for a missing key. The check below rejects that for skinUrl, while a
        // missing impressionUrl just stays "" and no impression URLs are handed to the listener.
        mSkinUrl = json.optString(PAGE_SKIN_URL);
        mImpressionUrl = json.optString(PAGE_IMPRESSION_URL);
        JSONArray adUnits = json.optJSONArray(PAGE_AD_UNITS);
        // On failure the previous unit list is kept, but the skin and impression URLs already hold
        // the new values.
        if (mSkinUrl.isEmpty() || adUnits == null) {
            Log.e(TAG, "content json does not contain " + PAGE_SKIN_URL + " or " + PAGE_AD_UNITS);
            return false;
        }

        List<AdUnit> units = new ArrayList<>();
        for (int i = 0; i < adUnits.length(); i++) {
            // Entries for which getAdUnitForJson returns null are dropped, so an array with no
            // valid units still returns true with an empty list.
            AdUnit adUnit = mAdUnitMgr.getAdUnitForJson(adUnits.optJSONObject(i));
            if (adUnit != null) {
                units.add(adUnit);
            }
        }
        mAdUnits = units;
        return true;
    }

    /**
     * Returns null on a JSON error.
     */
    public JSONObject toJson() {
        // Before fromJson the URLs are null, and JSONObject.put with a null value removes the key
        // instead of failing.
        try {
            JSONObject json = new JSONObject();
            json.put(PAGE_SKIN_URL, mSkinUrl);
            json.put(PAGE_IMPRESSION_URL, mImpressionUrl);
            JSONArray adUnits = new JSONArray();
            for (AdUnit adUnit : mAdUnits) {
                // Units whose toJson returns null are left out, so the written array can be
                // shorter than the list.
                JSONObject adUnitJson = adUnit.toJson();
                if (adUnitJson != null) {
                    adUnits.put(adUnitJson);
                }
            }
            json.put(PAGE_AD_UNITS, adUnits);
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "failed to build content json, exception: " + e.getMessage());
            return null;
        }
    }

    public String getSkinUrl() {
        return mSkinUrl;
    }

    /**
     * Blocking; runs on the caller's thread. Downloads the skin, then a creative set for each ad
     * unit that should show, and reports loaded when the skin and at least one unit are on disk.
     */
    public void startDownload(String promotionType) {
        mPromotionType = promotionType;
        // A failed skin ends the load before any creative is fetched.
        if (!downloadSkin()) {
            Log.e(TAG, "failed to download the skin - " + mSkinUrl);
            mListener.onPromotionLoadFailed(promotionType);
            return;
        }

        for (AdUnit adUnit : mAdUnits) {
            // Units that should not show are skipped and keep their previous selected flag.
            if (adUnit.shouldShow()) {
                // Saved content marks its creative sets on disk; a set gone from there is
                // unmarked here, so it is downloaded again.
                adUnit.verifyOnDisk();
                // The click URL argument is not used by the download.
                TTPEnums.DownloadStatus status = adUnit.startDownload(null);
                // Selected only when the creatives are on disk, whether just fetched or already
                // there. A failed download deselects the unit.
                adUnit.setSelected(status == TTPEnums.DownloadStatus.SUCCEEDED || status == TTPEnums.DownloadStatus.ALREADY_EXISTS);
            }
        }

        // Loaded needs at least one unit passing getAdUnitsToShow's checks; a skin alone reports
        // failure.
        if (isAdUnitReady()) {
            mListener.onPromotionLoaded(promotionType);
        } else {
            mListener.onPromotionLoadFailed(promotionType);
        }
    }

    private String getSkinDir() {
        // Hashing the URL gives one folder per skin URL: pages with the same skin share its files,
        // and a changed URL gets a new folder.
        return mCacheDir + "skins/" + TTPUtils.md5(mSkinUrl);
    }

    /**
     * A skin already unzipped for this URL is kept; a failed unzip leaves an empty folder.
     */
    private boolean downloadSkin() {
        String skinDir = getSkinDir();
        // index.html marks a complete unzip and is checked here and again after unzipping.
        if (mFileUtils.isFileExist(skinDir + "/" + SKIN_ENTRY_PAGE)) {
            return true;
        }
        mFileUtils.makeDir(skinDir);
        HttpConnector httpConnector = mHttpConnectorFactory.createHttpConnector();
        if (!httpConnector.startDownload(mSkinUrl, skinDir)) {
            return false;
        }
        // The zip is expected under the last path segment of the URL without its query: a URL
        // ending in /a/skin.zip?v=2 gives <skinDir>/skin.zip.
        String path = mSkinUrl.split("\\?")[0];
        String zipPath = skinDir + "/" + path.substring(path.lastIndexOf('/') + 1);
        boolean unzipped = new ZipDecompress(zipPath, skinDir).unzip();
        // Removed whether or not the unzip worked.
        mFileUtils.removeFile(zipPath);
        if (!unzipped || !mFileUtils.isFileExist(skinDir + "/" + SKIN_ENTRY_PAGE)) {
            // A failed or incomplete unzip empties the folder, so the next call starts again from
            // a clean folder instead of finding partial files.
            mFileUtils.clearDir(skinDir);
            return false;
        }
        return true;
    }

    /**
     * The skin and every selected ad unit's creatives are on disk.
     */
    public boolean verifyOnDisk() {
        if (mSkinUrl == null || !mFileUtils.isFileExist(getSkinDir() + "/" + SKIN_ENTRY_PAGE)) {
            return false;
        }
        for (AdUnit adUnit : mAdUnits) {
            // Unselected units are not checked, so a page whose units all failed still passes here
            // if its skin is present.
            if (adUnit.getSelected() && !adUnit.verifyOnDisk()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAdUnitReady() {
        return !getAdUnitsToShow().isEmpty();
    }

    /**
     * The units the page lists: selected, showing and on disk, by ascending priority.
     */
    public List<AdUnit> getAdUnitsToShow() {
        List<AdUnit> units = new ArrayList<>();
        for (AdUnit adUnit : mAdUnits) {
            if (adUnit.getSelected() && adUnit.shouldShow() && adUnit.verifyOnDisk()) {
                units.add(adUnit);
            }
        }
        Collections.sort(units, new Comparator<AdUnit>() {
            @Override
            public int compare(AdUnit first, AdUnit second) {
                // Lower values come first: priorities 3, 1, 2 list as 1, 2, 3. Collections.sort is
                // stable, so equal priorities keep their list order.
                return Integer.compare(first.getPriority(), second.getPriority());
            }
        });
        return units;
    }

    /**
     * The page's entry file in the type's folder, where the skin is copied with content.json.
     */
    public String getPromotionPagePath() {
        return "file://" + mCacheDir + mPromotionType + "/" + SKIN_ENTRY_PAGE;
    }

    public void filterInstalledAdUnits() {
        for (AdUnit adUnit : mAdUnits) {
            adUnit.updateInstalledStatus();
        }
    }

    /**
     * A click on the page: counted for the unit and told to the listener. Null for an unknown id.
     */
    public AdUnit onAdUnitClick(String adUnitId) {
        AdUnit adUnit = getAdUnit(adUnitId);
        if (adUnit != null) {
            adUnit.incrementTotalClicks();
            mListener.onClick(mPromotionType);
        }
        return adUnit;
    }

    /**
     * A unit seen on the page: counted, and its impression URL (the page's impressionUrl followed
     * by the unit id) handed to the listener. Null for an unknown id.
     */
    public AdUnit onAdUnitView(String adUnitId) {
        AdUnit adUnit = getAdUnit(adUnitId);
        if (adUnit != null) {
            adUnit.incrementTotalImpressions();
            // The id is appended with no separator or encoding: an impressionUrl ending in ?unit=
            // and the id abc give ?unit=abc.
            if (mImpressionUrl != null && !mImpressionUrl.isEmpty()) {
                mListener.onImpression(mImpressionUrl + adUnitId);
            }
        }
        return adUnit;
    }

    private AdUnit getAdUnit(String adUnitId) {
        for (AdUnit adUnit : mAdUnits) {
            if (adUnit.getAdUnitId().equals(adUnitId)) {
                return adUnit;
            }
        }
        Log.e(TAG, "unknown adUnit - " + adUnitId);
        return null;
    }
}
