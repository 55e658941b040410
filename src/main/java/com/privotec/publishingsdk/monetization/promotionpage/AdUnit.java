/*
 * Builds an ad unit from a JSON description and keeps its impression and click counts in per-unit
 * SharedPreferences. From these it decides whether the unit may show, and picks one of its
 * creative sets for download. fromJson must run first, because toJson writes into the copy it
 * makes and the lottery reads the priority-switch array it fills. startDownload draws creative
 * sets by weighted lottery, drops each one that fails to download, and marks the first success as
 * selected. Subclasses change the content rules by overriding selectiveConfigure and
 * createCreativeSet.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.PSDKEnums;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {
    protected static final String TAG = AdUnit.class.getSimpleName();

    /**
     * The ad unit id is appended to this prefix to name a separate preferences file for each unit,
     * so counts for different ids never mix.
     */
    public static final String   AD_UNIT_DATA_KEY = "adUnitGatheredData";
    public static final String   AD_UNIT_DATA_IMPRESSIONS = "impressions";
    public static final String   AD_UNIT_DATA_CLICKS = "clicks";
    public static final String   AD_UNIT_ID = "adUnitId";
    public static final String   AD_UNIT_BUNDLE_ID = "bundleId";
    public static final String   AD_UNIT_URL = "url";
    public static final String   AD_UNIT_TYPE = "type";
    public static final String   AD_UNIT_PRIORITY = "priority";
    public static final String   AD_UNIT_MIN_OS = "minOS";
    public static final String   AD_UNIT_MAX_IMPRESSIONS = "maxImpressions";
    public static final String   AD_UNIT_MAX_CLICKS = "maxClicks";
    public static final String   AD_UNIT_PRIORITY_SWITCH = "switchPriorities";
    public static final String   AD_UNIT_CREATIVE_SETS = "creativeSets";
    public static final String   AD_UNIT_VERSION = "version";
    public static final String   AD_UNIT_INSTALLED = "installed";
    public static final String   AD_UNIT_SELECTED = "selected";
    public static final String   AD_UNIT_SHOW_EVEN_IF_INSTALLED = "showEvenIfInstalled";
    public static final String   AD_UNIT_SHOW_ON_PURCHASED_AD = "showOnPurchasedApp";

    protected String             mBundleId;
    protected String             mAdUnitId;
    protected String             mUrl;
    protected String             mType;
    protected int                mPriority;
    protected int                mMinSDK;
    protected int                mMaxImpressions;
    protected int                mMaxClicks;
    /**
     * Impression thresholds. Each threshold passed raises the creative-set priority used by
     * lotteryCreativeSet. It is empty when absent or malformed.
     */
    protected int[]              mPrioritySwitch;
    protected Set<CreativeSet>   mCreativeSet;
    /**
     * A private copy of the parsed JSON. toJson overwrites its fields and returns this same
     * object, so keys this class does not manage are kept.
     */
    protected JSONObject         mJson;
    protected boolean            mSelected;
    protected boolean            mInstalled;
    /**
     * These totals are loaded from preferences in retrieveAdUnitData and persisted after each
     * increment. They are compared with the max limits in isExpired.
     */
    protected int                mTotalImpressions;
    protected int                mTotalClicks;
    protected boolean            mShowEvenIfInstalled;
    protected boolean            mShowOnPurchasedApp;
    protected PublishingSDKAppInfo  mAppInfo;
    protected PublishingSDKFileUtils   mFileUtils;

    @SuppressWarnings("unused")
    protected  AdUnit(){

    }

    public AdUnit(PublishingSDKAppInfo appInfo) {
        mAppInfo = appInfo;
        mCreativeSet = new HashSet<>();
        mFileUtils = new PublishingSDKFileUtils();
    }

    /**
     * The base rule requires a non-empty bundle id or a non-empty url. The show flags default to
     * false and true when absent.
     */
    protected boolean selectiveConfigure(ConfigurationFetcherHelper contentJsonHelper){

        mShowEvenIfInstalled = contentJsonHelper.getBool(AD_UNIT_SHOW_EVEN_IF_INSTALLED, false);
        mShowOnPurchasedApp = contentJsonHelper.getBool(AD_UNIT_SHOW_ON_PURCHASED_AD, true);

        mBundleId = contentJsonHelper.getString(AD_UNIT_BUNDLE_ID);
        mUrl = contentJsonHelper.getString(AD_UNIT_URL);
        if ((mBundleId == null || mBundleId.isEmpty()) && (mUrl == null || mUrl.isEmpty())){
            Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_BUNDLE_ID + " or " + AD_UNIT_URL);
            return false;
        }
        return true;
    }

    /**
     * The input is deep-copied through its text form, so later toJson writes never touch the
     * caller's object. The id is checked before retrieveAdUnitData because it names the
     * preferences file. On a false return, fields assigned before the failing check keep their new
     * values.
     */
    public boolean fromJson(JSONObject jsonObject){
        try {
            mCreativeSet.clear();
            mJson = new JSONObject(jsonObject.toString());

            ConfigurationFetcherHelper contentJsonHelper = new ConfigurationFetcherHelper(mJson, null);

            mAdUnitId = contentJsonHelper.getString(AD_UNIT_ID);
            if (mAdUnitId == null || mAdUnitId.isEmpty()){
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_ID);
                return false;
            }
            retrieveAdUnitData();

            mType = contentJsonHelper.getString(AD_UNIT_TYPE);
            if (mType == null || mType.isEmpty()){
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_TYPE);
                return false;
            }

            // Missing keys fall back to priority 1, minimum SDK 15, and 1000 for both the
            // impression and click caps.
            mPriority = contentJsonHelper.getInt(AD_UNIT_PRIORITY, 1);
            mMinSDK = contentJsonHelper.getInt(AD_UNIT_MIN_OS, 15);
            mMaxImpressions = contentJsonHelper.getInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
            mMaxClicks = contentJsonHelper.getInt(AD_UNIT_MAX_CLICKS, 1000);

            if (!selectiveConfigure(contentJsonHelper))
                return false;

            JSONArray switchPrioritiesJsonArray = contentJsonHelper.getJSONArray(AD_UNIT_PRIORITY_SWITCH);
            if (switchPrioritiesJsonArray != null){
                mPrioritySwitch = new int[switchPrioritiesJsonArray.length()];
                for (int i = 0; i < switchPrioritiesJsonArray.length(); ++i){
                    // A single non-integer entry discards the whole array. With an empty array the
                    // lottery stays on priority 1.
                    try {
                        mPrioritySwitch[i] = switchPrioritiesJsonArray.getInt(i);
                    } catch (JSONException e) {
                        Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + mAdUnitId + ". will always be on priority 1.");
                        mPrioritySwitch = new int[0];
                        break;
                    }
                }
            }else{
                mPrioritySwitch = new int[0];
            }

            JSONArray creativeSetsJsonArray = contentJsonHelper.getJSONArray(AD_UNIT_CREATIVE_SETS);
            if (creativeSetsJsonArray == null || creativeSetsJsonArray.length() == 0){
                Log.w(TAG, "adUnit with id - " + mAdUnitId + " did not contain any creative sets.");
                return false;
            }

            // The md5 file for this unit id is read once from the app cache and handed to every
            // creative set to parse against.
            String md5FileContent = mFileUtils.getStringFromFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + mAdUnitId + "/md5.txt");
            for (int i = 0; i < creativeSetsJsonArray.length(); ++i){
                CreativeSet creativeSet = createCreativeSet();
                // Sets whose fromJson fails are skipped. A unit whose sets all fail still returns
                // true, but with no sets to draw.
                if (creativeSet.fromJson(creativeSetsJsonArray.getJSONObject(i), md5FileContent))
                    mCreativeSet.add(creativeSet);
            }

            updateInstalledStatus();

            return true;
        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
        }

        return false;
    }

    /**
     * Installed only when there is a bundle id and the user data reports it as a local app. A
     * url-only unit is never installed.
     */
    public void updateInstalledStatus(){
        if (mBundleId != null && ServiceManager.instance().getUserData().isLocalApp(mBundleId))
            mInstalled = true;
        else
            mInstalled = false;
    }

    /**
     * Requires an earlier fromJson, since mJson is created there. Creative sets whose toJson
     * returns null are left out of the array.
     */
    public JSONObject toJson(){
        try {
            mJson.put(AD_UNIT_ID,               mAdUnitId);
            mJson.put(AD_UNIT_TYPE,             mType);
            mJson.put(AD_UNIT_BUNDLE_ID,        mBundleId != null ? mBundleId : JSONObject.NULL);
            mJson.put(AD_UNIT_URL,              mUrl != null ? mUrl : JSONObject.NULL);
            mJson.put(AD_UNIT_PRIORITY,         mPriority);
            mJson.put(AD_UNIT_MIN_OS,           mMinSDK);
            mJson.put(AD_UNIT_MAX_IMPRESSIONS,  mMaxImpressions);
            mJson.put(AD_UNIT_MAX_CLICKS,       mMaxClicks);

            mJson.put(AD_UNIT_SELECTED,                 mSelected);
            mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED,   mShowEvenIfInstalled);
            mJson.put(AD_UNIT_SHOW_ON_PURCHASED_AD,     mShowOnPurchasedApp);
            mJson.put(AD_UNIT_INSTALLED,                mInstalled);

            JSONArray creativeSetsJsonArray = new JSONArray();
            Iterator<CreativeSet> iterator = mCreativeSet.iterator();
            while (iterator.hasNext()){
                CreativeSet creativeSet = iterator.next();
                JSONObject creativeSetJson = creativeSet.toJson();
                if (creativeSetJson != null)
                    creativeSetsJsonArray.put(creativeSetJson);
            }
            mJson.put(AD_UNIT_CREATIVE_SETS, creativeSetsJsonArray);

            return mJson;
        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
        }

        return null;
    }

    public String getType(){
        return mType;
    }

    public int getPriority(){
        return mPriority;
    }

    /**
     * Selection is cleared on every set first, so after a success exactly one set is selected. The
     * loop ends because each failed set is removed from the candidates, until the lottery returns
     * null and FAILED is reported. It can also return null early, when all remaining sets have
     * zero weight.
     */
    public PSDKEnums.DownloadStatus startDownload(String downloadPath){
        if (mMinSDK > Build.VERSION.SDK_INT){
            Log.e(TAG, "Do not download, the device sdk is " + Build.VERSION.SDK_INT + ", but the minimum required sdk is " + mMinSDK);
            return PSDKEnums.DownloadStatus.FAILED;
        }

        Iterator<CreativeSet> iterator = mCreativeSet.iterator();
        while (iterator.hasNext()){
            iterator.next().setSelected(false);
        }

        Set<CreativeSet> activeTempSets = new HashSet<>(mCreativeSet);
        while(true) {
            CreativeSet tempCreativeSet = lotteryCreativeSet(activeTempSets);
            if (tempCreativeSet == null)
                return PSDKEnums.DownloadStatus.FAILED;
            PSDKEnums.DownloadStatus downloadStatus = tempCreativeSet.startDownload(mAdUnitId);
            if (downloadStatus == PSDKEnums.DownloadStatus.SUCCEEDED || downloadStatus == PSDKEnums.DownloadStatus.ALREADY_EXISTS) {
                tempCreativeSet.setSelected(true);
                return downloadStatus;
            }
            activeTempSets.remove(tempCreativeSet);
        }
    }

    /**
     * The priority starts at 1 and rises by one for each cumulative threshold not above the total
     * impressions. With switches [100, 50]: 30 impressions gives priority 1, 120 gives 2, and 200
     * gives 3. Weights are then scaled to whole percents, so 30 and 10 become 75 and 25. A draw
     * from 1 to 100 picks the first set whose running total reaches it.
     */
    protected CreativeSet lotteryCreativeSet(Set<CreativeSet> activeSetCollection) {
        if (activeSetCollection.isEmpty())
            return null;

        if (activeSetCollection.size() == 1)
            return activeSetCollection.iterator().next();

        int currentCSPriority = 1;
        if (mPrioritySwitch.length > 0){
            int sum = 0;
            for (int i = 0; i < mPrioritySwitch.length; ++i){
                sum += mPrioritySwitch[i];
                if (sum > mTotalImpressions)
                    break;
                currentCSPriority++;
            }
        }

        float sumOfPercentage = 0f;

        List<Pair<CreativeSet, Integer>> percentageList = new ArrayList<>();

        Iterator<CreativeSet> iterator = activeSetCollection.iterator();
        while (iterator.hasNext()) {
            CreativeSet creativeSet = iterator.next();
            sumOfPercentage += creativeSet.getPercentage(currentCSPriority);
        }

        if (sumOfPercentage == 0f){
            Log.e(TAG, "there are no creative sets for cs priority " + currentCSPriority + "will not show.");
            return null;
        }

        iterator = activeSetCollection.iterator();
        while (iterator.hasNext()) {
            CreativeSet creativeSet = iterator.next();
            if (creativeSet.getPercentage(currentCSPriority) > 0)
                percentageList.add(new Pair<>(creativeSet, (int)((creativeSet.getPercentage(currentCSPriority) / sumOfPercentage * 100) + 0.5)));
        }

        if (percentageList.size() == 0)
            return null;

        if (percentageList.size() == 1)
            return percentageList.get(0).first;

        int randomNumber = new Random().nextInt(100) + 1;
        int cumulativePercentage = 0;
        Iterator<Pair<CreativeSet, Integer>> percentageListIterator = percentageList.iterator();
        while (percentageListIterator.hasNext()) {
            Pair<CreativeSet, Integer> pair = percentageListIterator.next();
            cumulativePercentage += pair.second;
            if (cumulativePercentage >= randomNumber)
                return pair.first;
        }

        // Reached only when rounding left the total below the draw, for example a draw of 100
        // against 99. It returns the last element in the collection's iteration order, which may
        // be a set with zero weight.
        Object[] creativeSetArr = activeSetCollection.toArray();
        return (CreativeSet)creativeSetArr[creativeSetArr.length-1];
    }

    public boolean isValid(){
        return true;
    }

    public boolean isExpired(){
        // Reaching either cap expires the unit. Both totals persist across launches.
        if (mTotalClicks >= mMaxClicks || mTotalImpressions >= mMaxImpressions)
            return true;
        return false;
    }

    public boolean promotesCurrentApp(){
        return mBundleId != null && mBundleId.equals(mAppInfo.getAppId());
    }

    public boolean shouldShow(){
        if (isExpired())
            return false;

        // Hidden when installed unless showEvenIfInstalled is set, and always hidden when it
        // promotes the host app itself.
        if (!(!mInstalled || mShowEvenIfInstalled ) || (mBundleId != null && mBundleId.equals(mAppInfo.getAppId())))
            return false;

        return true;
    }

    public String getAdUnitId(){
        return mAdUnitId;
    }

    public void setSelected(boolean selected){
        mSelected = selected;
    }

    public boolean getSelected(){
        return mSelected;
    }

    public void incrementTotalClicks(){
        logClick();
    }

    public void incrementTotalImpressions(){
        logImpression();
    }

    /**
     * Mode 0 is a private preferences file. Counters never written read as 0.
     */
    public void retrieveAdUnitData(){
        Context activity = mAppInfo.getActivity();
        SharedPreferences sharedPref = activity.getSharedPreferences(AD_UNIT_DATA_KEY+mAdUnitId, 0);
        if(sharedPref != null) {
            mTotalImpressions = sharedPref.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
            mTotalClicks = sharedPref.getInt(AD_UNIT_DATA_CLICKS, 0);
        }
    }

    protected void logImpression() {
        mTotalImpressions++;
        Log.v(TAG, "AdUnitId - " + this.mAdUnitId + " -- Logged impression. Total impressions - " + this.mTotalImpressions + ", Max impressions - " + this.mMaxImpressions);
        logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, this.mTotalImpressions);
    }

    protected void logClick() {
        mTotalClicks++;
        Log.v(TAG, "AdUnitId - " + this.mAdUnitId + " -- Logged click. Total clicks - " + this.mTotalClicks + ", Max clicks - " + this.mMaxClicks);
        logToPersistentData(AD_UNIT_DATA_CLICKS, this.mTotalClicks);
    }

    /**
     * apply writes asynchronously, so the in-memory total is already updated while the disk write
     * finishes later.
     */
    protected void logToPersistentData(String type, int value)
    {
        SharedPreferences sharedPref = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY+mAdUnitId, 0);
        SharedPreferences.Editor ed;
        ed = sharedPref.edit();
        ed.putInt(type, value);
        ed.apply();
    }

    public Pair<String,String> getAdUnitSkinQueryInfo(){
        return null;
    }

    /**
     * Only the first set found on disk, in the set's iteration order, is verified. The result is
     * false when none exists on disk.
     */
    public boolean verifyOnDisk(){
        for (CreativeSet creativeSet : mCreativeSet){
            if (creativeSet.existsOnDisk())
                return creativeSet.verifyOnDisk(mAdUnitId);
        }

        return false;
    }

    @Override
    public String toString() {
        return mAdUnitId + ", selected - " + mSelected + ", type - " + mType;
    }

    /**
     * Factory hook so subclasses can supply their own CreativeSet type to fromJson.
     */
    protected CreativeSet createCreativeSet(){
        return new CreativeSet(mAppInfo);
    }

    /**
     * Only a set marked selected counts, so this stays false until startDownload succeeds.
     */
    public Boolean isVideo(){
        Iterator<CreativeSet> iterator = mCreativeSet.iterator();
        while (iterator.hasNext()) {
            CreativeSet tempCreativeSet = iterator.next();
            if (tempCreativeSet.getSelected() && tempCreativeSet.isVideo())
                return true;
        }

        return false;
    }

}
