/*
 * Models one promotion creative set read from a JSON config. fromJson validates and stores the zip
 * link, the integer priority map, the media type and the resource names, and is expected to run
 * first: without it toJson has no object to write to, startDownload fails for lack of a link, and
 * verifyOnDisk sees no resources. startDownload fetches and unzips the zip into a per-ad-unit
 * cache folder and appends the link's md5 to md5.txt there, which a later fromJson call matches to
 * mark the set as already on disk. verifyOnDisk then checks each resource file, and toJson writes
 * the selected and on-disk flags back into the stored JSON.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.core.utils.ZipDecompress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreativeSet {

    public final static String CREATIVE_SET_PRIORITIES = "priorities";
    public final static String CREATIVE_SET_COMPRESSED_RESOURCES = "compressedResources";
    public final static String CREATIVE_SET_RESOURCES = "resources";
    public final static String CREATIVE_SET_EXISTS_ON_DISK = "existsOnDisk";
    public final static String CREATIVE_SET_SELECTED = "selected";
    public final static String CREATIVE_SET_AB_TESTING = "abTestingPercentage";
    public final static String CREATIVE_SET_MEDIA_TYPE = "mediaType";
    public final static String CREATIVE_SET_VIDEO_PROMOTION = "videoType";

    protected static final String TAG = CreativeSet.class.getSimpleName();
    protected String mCompressedZipLink;
    protected List<String> mResources;
    /**
     * Keys are the JSON keys of "priorities" parsed as integers; values are the ints that
     * getPercentage returns for them.
     */
    protected Map<Integer,Integer> mPriorities;
    protected JSONObject mJson;
    protected PublishingSDKFileUtils mFileUtils;
    protected PublishingSDKAppInfo mAppInfo;
    /**
     * Loaded by fromJson from the JSON flag or an md5 match, set true by a successful
     * startDownload, and cleared when verifyOnDisk finds a file missing.
     */
    protected boolean mExistsOnDisk;
    protected boolean mSelected;
    protected String mMediaType;

    /**
     * Leaves the collections and helpers null, so a subclass must set them before fromJson or
     * startDownload can run.
     */
    protected CreativeSet(){}

    public CreativeSet(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        mResources = new ArrayList<>();
        mFileUtils = new PublishingSDKFileUtils();
        mSelected = false;
        mPriorities = new HashMap<>();
    }

    /**
     * Returns false and logs why when the link or priorities object is missing, a priority key or
     * value is not an integer, "resources" is missing or yields no non-empty entries, or another
     * read throws JSONException; fields assigned before the failure keep their new values.
     */
    public boolean fromJson(JSONObject jsonObject, String md5FileContent) {
        try {
            // Cleared first so a repeated call replaces the entries instead of adding to them.
            mResources.clear();
            mPriorities.clear();

            mJson = jsonObject;

            ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(mJson, null);

            mCompressedZipLink = configurationFetcherHelper.getString(CreativeSet.CREATIVE_SET_COMPRESSED_RESOURCES);

            if(mCompressedZipLink == null) {
                Log.e(TAG,"creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }

            JSONObject priorities = configurationFetcherHelper.getJSONObject(CreativeSet.CREATIVE_SET_PRIORITIES);

            if(priorities == null) {
                Log.e(TAG,"could not parse priorities object in creative set json. will not display this creative set.");
                return false;
            }

            Iterator<String> priorityKeys = priorities.keys();
            while (priorityKeys.hasNext()) {
                try {
                    String key = priorityKeys.next();
                    // Keys arrive as strings: Integer.valueOf turns a key "2" into 2, while a key
                    // "high" throws NumberFormatException and rejects the whole set.
                    Integer number = priorities.getInt(key);
                    mPriorities.put(Integer.valueOf(key), number);
                } catch (JSONException e) {
                    Log.e(TAG,"could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                    return false;
                } catch (NumberFormatException e) {
                    Log.e(TAG,"could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                    return false;
                }
            }

            // Defaults to false when the key is absent. The md5 check on `md5FileContent` below can still
            // turn it on.
            mExistsOnDisk = configurationFetcherHelper.getBool(CreativeSet.CREATIVE_SET_EXISTS_ON_DISK,false);
            mMediaType = configurationFetcherHelper.getString(CreativeSet.CREATIVE_SET_MEDIA_TYPE);


            // getJSONObject throws JSONException when "resources" is absent, and the outer catch
            // turns that into false.
            JSONObject resources = mJson.getJSONObject(CreativeSet.CREATIVE_SET_RESOURCES);
            if(resources != null) {
                Iterator<String> keys = resources.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    // the checksum entry is not a resource
                    if(key.equals("crc32")){
                        continue;
                    }

                    String resource = resources.getString(key);
                    if(resource != null) {
					    // Empty values are skipped, so a set holding only empty entries or only
					    // crc32 ends with no resources and is rejected below.
					    if (resource.isEmpty()) {
                            continue;
                        }
                        mResources.add(resources.getString(key));
                    }
                }
            }

            if(mResources.size() == 0) {
                Log.e(TAG,"creative set does not contain any resources. will not download.");
                return false;
            }

        } catch (JSONException e) {
            Log.e(TAG,"failed to read CreativeSet from json object, exception: " + e.getMessage());
            return false;
        }

        // `md5FileContent` is matched by substring against the md5 of the zip link, as written to md5.txt
        // by startDownload. A match can only set mExistsOnDisk to true, never false.
        if(md5FileContent != null) {
            if(md5FileContent.contains(Utils.md5(mCompressedZipLink)))
                mExistsOnDisk=true;
        }

        return true;

    }

    /**
     * Writes the current flags into the same JSONObject passed to fromJson, so the caller's object
     * changes too, and returns it; returns null if a put fails.
     */
    public JSONObject toJson() {
        Log.e(TAG, "morgan: toJson mSelected: " + mSelected + " mExistsOnDisk: " + mExistsOnDisk + " this: " + this);


        try {
            mJson.put(CreativeSet.CREATIVE_SET_SELECTED,mSelected);
            mJson.put(CreativeSet.CREATIVE_SET_EXISTS_ON_DISK,mExistsOnDisk);
        } catch (JSONException e) {
            Log.e(TAG,"failed to build json object, exception: " + e.getMessage() );
            return null;
        }
        return mJson;
    }

    /**
     * Returns ALREADY_EXISTS with no network work when the flag is set; otherwise downloads the
     * zip into cacheDir/ttpsdk/promoPage/adUnits/<adUnitId>, unzips it there, deletes the zip and
     * records the link's md5.
     */
    public PSDKEnums.DownloadStatus startDownload(String adUnitId) {
        Log.e(TAG, "morgan: startDownload adUnitName: " + adUnitId + " mExistsOnDisk: " + mExistsOnDisk + " this:" + this);
        if(mExistsOnDisk)
            return PSDKEnums.DownloadStatus.ALREADY_EXISTS;

        // verifyOnDisk rebuilds this same folder path, so the two must stay identical.
        String tempFolder = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitId;
        mFileUtils.makeDir(tempFolder);

        HttpConnector httpConnector = createHttpConnector();

        if (mCompressedZipLink != null) {
            // The local zip name is the link's last path segment without its query: a link ending
            // "/res/set.zip?v=3" is cut to ".../res/set.zip" here and to "set.zip" below, which
            // must match the name the connector saves under.
            String fileName = mCompressedZipLink;
            if (mCompressedZipLink.contains("?")) {
                fileName = mCompressedZipLink.substring(0, mCompressedZipLink.indexOf('?'));
            }

            if(!httpConnector.startDownload(mCompressedZipLink, tempFolder)){
                Log.e(TAG,"failed to download zip file for adUnit - " + adUnitId);
                Log.e(TAG, "morgan: startDownload 1 adUnitName: " + adUnitId + " mExistsOnDisk: " + mExistsOnDisk);
                return PSDKEnums.DownloadStatus.FAILED;
            }

            String compressedFileName = tempFolder + "/" + fileName.substring(fileName.lastIndexOf('/') + 1);

            ZipDecompress zipDecompress = createZipCompress(compressedFileName,tempFolder);
            if(!zipDecompress.unzip()){
                Log.e(TAG,"failed to create resources for adUnit - " + adUnitId + " - from zip file.");
                // The downloaded zip is deleted whether or not unzip succeeds.
                mFileUtils.removeFile(compressedFileName);
                Log.e(TAG, "morgan: startDownload 2 adUnitName: " + adUnitId + " mExistsOnDisk: " + mExistsOnDisk);
                return PSDKEnums.DownloadStatus.FAILED;
            }

            mFileUtils.removeFile(compressedFileName);

            // md5.txt holds comma-separated md5 values of each link unzipped into this folder, and
            // fromJson matches against it by substring; existing content "a1" becomes "a1,b2".
            String creativeOnFilePath = tempFolder + "/md5.txt";
            String creativesOnDisk = null;

            if(mFileUtils.isFileExist(creativeOnFilePath))
                creativesOnDisk = mFileUtils.getStringFromFile(creativeOnFilePath);

            if(creativesOnDisk != null && ! creativesOnDisk.isEmpty())
                mFileUtils.saveStringToFile(creativeOnFilePath, creativesOnDisk + "," + Utils.md5(mCompressedZipLink));
            else
                mFileUtils.saveStringToFile(creativeOnFilePath, Utils.md5(mCompressedZipLink));

            mExistsOnDisk = true;
            Log.e(TAG, "morgan: startDownload 4 adUnitName: " + adUnitId + " mExistsOnDisk: " + mExistsOnDisk);
            return PSDKEnums.DownloadStatus.SUCCEEDED;
        } else {
            Log.e(TAG,"internal error - got to download process although there is no link to resources zip. adUnitId - " + adUnitId);
            Log.e(TAG, "morgan: startDownload 3 adUnitName: " + adUnitId + " mExistsOnDisk: " + mExistsOnDisk);
            return PSDKEnums.DownloadStatus.FAILED;
        }
    }

    public boolean existsOnDisk() {
        return mExistsOnDisk;
    }

    /**
     * For each resource, the file named by its last path segment must exist in the ad unit folder,
     * so "img/banner.png" is looked up as <folder>/banner.png. An empty list or any miss clears
     * mExistsOnDisk and returns false; success returns true without setting the flag.
     */
    public boolean verifyOnDisk(String adUnitId) {
        if(mResources.isEmpty()) {
            Log.e(TAG, "morgan: verifyOnDisk adUnitName: " + adUnitId + " mExistsOnDisk: false ");
            mExistsOnDisk = false;
            return false;
        }

        String tempFolder = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitId;

        for(String str : mResources){
            str = tempFolder + "/" + str.substring(str.lastIndexOf('/') + 1);
            Log.e(TAG, "morgan: verifyOnDisk 1.5 adUnitName: " + adUnitId + " str: " + str);
            if(!mFileUtils.isFileExist(str)) {
                Log.e(TAG, "morgan: verifyOnDisk 2 adUnitName: " + adUnitId + " mExistsOnDisk: false str: " + str);
                mExistsOnDisk = false;
                return false;
            }
        }
        return true;
    }

    public void setSelected(boolean value) {
        mSelected = value;
    }
    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Returns 0 for any priority that has no entry in "priorities".
     */
    public int getPercentage(int priority)
    {
        if(mPriorities.keySet().contains(priority))
            return mPriorities.get(priority);

        return 0;
    }

    /**
     * True only when mediaType equals the literal "videoType" held in
     * CREATIVE_SET_VIDEO_PROMOTION; a missing mediaType gives false.
     */
    public Boolean isVideo() {
        if(mMediaType!=null && mMediaType.equals(CreativeSet.CREATIVE_SET_VIDEO_PROMOTION))
            return true;
        else
            return false;
    }

    /**
     * Factory methods that subclasses can override to give startDownload their own connector or
     * decompressor.
     */
    protected HttpConnector createHttpConnector() {
        return new HttpConnector();
    }
    protected ZipDecompress createZipCompress(String compressedFileName, String path) {
        return new ZipDecompress(compressedFileName, path);
    }
}
