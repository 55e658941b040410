/*
 * Represents one promoted ad unit parsed from a JSON entry. It checks the mandatory fields, reads
 * limits and a list of priority switch points, and builds a CreativeSet for each creative-set
 * entry. Impression and click counts persist in SharedPreferences named after the ad unit id.
 * These counts drive expiry in shouldShow and decide which priority the weighted lottery uses.
 * startDownload picks creative sets by that lottery, drops each one that fails until one succeeds
 * or none remain, and marks the winner selected. fromJson fills the state the other methods read,
 * so it runs first.
 */
package com.privotec.ttplugins.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPEnums;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUnit {

    private static final String TAG = AdUnit.class.getSimpleName();

    /**
     * Public so AdUnitMgr can read the id and key its map with it.
     */
    public static final String AD_UNIT_ID                   =   "adUnitId";
    private static final String AD_UNIT_TYPE                 =   "type";
    private static final String AD_UNIT_BUNDLE_ID           =   "bundleId";
    private static final String AD_UNIT_URL                 =   "url";
    private static final String AD_UNIT_CREATIVE_SETS       =   "creativeSets";
    private static final String AD_UNIT_MIN_OS              =   "minOS";
    private static final String AD_UNIT_MAX_IMPRESSIONS     =   "maxImpressions";
    private static final String AD_UNIT_MAX_CLICKS          =   "maxClicks";
    private static final String AD_UNIT_PRIORITY            =   "priority";
    private static final String AD_UNIT_SHOW_EVEN_IF_INSTALLED =   "showEvenIfInstalled";
    private static final String AD_UNIT_SHOW_ON_PURCHASED_AD =   "showOnPurchasedApp";
    private static final String AD_UNIT_PRIORITY_SWITCH     =   "switchPriorities";
    /**
     * Prefix of the per-unit SharedPreferences file name; for id "a1" the file is
     * "adUnitGatheredDataa1".
     */
    private static final String AD_UNIT_DATA_KEY            =   "adUnitGatheredData";
    private static final String AD_UNIT_DATA_IMPRESSIONS    =   "impressions";
    private static final String AD_UNIT_DATA_CLICKS         =   "clicks";
    private static final String AD_UNIT_INSTALLED           =   "installed";
    private static final String AD_UNIT_SELECTED            =   "selected";

    private JSONObject mJson;
    private String mAdUnitId;
    private String mType;
    private String mBundleId;
    private String mUrl;
    /**
     * Compared against Build.VERSION.SDK_INT in startDownload; it defaults to 15 when "minOS" is
     * absent.
     */
    private int mMinSDK;

    private int mMaxImpressions;
    private int mMaxClicks;
    private int mPriority;
    
    /**
     * Impression counts that close each priority stage, in order; lotteryCreativeSet turns them
     * into the current priority.
     */
    private int[] mPrioritySwitch;
    
    private boolean mShowEvenIfInstalled;
    private boolean mShowOnPurchasedApp;

    private TTPAppInfo mAppInfo;
    private Set<CreativeSet> mCreativeSets;
    private TTPServiceManager.ServiceMap mServiceMap;
    private Elephant mElephantService;
    private boolean mInstalled;
    private boolean mSelected;
    private TTPFileUtils mFileUtils;
    
    /**
     * Loaded from SharedPreferences in fromJson, then raised by one on each logged impression or
     * click.
     */
    private int mTotalImpressions;
    private int mTotalClicks;
    
    private AdUnit() {}

    public AdUnit(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        mAppInfo = appInfo;
        mCreativeSets = new HashSet<>();
        mFileUtils = new TTPFileUtils();
        mServiceMap = serviceMap;
        // The service may be absent from the map; updateInstalledStatus checks for null before
        // using it.
        mElephantService = serviceMap.getService(Elephant.class);
    }

    /**
     * A missing key gives an empty string from optString, not null, so the check rejects the unit
     * only when both bundleId and url are empty or absent. Defaults: showEvenIfInstalled false,
     * showOnPurchasedApp true.
     */
    private boolean selectiveConfigure(JSONObject adUnitJson) {
        //at least one of bundleId or url is mandatory
        mShowEvenIfInstalled = adUnitJson.optBoolean(AD_UNIT_SHOW_EVEN_IF_INSTALLED, false);
        mShowOnPurchasedApp = adUnitJson.optBoolean(AD_UNIT_SHOW_ON_PURCHASED_AD, true);
        mBundleId = adUnitJson.optString(AD_UNIT_BUNDLE_ID);

        mUrl = adUnitJson.optString(AD_UNIT_URL);
        if((mBundleId == null || mBundleId.isEmpty()) && (mUrl == null || mUrl.isEmpty())) {
            Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_BUNDLE_ID + " or " + AD_UNIT_URL);
            return false;
        }

        return true;
    }

    /**
     * Returns false when the id, type, both bundleId and url, or the creative-set array is
     * missing. Fields parsed before the failure stay overwritten. The creative sets are cleared
     * first, so a failed re-parse leaves the unit with none.
     */
    public boolean fromJson(JSONObject adUnitJson) {
        try {
            //Clear the object from the previous configuration
            mCreativeSets.clear();
            // Copies the input through its string form, so the puts in toJson never touch the
            // caller's object.
            mJson = new JSONObject(adUnitJson.toString());
                //fill adUnit members
            mAdUnitId = adUnitJson.optString(AD_UNIT_ID);

            //mandatory fields validation
            if(mAdUnitId == null || mAdUnitId.isEmpty()) {
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_ID);
                return false;
            }

            // This must follow the id assignment, because the preferences file name includes the
            // id.
            retrieveAdUnitData();

            mType = adUnitJson.optString(AD_UNIT_TYPE);
            //validate the mType field not empty since it is mandatory
            if(mType == null || mType.isEmpty()) {
                Log.e(TAG, "content.json do not contain the mandatory key: " + AD_UNIT_TYPE);
                return false;
            }

            // Defaults: priority 1, maxImpressions 1000 and maxClicks 1000.
            mPriority = adUnitJson.optInt(AD_UNIT_PRIORITY, 1);
            mMinSDK = adUnitJson.optInt(AD_UNIT_MIN_OS, 15);
            mMaxImpressions = adUnitJson.optInt(AD_UNIT_MAX_IMPRESSIONS, 1000);
            mMaxClicks = adUnitJson.optInt(AD_UNIT_MAX_CLICKS, 1000);

            if(!selectiveConfigure(adUnitJson)) {
                return false;
            }

            JSONArray prioritySwitch =   adUnitJson.optJSONArray(AD_UNIT_PRIORITY_SWITCH);
            if (prioritySwitch == null) {
                mPrioritySwitch = new int[0];
            } 
            else {
	            // If any element is not an integer, the whole list is replaced by an empty array,
	            // which keeps the lottery on priority 1.
	            mPrioritySwitch = new int[prioritySwitch.length()];
	            try {
		            for (int i = 0; i < prioritySwitch.length(); i++) {
		            	mPrioritySwitch[i] = prioritySwitch.getInt(i);
		            }
	            } catch (JSONException e) {
	                Log.e(TAG, "failed to parse prioritySwitch object for adUnit - " + mAdUnitId + ". will always be on priority 1.");
	            	mPrioritySwitch = new int[0];
	            }
            }
            
            //parse creative sets data
            JSONArray creativeSets = adUnitJson.optJSONArray(AD_UNIT_CREATIVE_SETS);
            if(creativeSets == null || creativeSets.length() == 0) {
                Log.w(TAG, "adUnit with id - " + mAdUnitId + " did not contain any creative sets.");
                return false;
            }
            // A single md5 text file per ad unit, under the cache directory, is read once and
            // passed to every creative set.
            String md5 = mFileUtils.getStringFromFile(mAppInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + mAdUnitId + "/md5.txt");
            for (int i = 0; i < creativeSets.length(); i++) {
                CreativeSet creativeSet = createCreativeSet();
                // A set that fails to parse is skipped, and fromJson still returns true even if no
                // set was added.
                if(creativeSet.fromJson(creativeSets.getJSONObject(i), md5)) {
                    mCreativeSets.add(creativeSet);
                }
            }

            updateInstalledStatus();

        } catch (JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }

        return true;
    }
    
    public void updateInstalledStatus() {
        mInstalled = mBundleId != null && mElephantService != null && mElephantService.isLocalApp(mBundleId);
    }

    /**
     * Writes the current fields into mJson and returns that same object, so keys from the source
     * JSON that this class does not know are kept. A creative set whose toJson gives null is left
     * out. Returns null if a put throws.
     */
    public JSONObject toJson() {
        try {
            mJson.put(AD_UNIT_ID, mAdUnitId);
            mJson.put(AD_UNIT_TYPE, mType);
            // JSONObject.NULL keeps the key present with an explicit JSON null instead of removing
            // it.
            mJson.put(AD_UNIT_BUNDLE_ID, mBundleId != null ? mBundleId : JSONObject.NULL);
            mJson.put(AD_UNIT_URL, mUrl != null ? mUrl : JSONObject.NULL);
            mJson.put(AD_UNIT_PRIORITY, mPriority);
            mJson.put(AD_UNIT_MIN_OS, mMinSDK);
            mJson.put(AD_UNIT_MAX_IMPRESSIONS, mMaxImpressions);
            mJson.put(AD_UNIT_MAX_CLICKS, mMaxClicks);
            mJson.put(AD_UNIT_SELECTED, mSelected);
            mJson.put(AD_UNIT_SHOW_EVEN_IF_INSTALLED, mShowEvenIfInstalled);
            mJson.put(AD_UNIT_SHOW_ON_PURCHASED_AD, mShowOnPurchasedApp);
            mJson.put(AD_UNIT_INSTALLED, mInstalled);
            JSONArray creativeSets = new JSONArray();
            for (CreativeSet cs : mCreativeSets) {
                JSONObject csJson = cs.toJson();
                if (csJson != null) {
                    creativeSets.put(csJson);
                }
            }
            mJson.put(AD_UNIT_CREATIVE_SETS, creativeSets);

        } catch(JSONException e) {
            Log.e(TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
            return null;
        }
        return mJson;
    }

    public String getType() {
        return mType;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Returns FAILED at once when the device SDK is below minOS. Otherwise it clears every
     * selection and runs the lottery until one set reports SUCCEEDED or ALREADY_EXISTS.
     */
    public TTPEnums.DownloadStatus startDownload(String clickUrl) {
        TTPEnums.DownloadStatus status = TTPEnums.DownloadStatus.FAILED;
        if (mMinSDK > Build.VERSION.SDK_INT) {
            Log.e(TAG, "Do not download, the device sdk is " + Build.VERSION.SDK_INT + ", but the minimum required sdk is " + mMinSDK);
            return status;
        }

        for (CreativeSet cs : mCreativeSets) {
            cs.setSelected(false);
        }

        // The copy lets failed sets be removed for this attempt only, leaving mCreativeSets
        // intact.
        Set<CreativeSet> creativeSets = new HashSet<>(mCreativeSets);
        // Each failure removes one set, so there are at most as many rounds as sets. The loop ends
        // with FAILED once the lottery returns null, either because the set is empty or because no
        // remaining set has weight for the current priority.
        while (true) {
            CreativeSet cs = lotteryCreativeSet(creativeSets);
            if (cs == null) {
                return TTPEnums.DownloadStatus.FAILED;
            }

            status = cs.startDownload(mAdUnitId);
            if (status == TTPEnums.DownloadStatus.SUCCEEDED || status == TTPEnums.DownloadStatus.ALREADY_EXISTS) {
                cs.setSelected(true);
                break;
            } else {//if failed, remove from set and try again
                creativeSets.remove(cs);
            }
        }

        return status;
    }

    /**
     * Picks a creative set at random, weighted by its percentage:
     * 1. Find the current priority from the switch list and the impression count.
     * 2. Sum the percentages of all creative sets for that priority.
     * 2a. If the sum is 0, nothing can be shown.
     * 3. Spread the creative sets over 100 points by weight.
     * 4. Roll, select.
     *
     * @return The selected creative set, or null if none.
     */
	private CreativeSet lotteryCreativeSet(Set<CreativeSet> availableCreativeSets) {

		if(availableCreativeSets.isEmpty()) {
			return null;
		}

		// A lone set is returned without checking its percentage for the current priority.
		if(availableCreativeSets.size() == 1) {
			for(CreativeSet cs : availableCreativeSets) {
				return cs;
			}
		}
		
        int suggestedPriority = 1;
        int index = 0;
        int prioritiesSum = 0;
        
        int length = mPrioritySwitch.length;
        // The switch counts are summed until the sum exceeds the impression total. With [100, 50]
        // and 120 impressions, the sums are 100 and then 150, giving priority 2. With 200
        // impressions no sum exceeds the total, so the priority is 3.
        if(length > 0) {
	        while(index < mPrioritySwitch.length) {
	        	prioritiesSum += mPrioritySwitch[index];
	        	if (prioritiesSum > mTotalImpressions) {
	        		break;
	        	}
	        	index++;
	        }
	        suggestedPriority = index+1;
        }

		//Calculate total percentage
		int total = 0;
		float totalFloat = 0.0f;
		for (CreativeSet cs : availableCreativeSets) {
            totalFloat += cs.getPercentage(suggestedPriority);
		}

		// If every remaining set has 0 percent for this priority, the lottery returns null and
		// startDownload gives up.
		if (totalFloat == 0.0f) {
            Log.e(TAG, "there are no creative sets for cs priority " + suggestedPriority + "will not show.");
			return null;
		}

		List<Pair< CreativeSet, Integer>> distribution = new ArrayList<Pair< CreativeSet, Integer>>();
		for (CreativeSet cs : availableCreativeSets) {
            if (cs.getPercentage(suggestedPriority) > 0) {
                // Each share is scaled to 100 and rounded half up. Three equal sets get 33 each, a
                // total of 99, and two equal sets get 50 each.
                total = (int) ((cs.getPercentage(suggestedPriority) / (totalFloat) * 100) + 0.5f);
                distribution.add(new Pair<CreativeSet, Integer>(cs, total));
            }
		}
		
		if(distribution.size() == 0){
			return null;
		}
		
		if(distribution.size() == 1){
			return distribution.get(0).first;
		}

        Random rand = new Random();
        // The score runs from 1 to 100 inclusive and is matched against cumulative shares. With
        // shares 30 and 70, a score of 30 picks the first set and 31 picks the second.
        int score =  rand.nextInt(100) + 1;
        total = 0;
        for (Pair<CreativeSet, Integer> pair : distribution) {
        	total += pair.second;
            if (total >= score) {
                return pair.first;
            }
        }

        // When the rounded shares fall short of the score, the last set with a share is taken.
        return distribution.get(distribution.size() - 1).first;
        
	}
    
    /**
     * The unit expires when either count reaches its cap, for example the 1000th impression at the
     * default.
     */
    private boolean isExpired() {
        return (mTotalClicks >= mMaxClicks || mTotalImpressions >= mMaxImpressions);
    }
    
    public boolean promotesCurrentApp() {
        return (mBundleId != null && mBundleId.equals(mAppInfo.getAppId()));
    }
    
    /**
     * The unit is hidden when it has expired, when its app is installed and showEvenIfInstalled is
     * false, or when it promotes the running app.
     */
    public boolean shouldShow() {
        return !(isExpired() || (mInstalled && !mShowEvenIfInstalled)
        		|| (mBundleId != null && mBundleId.equals(mAppInfo.getAppId())));
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }
	
	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean getSelected() {
		return mSelected;
	}

	/**
	 * Besides raising the in-memory count, each increment writes the new total to
	 * SharedPreferences right away.
	 */
	public void incrementTotalClicks() {
        logClick();
    }
	
	public void incrementTotalImpressions() {
		logImpression();
	}
	
	private void retrieveAdUnitData() {
		// The counts survive both re-parsing and app restarts, because they are read again on
		// every fromJson.
		SharedPreferences preferences = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY + mAdUnitId, Context.MODE_PRIVATE);
		if (preferences != null) {
			mTotalImpressions = preferences.getInt(AD_UNIT_DATA_IMPRESSIONS, 0);
			mTotalClicks = preferences.getInt(AD_UNIT_DATA_CLICKS, 0);
		}
	}

    private void logImpression() {
        mTotalImpressions++;
        Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged impression. Total impressions - "
                + mTotalImpressions + ", Max impressions - " + mMaxImpressions);
        logToPersistentData(AD_UNIT_DATA_IMPRESSIONS, mTotalImpressions);
    }
	
	private void logClick() {
        mTotalClicks++;
        Log.v(TAG, "AdUnitId - " + mAdUnitId + " -- Logged click. Total clicks - "
                + mTotalClicks + ", Max clicks - " + mMaxClicks);
        logToPersistentData(AD_UNIT_DATA_CLICKS, mTotalClicks);
	}

    private void logToPersistentData(String key, int value) {
        //Log in persistent app data
        SharedPreferences.Editor edit = mAppInfo.getActivity().getSharedPreferences(AD_UNIT_DATA_KEY + mAdUnitId, Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        // apply() writes asynchronously, while the in-memory counter already holds the new value.
        edit.apply();
    }

    /**
     * Only the first set found on disk, in HashSet iteration order, is verified. Returns false
     * when no set exists on disk.
     */
    public boolean verifyOnDisk() {
        //The assumption here is that if one CS exists, all of them exist.
        for (CreativeSet set : mCreativeSets) {
            if(set.existsOnDisk()) {
                return set.verifyOnDisk(mAdUnitId);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return mAdUnitId + ", selected - " + mSelected + ", type - " + mType;
    }

    /**
     * Creates a new creative set for this ad unit.
     *
     * @return creative set
     */
    private CreativeSet createCreativeSet() {
        return new CreativeSet(mAppInfo, mServiceMap);
    }

    /**
     * Returns false until startDownload has selected a set, because only selected sets count.
     */
    public Boolean isVideo() {
        for(CreativeSet set : mCreativeSets) {
            if (set.getSelected() && set.isVideo()) {
                return true;
            }
        }
        return false;
    }
}
