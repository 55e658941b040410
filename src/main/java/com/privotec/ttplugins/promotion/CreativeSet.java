/*
 * Reads one promotional creative set from a JSON object, keeps its resources-zip link, its map
 * from priority to percentage, its media type and its resource URLs, and manages whether those
 * resources are cached on disk. fromJson must run first, because toJson, startDownload and
 * verifyOnDisk rely on the fields it fills. startDownload fetches the zip into a per-ad-unit cache
 * folder, unzips it, deletes the zip and appends the MD5 of the link to md5.txt there. fromJson
 * marks a set as already on disk when that MD5 appears in the existingZips text it is given.
 * verifyOnDisk then checks that each resource file is actually present.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSet {
    private static final String TAG  = CreativeSet.class.getSimpleName();

    private static final String CREATIVE_SET_PRIORITIES = "priorities";

    private static final String CREATIVE_SET_COMPRESSED_RESOURCES = "compressedResources";

    private static final String CREATIVE_SET_MEDIA_TYPE = "mediaType";

    private static final String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";

    private static final String CREATIVE_SET_RESOURCES = "resources";

    private static final String CREATIVE_SET_SELECTED = "selected";

    private static final String CREATIVE_SET_VIDEO_PROMOTION = "videoType";

    private boolean             mExistsOnDisk;
    private boolean             mSelected;
    private JSONObject          mJson;
    /**
     * Filled from the JSON "priorities" object, whose keys must parse as integers; read by
     * getPercentage.
     */
    private Map<Integer, Integer> mPriorities;
    private String              mCompressedZipLink;
    private TTPFileUtils        mFileUtils;
    private TTPAppInfo          mAppInfo;
    private List<String>        mResources;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private String mMediaType;

    private CreativeSet() {
    }

    /**
     * Only sets up empty state and pulls the HTTP connector factory from the service map; the set
     * is unusable until fromJson succeeds.
     */
    public CreativeSet(TTPAppInfo appInfo, TTPServiceManager.ServiceMap services) {
        mAppInfo = appInfo;
        mResources = new ArrayList<>();
        mFileUtils = new TTPFileUtils();
        mSelected = false;
        mPriorities = new HashMap<>();

        mHttpConnectorFactory =
                services.getService(TTPHttpConnectorFactory.class);
    }

    /**
     * Returns false when the zip link is missing, the priorities object is absent or has a
     * non-integer key or value, or no non-empty resource URL is found. Collections are cleared
     * first, so calling it again replaces the earlier contents.
     */
    public boolean fromJson(JSONObject json, String existingZips) {
        try {
            mResources.clear();
            mPriorities.clear();
            mJson = json;

            mCompressedZipLink = mJson.optString(CREATIVE_SET_COMPRESSED_RESOURCES);
            // optString yields an empty string for a missing key, so the isEmpty check covers that
            // case.
            if (mCompressedZipLink == null || mCompressedZipLink.isEmpty()) {
                Log.e(TAG, "creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }

            JSONObject priorities = mJson.optJSONObject(CREATIVE_SET_PRIORITIES);
            if (priorities != null) {
                Iterator<String> priorityIterator = priorities.keys();
                while (priorityIterator.hasNext()) {

                    try {
                        String key = priorityIterator.next();
                        Integer value = priorities.getInt(key);
                        // For example {"1": 40} stores 1 to 40, while a key such as "top" throws
                        // NumberFormatException and rejects the whole set.
                        mPriorities.put(Integer.valueOf(key), value);
                    } catch (JSONException e) {
                        Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                        return false;
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                        return false;
                    }
                }
            } else {
                Log.e(TAG, "could not parse priorities object in creative set json. will not display this creative set.");
                return false;

            }
            mExistsOnDisk = mJson.optBoolean(CREATIVE_SET_EXISTS_ON_DISK, false);
            mMediaType = mJson.optString(CREATIVE_SET_MEDIA_TYPE);



            JSONObject resources = mJson.optJSONObject(CREATIVE_SET_RESOURCES);
            if (resources != null) {

                Iterator<String> it = resources.keys();
                String key;

                while (it.hasNext()) {

                    key = it.next();
                    // The crc32 entry sits alongside the resource URLs but is not a resource, so
                    // it is kept out of the list that verifyOnDisk checks.
                    if (!key.equals("crc32")) {
                        String resourceUrl = resources.getString(key);
                        if (resourceUrl != null && !resourceUrl.isEmpty()) {
                            mResources.add(resources.getString(key));
                        }
                    }

                }
            }

            // A resources object holding only crc32 or only empty values ends up here and is
            // rejected.
            if (mResources.size() == 0) {
                Log.e(TAG, "creative set does not contain any resources. will not download.");
                return false;
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "failed to read CreativeSet from json object, exception: "+e.getMessage());
        }

        // The MD5 of the full link, query string included, is matched as a substring of
        // existingZips. This can only turn the flag on, never clear a true value read from the
        // JSON.
        if ((existingZips != null) && (existingZips.contains(TTPUtils.md5(mCompressedZipLink)))) {
            mExistsOnDisk = true;
        }

        return true;
    }

    /**
     * Writes the current flags into the same object fromJson stored and returns it, so that object
     * changes for every holder. Returns null if a put fails.
     */
    public JSONObject toJson() {
        Log.e(TAG, "dana: toJson"+ " mSelected: "+mSelected+" mExistsOnDisk: "+mExistsOnDisk+ " this: "+this);
        try {
            mJson.put(CREATIVE_SET_SELECTED, mSelected);
            mJson.put(CREATIVE_SET_EXISTS_ON_DISK, mExistsOnDisk);
            return mJson;
        } catch (JSONException e)  {
            Log.e(TAG, "failed to build json object, exception: "+e.getMessage());
        }

        return null;
    }

    /**
     * Returns ALREADY_EXISTS with no network or file work when the flag is set. On success the
     * flag becomes true, so a second call returns ALREADY_EXISTS.
     */
    public TTPEnums.DownloadStatus startDownload(String adUnitId) {

        Log.e(TAG, "dana: startDownload adUnitName: "+adUnitId+" mExistsOnDisk: "+mExistsOnDisk+" this:"+this);

        if (mExistsOnDisk) {
            return TTPEnums.DownloadStatus.ALREADY_EXISTS;
        }

        // Same folder layout that verifyOnDisk uses to look up resource files.
        String adUnitLocalRootPath = mAppInfo.getCacheDir() +  "/ttpsdk/promoPage/adUnits/" + adUnitId;
        mFileUtils.makeDir(adUnitLocalRootPath);

        // download zip
        HttpConnector httpConnector = createHttpConnector();
        String link = mCompressedZipLink;
        if (link != null) {
            // The query is dropped only to build the local zip name below. The download itself
            // still uses the full link; for example ".../set.zip?v=2" gives the file name
            // "set.zip".
            if(link.contains("?")){
                link = link.substring(0, mCompressedZipLink.indexOf('?'));
            }

            if (!httpConnector.startDownload(mCompressedZipLink, adUnitLocalRootPath)) {
                Log.e(TAG, "failed to download zip file for adUnit - " + adUnitId);
                Log.e(TAG, "dana: startDownload 1 adUnitName: "+adUnitId+" mExistsOnDisk: "+mExistsOnDisk);
                return TTPEnums.DownloadStatus.FAILED;
            }

            String zipPath = adUnitLocalRootPath + "/" + link.substring(link.lastIndexOf('/') + 1);

            // unzip
            ZipDecompress decompressor = createZipDecompress(zipPath, adUnitLocalRootPath);
            if (!decompressor.unzip()) {
                Log.e(TAG, "failed to create resources for adUnit - " + adUnitId + " - from zip file.");
                // The partial or bad zip is deleted before reporting failure, and mExistsOnDisk
                // stays false.
                mFileUtils.removeFile(zipPath);
                Log.e(TAG, "dana: startDownload 2 adUnitName: "+adUnitId+" mExistsOnDisk: "+mExistsOnDisk);
                return TTPEnums.DownloadStatus.FAILED;
            }

            // delete zip
            mFileUtils.removeFile(zipPath);

            // add to existing zips
            String zipMd5sPath = adUnitLocalRootPath + "/md5.txt";
            // md5.txt holds comma-separated MD5s of downloaded zip links, in the form fromJson
            // matches against existingZips. The new hash is appended to any existing content.
            String zipMd5s = null;
            if (mFileUtils.isFileExist(zipMd5sPath)) {
                zipMd5s = mFileUtils.getStringFromFile(zipMd5sPath);
            }

            if (zipMd5s == null || zipMd5s.isEmpty()) {
                mFileUtils.saveStringToFile(zipMd5sPath, TTPUtils.md5(mCompressedZipLink));
            } else {
                mFileUtils.saveStringToFile(zipMd5sPath, zipMd5s+","+TTPUtils.md5(mCompressedZipLink));
            }

            mExistsOnDisk = true;
        } else {
            Log.e(TAG, "internal error - got to download process although there is no link to resources zip. adUnitId - "+adUnitId);
            Log.e(TAG, "dana: startDownload 3 adUnitName: "+adUnitId+" mExistsOnDisk: "+mExistsOnDisk);
            return TTPEnums.DownloadStatus.FAILED;
        }

        Log.e(TAG, "dana: startDownload 4 adUnitName: "+adUnitId+" mExistsOnDisk: "+mExistsOnDisk);
        return TTPEnums.DownloadStatus.SUCCEEDED;
    }

    public boolean existsOnDisk() {
        return mExistsOnDisk;
    }

    /**
     * Each resource is looked up by the last segment of its URL directly under the ad unit folder.
     * For example ".../img/bg.png" becomes ".../adUnits/<id>/bg.png". A missing file clears
     * mExistsOnDisk, but full success leaves the flag as it was.
     */
    public boolean verifyOnDisk(String adUnitId) {
        if (mResources.isEmpty()) {
            Log.e(TAG, "dana: verifyOnDisk"+" adUnitName: "+adUnitId+" mExistsOnDisk: "+ false+ " ");
            mExistsOnDisk = false;
            return false;
        }
        String adUnitLocalRootPath =
            mAppInfo.getCacheDir() +  "/ttpsdk/promoPage/adUnits/" + adUnitId;
        for (String resource : mResources) {
            String resourcePath = adUnitLocalRootPath + "/" + resource.substring(resource.lastIndexOf('/') + 1);
            Log.e(TAG, "dana: verifyOnDisk 1.5"+" adUnitName: "+adUnitId+" str: "+ resourcePath);
            if (!mFileUtils.isFileExist(resourcePath)) {
                Log.e(TAG, "dana: verifyOnDisk 2"+" adUnitName: "+adUnitId+" mExistsOnDisk: "+ false+ " str: "+resourcePath);
                mExistsOnDisk = false;
                return false;
            }
        }

        return true;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Returns 0 for a priority that is not in the map. A stored value is never null, so the
     * unboxing on return does not fail.
     */
    public int getPercentage(int priority) {
        // zero if priority not found

        Set<Integer> keys= mPriorities.keySet();
        if(keys.contains(priority)){

            return mPriorities.get(priority);

        }
        return 0;
    }

    public Boolean isVideo() {
        // Only an exact, case-sensitive mediaType of "videoType" counts as video. A missing
        // mediaType becomes an empty string and yields false.
        if(mMediaType != null && mMediaType.equals(CREATIVE_SET_VIDEO_PROMOTION)) {
            return true;
        }
        return false;
    }

    /**
     * A new connector is created for each download from the factory taken from the service map.
     */
    private HttpConnector createHttpConnector() {
        return mHttpConnectorFactory.createHttpConnector();
    }

    private ZipDecompress createZipDecompress(String path, String destFolder) {
        return new ZipDecompress(path, destFolder);
    }
}
