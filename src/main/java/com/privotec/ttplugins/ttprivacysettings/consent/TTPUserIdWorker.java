/*
 * WorkManager job that POSTs the JSON parameters from its input data to the given URL and stores
 * the returned userId in the app's private SharedPreferences, named after the package. doWork
 * makes one request. A 200 response with a parseable JSON body ends the job as success. Any other
 * outcome asks WorkManager to retry later.
 */
package com.privotec.ttplugins.ttprivacysettings.consent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class TTPUserIdWorker extends Worker {
    private static final String TAG = TTPUserIdWorker.class.getSimpleName();
    public static final String URL_PARAMS_KEY = "urlParamsKey";
    public static final String JSON_PARAMS_KEY = "jsonParamsKey";
    public static final String TIMEOUT_PARAMS_KEY = "timeoutParamsKey";

    private final String mServerUrl;
    private final String mServerParams;
    private final int mServerTimeout;
    private final HttpConnector mHttpConnector;
    private final SharedPreferences mPreferences;

    public TTPUserIdWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Data inputData = workerParams.getInputData();
        mServerUrl = inputData.getString(URL_PARAMS_KEY);
        mServerParams = inputData.getString(JSON_PARAMS_KEY);
        // Falls back to 4000 when the input data has no timeout entry.
        mServerTimeout = inputData.getInt(TIMEOUT_PARAMS_KEY, 4000);
        mHttpConnector = new HttpConnector(true);
        // The cast throws ClassCastException unless the context passed in is the Application
        // instance.
        Application app = (Application) context;
        mPreferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        Log.d(TAG, "created user id worker. URL: " + mServerUrl + ", params: " + mServerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "doWork::");
        Pair<Integer, String> response = mHttpConnector.postData(mServerUrl, mServerParams, mServerTimeout, true);
        if (processAnswerFromServer(response)) {
            return Result.success();
        }
        // Failed requests, non-200 codes, a null body and unparseable JSON all end up here.
        return Result.retry();
    }

    private boolean processAnswerFromServer(Pair<Integer, String> responsePair) {
        Log.d(TAG, "processAnswerFromServer::responsePair=" + responsePair);

        if (responsePair != null && responsePair.first == HttpURLConnection.HTTP_OK && responsePair.second != null) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responsePair.second);
            } catch (JSONException e) {
                Log.d(TAG, "processAnswerFromServer::failed to parse response pair=" + e.getMessage());
                return false;
            }
            // optString returns an empty string when the field is absent, so a 200 reply without
            // userId still stores "" and counts as success.
            String serverUserId = jsonObject.optString("userId");
            Log.d(TAG, "processAnswerFromServer::serverUserId=" + serverUserId);
            // apply() writes to disk asynchronously, so success is reported before the value is
            // persisted.
            mPreferences.edit().putString("userId", serverUserId).apply();
            return true;
        } else {
            Log.d(TAG, "processAnswerFromServer::getUserIdFromServer:failed request");
        }

        return false;
    }
}
