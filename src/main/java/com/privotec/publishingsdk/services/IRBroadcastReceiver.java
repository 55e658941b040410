/*
 * Handles the install referrer broadcast, acting only when this exact receiver class in the app's
 * own package is registered for that action. It splits the "referrer" extra into key=value pairs.
 * It keeps af_sub1 as a raw string and af_sub2 as a URL-decoded JSON object. The result is written
 * as JSON to ir.json under a ttpsdk folder in the external cache directory. When neither value
 * could be recorded, placeholder "NA" values are written instead, so every handled broadcast
 * produces a file.
 */
package com.privotec.publishingsdk.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IRBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = IRBroadcastReceiver.class.getSimpleName();

    public IRBroadcastReceiver(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Intent installRefIntent = new Intent("com.android.vending.INSTALL_REFERRER");

        // Lists the receivers on the device that answer the install referrer action; the loop
        // picks the entry from this app's package.
        List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(installRefIntent, 0);
        for(ResolveInfo resolveInfo : list){
            String pname = resolveInfo.activityInfo.packageName;
            if(pname.equals(context.getPackageName()))
            {
                // Both checks must pass: the incoming action must be the referrer action, and the
                // registered class name must equal this object's runtime class name.
                if("com.android.vending.INSTALL_REFERRER".equals(action) && this.getClass().getName().equals(resolveInfo.activityInfo.name))
                {
                    JSONObject ir_dataJSON = new JSONObject();

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Log.e(TAG, "Extras:");
                        for (String key : extras.keySet())
                        {
                            Log.e(TAG, key + " -> " +  extras.get(key));
                        }

                        String referrerStr = extras.getString("referrer");
                        if (referrerStr != null && !referrerStr.isEmpty())
                        {
                            // Example: "af_sub1=abc&af_sub2=%7B%22k%22%3A1%7D&x" gives af_sub1
                            // "abc" and af_sub2 "%7B%22k%22%3A1%7D", while "x" is skipped for
                            // lacking "=".
                            String[] dataParts = referrerStr.split("&");

                            // now dataParts should contain the rest of the stuff
                            HashMap<String, String> referrerMap = new HashMap<String, String>();
                            for (String kvp: dataParts) {
                                if (kvp.contains("="))
                                {
                                    // A pair splits into exactly two parts only when it has one
                                    // "=" and a non-empty value, so "a=" and "a=b=c" are dropped.
                                    // A later duplicate key overwrites an earlier one.
                                    String[] keyval = kvp.split("=");
                                    if (keyval.length == 2)
                                    {
                                        referrerMap.put(keyval[0], keyval[1]);
                                    }
                                }
                            }

                            if (referrerMap.containsKey("af_sub1")) {
                                try {
                                    // The value is stored as received, without URL decoding.
                                    ir_dataJSON.put("af_sub1", referrerMap.get("af_sub1"));
                                } catch (JSONException e) {
                                    Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it. exception - " + e.getMessage());
                                }
                            } else {
                                Log.w(TAG, "referrer did not contain 'af_sub1'. will not add it.");
                            }


                            if (referrerMap.containsKey("af_sub2"))
                            {
                                String referrerJsonData = referrerMap.get("af_sub2");

                                if (!referrerJsonData.isEmpty()){
                                    try {
                                        // af_sub2 holds URL encoded JSON data
                                        String decoded = URLDecoder.decode(referrerJsonData, "UTF-8");
                                        JSONObject appFlysData = new JSONObject(decoded);
                                        ir_dataJSON.put("af_sub2", appFlysData);
                                    } catch (JSONException e) {
                                        Log.e(TAG, "failed to parse appsFlyer data - " + referrerJsonData + ". exception - " + e.getMessage());
                                    } catch (UnsupportedEncodingException uee){
                                        Log.e(TAG, "failed to parse appsFlyer data - " + referrerJsonData + ". exception - " + uee.getMessage());
                                    }
                                } else {
                                    Log.w(TAG, "referrer did not contain 'af_sub2'. will not add it.");
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "Extras are null");
                    }


                    // Reached with an empty object when the extras or the referrer are missing, or
                    // when neither key survived parsing.
                    if (ir_dataJSON.length() == 0)
                    {
                        // set some default values - indicate that the data was missing somehow...
                        try {
                            ir_dataJSON.put("af_sub1", "NA");
                            ir_dataJSON.put("af_sub2", "NA");

                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (ir_dataJSON.length() > 0) {
                        // make sure the dir exists
                        TTPFileUtils fileUtils = new TTPFileUtils();
                        // The directory is made before saving so the file has a parent, and each
                        // handled broadcast writes to this same path.
                        String irDirPath = context.getExternalCacheDir() + "/ttpsdk";

                        String irFilePath = irDirPath + "/ir" + ".json";

                        fileUtils.makeDir(irDirPath);

                        // save data
                        fileUtils.saveStringToFile(irFilePath, ir_dataJSON.toString());
                    }
                    else
                    {
                        Log.v(TAG, "intent received, but no data was recorded, will not send event.");
                    }
                }
            }
        }


    }
}
