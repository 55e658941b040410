/*
 * Static helpers for a plugin core: network checks, structural JSON diffing and merging, hashing,
 * timestamp and number formatting, version-string splitting, mapping mediation adapter names to
 * short labels, client-id storage, and batching ad-load latency reports to an analytics sink. The
 * JSON diff methods recurse into one another: getJsonsKeysChanged and compareJsonArrays call
 * compareJsons on nested objects, and compareJsons is defined as getJsonsKeysChanged returning no
 * keys. Shared static state is limited to a PackageManager cached under a lock and an advertising
 * id that initAdvertisingId writes and getAdvertisingId reads. getAdvertisingId returns null until
 * initAdvertisingId (or its delegate) has stored an id.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TTPUtils {
    private static final String TAG = TTPUtils.class.getSimpleName();
    /**
     * Joda pattern used by timeStampToSeconds when the caller passes a null pattern; it expects
     * millisecond precision and a numeric zone offset.
     */
    public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Maximum adapter entries per adLoadedResponseInfo event; longer lists are split into several
     * events that share a ttpTag.
     */
    private static final int TOTAL_ADAPTERS_PER_EVENT = 15;
    /**
     * Lazily cached from the first Context passed to isPackageInstalled and reused afterwards;
     * read and written only while holding mLock.
     */
    private static PackageManager mPackageManager;
    private static final Object mLock = new Object();
    /**
     * Written by initAdvertisingId and its update delegate, read by getAdvertisingId; null until
     * one of them has run with a non-null AdInfo.
     */
    private static String mAdvertisingId;

    public enum BannerSize {
        BannerSizeSmall,
        BannerSizeMedium,
        BannerSizeLarge,
    }

    private TTPUtils(){
        // prevent instantiation
    }

    /**
     * Returns null when the device has no active network, so every caller checks for null before
     * reading connection state.
     */
    private static NetworkInfo getActiveNetworkInfo(Activity activity)
    {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Activity activity)
    {
        NetworkInfo ni = getActiveNetworkInfo(activity);
        return (ni != null && ni.isConnected());
    }

    public static boolean isConnectedWifi(Activity activity)
    {
        NetworkInfo ni = getActiveNetworkInfo(activity);
        // Requires both a live connection and a Wi-Fi transport type; a connected mobile network
        // returns false here.
        return (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Activity activity)
    {
        NetworkInfo ni = getActiveNetworkInfo(activity);
        return (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * True on API 21 and above; it also prints a line to standard output each time it returns
     * true.
     */
    public static boolean isAndroidL() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            System.out.println("Running on Android L");
            return true;
        }

        return false;
    }

    /**
     * Returns keys present in both objects whose values differ; keys found in only one object are
     * ignored, unlike getJsonsKeysChanged. Values whose classes differ count as changed even when
     * numerically equal, so Integer 1 against Long 1 is reported.
     */
    public static String[] getJsonsConflictKeysChanged(JSONObject src, JSONObject dst)
    {
        List<String> changesNames = new ArrayList<String>();
        Iterator<String> it = src.keys();

        //for each field of jsonObj
        while (it.hasNext())
        {
            String key = it.next();
            //if related field exists in dst
            if(dst.opt(key) != null) {
                //compare new and old class types
                Object srcObj = src.opt(key);
                Object dstObj = dst.opt(key);
                if (!srcObj.getClass().equals(dstObj.getClass())) {
                    changesNames.add(key);
                } //compare objects
                else if (srcObj instanceof JSONObject || srcObj instanceof JSONArray) {
                    if (srcObj instanceof JSONObject) {
                        if (!TTPUtils.compareJsons((JSONObject) srcObj, (JSONObject) dstObj)) {
                            changesNames.add(key);
                        }
                    } else {
                        if (!TTPUtils.compareJsonArrays((JSONArray) srcObj, (JSONArray) dstObj)) {
                            changesNames.add(key);
                        }
                    }
                }
                //if regular value, compare values
                else if (!srcObj.equals(dstObj)) {
                    changesNames.add(key);
                }
            }
        }
        return changesNames.toArray(new String[changesNames.size()]);
    }

    /*
     * returns keys that exist in only one of src and dst
     */
    public static String[] getJsonsMutuallyExclusiveKeys(JSONObject src, JSONObject dst) {
        // Keys from src that dst lacks come first, followed by keys from dst that src lacks; a key
        // in both never appears. Example: src {a,b}, dst {b,c} yields [a, c].
        List<String> changesNames = new ArrayList<String>();

        Iterator<String> it = src.keys();
        //for each src key check if dst has the same key
        while (it.hasNext()) {
            String key = it.next();
            if (!dst.has(key)) {
                changesNames.add(key);
            }
        }
        //for each dst key check if src has the same key
        it = dst.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!src.has(key)) {
                changesNames.add(key);
            }
        }
        return changesNames.toArray(new String[changesNames.size()]);
    }

    /**
     * Union of conflicts and exclusive keys: a src key is reported if missing from dst, of a
     * different class, or unequal (recursively for nested JSON), then each dst key missing from
     * src is appended. compareJsons treats an empty result as equality.
     */
    public static String[] getJsonsKeysChanged(JSONObject src, JSONObject dst)
    {
        List<String> changesNames = new ArrayList<String>();
        Iterator<String> it = src.keys();

        //for each field of jsonObj
        while (it.hasNext())
        {
            String key = it.next();
            //if related field is missing in dst
            if(dst.opt(key)==null)
            {
                changesNames.add(key);
            }
            else
            {
                //compare new and old class types
                Object srcObj = src.opt(key);
                Object dstObj = dst.opt(key);
                if(!srcObj.getClass().equals(dstObj.getClass()))
                {
                    changesNames.add(key);
                }
                //compare objects
                else if( srcObj instanceof JSONObject || srcObj instanceof JSONArray ){
                    if(srcObj instanceof JSONObject) {
                        if (!TTPUtils.compareJsons((JSONObject) srcObj, (JSONObject) dstObj)) {
                            changesNames.add(key);
                        }
                    }
                    else
                    {
                        if(!TTPUtils.compareJsonArrays((JSONArray) srcObj, (JSONArray) dstObj)) {
                            changesNames.add(key);
                        }
                    }
                }
                //if regular value, compare values
                else if (!srcObj.equals(dstObj))
                {
                    changesNames.add(key);
                }
            }
        }

        // A second pass is needed because the first loop walks only src keys and cannot see keys
        // that exist only in dst.
        it = dst.keys();
        //for each dst key check if src has the same key
        while (it.hasNext()) {
            String key = it.next();
            if (!src.has(key)) {
                changesNames.add(key);
            }
        }

        return changesNames.toArray(new String[changesNames.size()]);
    }

    /**
     * Concatenates both arrays' elements as strings, json1's first, preserving order and
     * duplicates; either argument may be null, and when both are null an empty array is returned.
     */
    public static String[] mergeJSONArrayToStringArray(JSONArray json1,JSONArray json2)
    {
        if( json1==null && json2==null ){
            return new String[0];
        }
        List<String> mergeList = new ArrayList<String>();

        if( json1!=null )
        {
            for (int i = 0; i < json1.length(); i++) {
                String str = json1.optString(i);
                if (str != null) {
                    mergeList.add(str);
                }
            }
        }

        if( json2!=null )
        {
            for (int i = 0; i < json2.length(); i++) {
                String str = json2.optString(i);
                if (str != null) {
                    mergeList.add(str);
                }
            }
        }

        return mergeList.toArray(new String[mergeList.size()]);
    }

    /**
     * Builds a new object holding the union of keys; preferFirst chooses whose value wins on a
     * shared key. Example: json1 {a:1,b:2}, json2 {b:3,c:4} with preferFirst false gives
     * {a:1,b:3,c:4}. If one input is null the other is returned itself, not a copy; if both are
     * null, null is returned.
     */
    public static JSONObject mergeJsons(JSONObject json1,JSONObject json2, boolean preferFirst)
    {
        if( json1==null || json2 == null )
        {
            return (json1==null) ? json2 : json1;
        }
        JSONObject mergeJson = new JSONObject();

        try {
            Iterator<String> it;

            it = json1.keys();
            while (it.hasNext())
            {
                String key = it.next();
                // Shared keys are resolved entirely in this first loop, so the second loop adds
                // only keys unique to json2.
                if(json2.has(key))
                {
                    // conflict
                    if (preferFirst) {
                        mergeJson.putOpt(key, json1.opt(key));
                    }
                    else {
                        mergeJson.putOpt(key, json2.opt(key));
                    }
                }
                else {
                    mergeJson.putOpt(key, json1.opt(key));
                }
            }

            it = json2.keys();
            while (it.hasNext())
            {
                String key = it.next();
                if(!json1.has(key))
                {
                    mergeJson.putOpt(key, json2.opt(key));
                }
            }

        } catch (JSONException e) {
            // Any JSON failure discards the partial merge and returns null instead of an
            // incomplete object.
            e.printStackTrace();
            return null;
        }

        return mergeJson;
    }

    public static boolean compareJsons(JSONObject src, JSONObject dst)
    {
        // Equality is defined as no key added, removed, retyped or changed at any depth; it
        // recurses through getJsonsKeysChanged.
        return getJsonsKeysChanged(src, dst).length == 0;
    }

    /**
     * Order-sensitive comparison: a null argument, even when both are null, or a length mismatch
     * returns false, then elements are compared pairwise by class and value, recursing into nested
     * objects and arrays. [1,2] against [2,1] is unequal.
     */
    public static boolean compareJsonArrays(JSONArray src, JSONArray dst)
    {
        if(src == null || dst == null)
            return  false;
        if( src.length() != dst.length() )
            return false;
        for(int i=0 ; i<src.length() ; i++) {

            Object srcObj = src.opt(i);
            Object dstObj = dst.opt(i);

            if (!srcObj.getClass().equals(dstObj.getClass())) {
                return false;
            }

            if (srcObj instanceof JSONObject || srcObj instanceof JSONArray) {

                if (srcObj instanceof JSONObject) {
                    if (!TTPUtils.compareJsons((JSONObject) srcObj, (JSONObject) dstObj)) {
                        return false;
                    }

                } else {
                    if (!TTPUtils.compareJsonArrays((JSONArray) srcObj, (JSONArray) dstObj)) {
                        return false;
                    }
                }
            }
            //if regular value, compare values
            else if (!srcObj.equals(dstObj))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Elements that getString cannot return are logged and skipped, so the result can be shorter
     * than the input array.
     */
    public static List<String> jsonArrayToStringList(JSONArray jsonArray) {
        List<String> stringArray = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                stringArray.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stringArray;
    }

    public static long now() {
        DateTime dt = new DateTime();
        // Integer division truncates to whole epoch seconds; 1999 ms past a second boundary still
        // yields that second.
        return dt.getMillis()/1000;
    }

    public static long nowInMillis() {
        DateTime dt = new DateTime();
        return dt.getMillis();
    }

        /**
         * Answers whether the package manager can resolve the given package name. The lookup runs
         * under mLock, which also guards the one-time caching of the PackageManager.
         */
        public static boolean isPackageInstalled(String packagename, Context context) {

            synchronized( mLock ) {
                if ( null == mPackageManager ) {
                    mPackageManager = context.getPackageManager();
                }
                try {
                    // Only the thrown exception matters; NameNotFoundException, or any other
                    // exception, is reported as not installed.
                    mPackageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                    Log.d(TAG, "TTPUtils::isPackageInstalled: " + packagename + " is Installed");
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG, "TTPUtils::isPackageInstalled: " + packagename + " is not Installed");
                    return false;
                }catch (Exception e) {
                    Log.d(TAG, "TTPUtils::isPackageInstalled: " + packagename + " is not Installed");
                    return false;
                }
            }
        }

    /**
     * Requests advertising info with a delegate that overwrites mAdvertisingId whenever it is
     * invoked, and also stores the id from the directly returned AdInfo when that is non-null.
     * Exceptions from the request are printed and leave the current id unchanged.
     */
    public static void initAdvertisingId(final Context context) {

        TTPAdvertisingIdClient.AdInfo adInfo = null;
        try {
            adInfo = TTPAdvertisingIdClient.getAdvertisingIdInfo(context, new TTPAdvertisingIdClient.AdvertisingIdUpdateDelegate(){
                @Override
                public void updateAdvertisingId(TTPAdvertisingIdClient.AdInfo adInfo) {
                    mAdvertisingId = adInfo.getId();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        if( null != adInfo ) {
            updateAdvertisingID(adInfo);
        }
    }

    private static void updateAdvertisingID(TTPAdvertisingIdClient.AdInfo adInfo) {
        mAdvertisingId = adInfo.getId();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters; returns an empty string if MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters, or null if any exception
     * occurs.
     */
    public static String SHA256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(text.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair;
                // byte 0x0A gives 0x10A, text 10a, kept as 0a.
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAdvertisingId() {
        return mAdvertisingId;
    }

    public static boolean isKindle()
    {
        // Exact, case-sensitive comparison against the manufacturer string reported by the
        // platform.
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Parses timeStr with the given Joda pattern (DEFAULT_TIMESTAMP_FORMAT when null) in the US
     * locale and returns epoch seconds, truncating milliseconds. Joda's parse throws on text that
     * does not match the pattern; nothing here catches it.
     */
    public static long timeStampToSeconds(String timeStr, String pattern){

        String formatPattern = pattern;
        if( pattern == null ) {
            formatPattern = DEFAULT_TIMESTAMP_FORMAT;
        }

        DateTime dateTime = DateTime.parse(timeStr, DateTimeFormat.forPattern(formatPattern).withLocale(Locale.US));
        return  dateTime.getMillis()/1000;
    }

    /**
     * Returns the first category not smaller than value, or the last category with a plus sign
     * appended when value exceeds them all. Categories are scanned in array order, so they are
     * expected ascending, and the array must be non-empty because the first element is read up
     * front. Example with {1, 5, 10}: value 3 gives 5, value 12 gives 10+.
     */
    public static String roundTo(int value, int[] categories){

        boolean isPlus = true;
        int roundValue = categories[0];

        for( int category :categories){

            roundValue = category;
            if( value <= category ){
                isPlus = false;
                break;
            }
        }

        return String.valueOf(roundValue) + ((isPlus)?"+":"");
    }

    /**
     * Copies each top-level key and its raw value into a HashMap, so key order is not kept; nested
     * objects stay JSON objects, and a failing get propagates as JSONException.
     */
    public static Map<String, Object >	jsonKeyValueToMap(JSONObject object)	throws JSONException {

        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = object.keys();

        while( it.hasNext() ) {

            String key = it.next();
            map.put(key, object.get(key));
        }

        return map;
    }

    public static boolean fileExistsInAssets(String fileName, AssetManager manager){

        boolean exists = false;

        // try-with-resources closes the stream at once; only successful opening matters, and a
        // missing asset surfaces as IOException, logged as a warning, leaving false.
        try (InputStream io = manager.open(fileName)) {
            if( null != io ) {
                exists = true;
            }
        } catch (IOException e) {
            Log.w(TAG,"fileExistsInAssets:: " + fileName + " could not open. Exception - " + e.getMessage());
        }

        return exists;
    }

    /**
     * Versions text is split on its first semicolon, the service part being what follows it.
     * Example: a;b gives b, and a;b;c gives b;c. Text without a semicolon is returned whole, and
     * null yields undefined.
     */
    public static String parseServiceVersion(String versions){

        if( versions != null ){
            if( versions.contains(";") ){
                return versions.substring(versions.indexOf(";") + ";".length());
            } else {
                return versions;
            }
        }
        return "undefined";
    }

    /**
     * Returns the text before the first semicolon. Unlike parseServiceVersion, text without a
     * semicolon yields undefined, so a;b gives a but a gives undefined.
     */
    public static String  parseTTPluginsVersion(String versions){

        if( versions != null && versions.contains(";") ){
            return versions.substring(0, versions.indexOf(";"));
        }
        return "undefined";
    }

    /**
     * Applies the single-argument mapping, then renames a plain admob result when the ad source
     * name is exactly Mediated house ads; any more specific label is left unchanged.
     */
    public static String convertAdMobMedName(String medName, String adSourceName){
        Log.d(TAG, "convertAdMobMedName received " + medName + " adSourceName=" + adSourceName);
        String res = convertAdMobMedName(medName);
        //AdMob mediated house ads get their own name
        if( res != null && res.equals("admob") && adSourceName != null && adSourceName.equals("Mediated house ads")){
            res = "mediated house ads";
        }
        return res;
    }

    /**
     * Maps a mediation adapter string to a fixed label by substring tests in a fixed order, and
     * the first match wins. The two house adapter names are matched case-sensitively, the rest on
     * a lowercased copy, and the generic admob test runs last, so a name containing both vungle
     * and admob maps to admob-vungle. Unmatched names are returned unchanged; null returns null.
     */
    public static String convertAdMobMedName(String medName){
        if( medName == null )
        {
            Log.d(TAG, "convertAdMobMedName got null name.");
            return null;
        }

        Log.d(TAG, "convertAdMobMedName received " + medName + " string from admob mediation.");
        if( medName.contains("TTPHouseInterstitialAdmobAdapter") || medName.contains("TTPHouseRVAdmobAdapter") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-localcrosspromo");
            return "admob-localcrosspromo";
        }
        if( medName.toLowerCase().contains("applovin") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-applovin");
            return "admob-applovin";
        }
        if( medName.toLowerCase().contains("mopub") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-mopub");
            return "admob-mopub";
        }
        if( medName.toLowerCase().contains("adcolony") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-adcolony");
            return "admob-adcolony";
        }
        if( medName.toLowerCase().contains("vungle") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-vungle");
            return "admob-vungle";
        }
        // A broad substring: any name containing unity, in any case, maps to admob-unityads.
        if( medName.toLowerCase().contains("unity") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-unityads");
            return "admob-unityads";
        }
        if( medName.toLowerCase().contains("facebook") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-facebook");
            return "admob-facebook";
        }
        if( medName.toLowerCase().contains("inmobi") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-inmobi");
            return "admob-inmobi";
        }
        if( medName.toLowerCase().contains("ironsource") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-ironsource");
            return "admob-ironsource";
        }
        if( medName.toLowerCase().contains("chartboost") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-chartboost");
            return "admob-chartboost";
        }
        if( medName.toLowerCase().contains("tiktok") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-tiktok");
            return "admob-tiktok";
        }
        // Any one of three substrings maps to the same mintegral label.
        if( medName.toLowerCase().contains("mtgtoadmob") || medName.toLowerCase().contains("mintegral") || medName.toLowerCase().contains("mbrg.adapter.custom") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-mintegral");
            return "admob-mintegral";
        }
        if( medName.toLowerCase().contains("ogury") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-ogury");
            return "admob-ogury";
        }
        if( medName.toLowerCase().contains("fyber") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob-fyber");
            return "admob-fyber";
        }
        if( medName.toLowerCase().contains("admob") )
        {
            Log.d(TAG, "convertAdMobMedName returned: admob");
            return "admob";
        }
        Log.d(TAG, "convertAdMobMedName returned: " + medName);
        return medName;
    }

    /**
     * Same first-match scheme as convertAdMobMedName, but admob or google is tested first, so a
     * name containing both google and facebook maps to mopub-admob, and the generic mopub test
     * comes last. Unmatched names are returned unchanged; null returns null.
     */
    public static String convertMoPubMedName(String medName){

        if( medName == null ) {
            Log.d(TAG,"convertMoPubMedName got null name.");
            return null;
        }

        Log.d(TAG,"convertMoPubMedName received " + medName + " string from Mopub mediation.");

        if( medName.toLowerCase().contains("admob") || medName.toLowerCase().contains("google") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-admob");
            return "mopub-admob";
        }
        if( medName.toLowerCase().contains("applovin") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-applovin");
            return "mopub-applovin";
        }
        if( medName.toLowerCase().contains("adcolony") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-adcolony");
            return "mopub-adcolony";
        }
        if( medName.toLowerCase().contains("vungle") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-vungle");
            return "mopub-vungle";
        }
        if( medName.toLowerCase().contains("unity") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-unityads");
            return "mopub-unityads";
        }
        if( medName.toLowerCase().contains("ironsource") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-ironsource");
            return "mopub-ironsource";
        }
        if( medName.toLowerCase().contains("facebook") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-facebook");
            return "mopub-facebook";
        }
        if( medName.toLowerCase().contains("mintegral") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-mintegral");
            return "mopub-mintegral";
        }
        if( medName.toLowerCase().contains("chartboost") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-chartboost");
            return "mopub-chartboost";
        }
        // Either tiktok or pangle in the name produces the same tiktok label.
        if( medName.toLowerCase().contains("tiktok") || medName.toLowerCase().contains("pangle"))
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-tiktok");
            return "mopub-tiktok";
        }
        if( medName.toLowerCase().contains("inmobi") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub-inmobi");
            return "mopub-inmobi";
        }
        if( medName.toLowerCase().contains("mopub") )
        {
            Log.d(TAG,"convertMoPubMedName returned: mopub");
            return "mopub";
        }
        Log.d(TAG,"convertMoPubMedName returned: " + medName);
        return  medName;
    }

    /**
     * The stored analytics client id takes precedence over the plain client id. When neither is
     * stored, a random UUID is generated and saved as ttClientId only, so later calls return that
     * same value.
     */
    public static String getTTClientId(TTPLocalStorage storage){
        String id = storage.getString("ttClientId");
        String analyticsId = storage.getString("ttAnalyticsClientId");
        if ( null != analyticsId ) {
            id = analyticsId;
        } else if ( null == id ) {
            id = UUID.randomUUID().toString();
            storage.setString("ttClientId", id);
        }
        return id;
    }

    /**
     * Writes two independent random UUIDs; afterwards getTTClientId returns the new analytics id,
     * since that key now takes precedence.
     */
    public static void replaceClientId(TTPLocalStorage storage){
        storage.setString("ttClientId", UUID.randomUUID().toString());
        storage.setString("ttAnalyticsClientId", UUID.randomUUID().toString());
    }

    /**
     * Accepts an optional leading minus followed by at least one ASCII digit; null, empty, a lone
     * minus, a leading plus, spaces and decimals are rejected. Magnitude is not checked, so a
     * string beyond the int or long range still passes.
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        int length = str.length();
        if (length == 0) {
            return false;
        }
        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < length; i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    public static String convertDoubleToString (double value){
        // Pattern 0 with English symbols gives no grouping, a dot as decimal separator and no
        // exponent; at most ten fraction digits are kept and trailing zeros are dropped. Example:
        // 1.5E7 prints 15000000 and 2.50 prints 2.5.
        DecimalFormat numberFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        numberFormat.setMaximumFractionDigits(10);
        return numberFormat.format(value);
    }

    /**
     * Builds an impression-level revenue object from impression data: the id key becomes
     * ilrd_impression_id, the listed keys are dropped, and each other key is copied with an ilrd_
     * prefix, so revenue becomes ilrd_revenue. Returns null if any JSON operation fails.
     */
    public static JSONObject createIlrdDictionaryFromMopubImpressionData(JSONObject jsonObject){

        List<String> ilrdExcludeParameters = Arrays.asList("adgroup_type","adunit_format","app_version","country","adgroup_name","adunit_name","currency");

        try {
            JSONObject result = new JSONObject();
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("id")) {
                    result.put("ilrd_impression_id", jsonObject.get(key));
                } else if (!ilrdExcludeParameters.contains(key)){
                    result.put("ilrd_" + key, jsonObject.get(key));
                }
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps codes 1, 2 and 3 to their labels; any other value, including 0 or a negative, returns
     * UNKNOWN.
     */
    public static String convertPrecisionType(int precisionType) {
        if (precisionType == 1) {
            return "ESTIMATED";
        } else if (precisionType == 2) {
            return "PUBLISHER_PROVIDED";
        } else if (precisionType == 3) {
            return "PRECISE";
        } else {
            return "UNKNOWN";
        }
    }

    public static float getNormalizedRevenueValueFromMicros(long value) {
        // Divides micros by one million as a float, then applies the cap. Example: 250000 gives
        // 0.25, while 2000000 gives 2.0, capped to 0.5.
        return getNormalizedRevenueValue(value / 1000000f);
    }

    /**
     * Caps revenue at 0.5; smaller values, including negatives, pass through unchanged.
     */
    public static float getNormalizedRevenueValue(float value){
        if (value > 0.5f) {
            value = 0.5f;
        }
        return value;
    }

    /**
     * The shared ttpTag is added only when the total response count exceeds the per-event limit,
     * so events split from one report can be linked; a report that fits in a single event carries
     * no tag.
     */
    private static JSONObject createJsonObjectForAdLoadedInfo(final String adType, final int pairSize, final String id) {
        JSONObject result = new JSONObject();
        try {
            result.put("adType", adType);
            if (pairSize > TOTAL_ADAPTERS_PER_EVENT) {
                result.put("ttpTag", id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends each adapter's latency as adapterName_index entries, split into events of at most
     * TOTAL_ADAPTERS_PER_EVENT. A null analytics object sends nothing; an empty list sends the
     * empty-waterfall event instead. adResponses must be non-null, since its size is read before
     * any other check.
     */
    public static void sendAdLoadedInfo(final String adType, List<Pair<String, Long>> adResponses, Analytics analytics) {
        if (null == analytics) {
            Log.v(TAG, "sendAdLoadedInfo:: analytics null");
            return;
        }
        int numOfAdapterResponses = adResponses.size();
        Log.d(TAG, "sendAdLoadedInfo::adType=" + adType + " numOfAdapterResponses=" + numOfAdapterResponses);
        if (0 == numOfAdapterResponses) {
            sendEmptyAdLoadedInfo(adType, analytics);
            return;
        }
        try {
            // One id per call, so every batch from this report shares the same ttpTag.
            String id = java.util.UUID.randomUUID().toString();
            JSONObject result = createJsonObjectForAdLoadedInfo(adType, numOfAdapterResponses, id);

            int i = 0;
            for (Pair<String, Long> adResponse : adResponses) {
                String adapterName = adResponse.first;
                // Package-qualified names are reduced to the simple class name: a.b.Foo becomes
                // Foo. A name whose only dot is at index 0 is kept as is.
                if (adapterName.contains(".")) {
                    int nameSpaceDivIndex = adapterName.lastIndexOf(".");
                    if (nameSpaceDivIndex > 0) {
                        adapterName = adapterName.substring(nameSpaceDivIndex + 1);
                    }
                }
                Log.v(TAG, "sendAdLoadedInfo:: adapter name: " + adapterName + ", adapter latency: " + adResponse.second);
                // The index keeps counting across batches, so keys stay unique within the report;
                // the 17th response becomes Name_16 in the second event.
                result.put(adapterName + "_" + i, adResponse.second);

                i++;
                // After every 15th entry the batch is sent and a fresh object started. Example: 32
                // responses send entries 0 to 14, 15 to 29, then 30 and 31 after the loop, three
                // events in all.
                if (( (i % TOTAL_ADAPTERS_PER_EVENT) == 0)) {
                    analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adLoadedResponseInfo", result, false);
                    result = createJsonObjectForAdLoadedInfo(adType, numOfAdapterResponses, id);
                }
            }
            //send the last data (if exists)
            if (0 != i % TOTAL_ADAPTERS_PER_EVENT) {
                // With a count that is an exact multiple of 15, the last batch was already sent
                // inside the loop; this check prevents sending an event that holds only adType and
                // the tag.
                analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adLoadedResponseInfo", result, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an empty waterfall using the same event name as sendAdLoadedInfo, marked by a
     * ttpError field in place of adapter entries.
     */
    public static void sendEmptyAdLoadedInfo(final String adType, Analytics analytics){
        Log.d(TAG, "sendEmptyAdLoadedInfo::adType=" + adType);
        if (null == analytics) {
            Log.v(TAG, "sendEmptyAdLoadedInfo:: analytics null");
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("adType", adType);
            result.put("ttpError", "waterfall was empty");
            analytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adLoadedResponseInfo", result, false);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

}
