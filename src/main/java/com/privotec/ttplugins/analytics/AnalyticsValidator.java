package com.privotec.ttplugins.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates event's parameters
 */
public class AnalyticsValidator {
    /**
     * logging tag
     */
    public static final String TAG = AnalyticsValidator.class.getSimpleName();

    /**
     * Maximum allowed params
     */
    private final int MAX_PARAMS = 10;
    /**
     * Maximum allowed characters in strings
     */
    private final int MAX_STRING_LENGTH = 256;
    /**
     * Regex of the characters allowed in keys and values
     */
    private final String VALID_CHARACTERS = "^[a-zA-Z0-9-+_\\.,: -]+$";

    /**
     * Constructor
     */
    public AnalyticsValidator() {

    }

    /**
     * goes on each element in the given params map and validates it
     *
     * @param params map of params
     */
    public void validateParams(Map<String, String> params) {
        // Validation only writes warnings to the log. Nothing is removed or rejected, the map is
        // not changed, and a null map or null value is ignored.
        if (params != null) {
            //validation of params
            if (MAX_PARAMS < params.size()) {
                Log.w(TAG, "number of parameters " + params.size() + " exceeds the maximum allowed " + MAX_PARAMS);
            }

            //goes on params keys & values and validates length
            for (String key : params.keySet()) {
                //key
                if (key.length() > MAX_STRING_LENGTH) {
                    Log.w(TAG, "At least one parameter's key length " + key.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                    // The break ends the length check at the first overlong key or value, so at
                    // most one length warning is logged per call.
                    break;
                }
                //value
                String value = params.get(key);
                if (value != null && value.length() > MAX_STRING_LENGTH) {
                    Log.w(TAG, "At least one parameter's value length " + value.length() + " exceeds the maximum allowed " + MAX_STRING_LENGTH);
                    break;
                }
            }

            //goes on params keys & values and validates characters correctness
            for (String param : params.keySet()) {
                // The character check runs on every key and value, separately from the length
                // loop. The pattern allows letters, digits, '+', '_', '.', ',', ':', '-' and
                // space. An empty string fails because '+' requires at least one character.
                if (!param.matches(VALID_CHARACTERS)) {
                    Log.w(TAG, "The parameter's key name: " + param + " contain invalid character");
                }
                String value = params.get(param);
                if (value != null && !value.matches(VALID_CHARACTERS)) {
                    Log.w(TAG, "The parameter's value name: " + value + " contain invalid character");
                }
            }
        }
    }

    /**
     * goes on each element in the given params json and validates it
     *
     * @param params JSONObject with dictionary of params
     */
    public void validateParams(JSONObject params) {
        // Values are read with getString, which turns non-string values such as numbers into text,
        // so they are checked as strings. A key whose value getString rejects is logged and left
        // out of the check.
        Map<String, String> paramMap = new HashMap<String, String>();

        Iterator<String> keysItr = params.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                String value = params.getString(key);
                paramMap.put(key, value);
            } catch (JSONException e) {
                Log.w(TAG, "At least one parameter in the given is either null or not a string");
            }
        }

        //validates parameters
        validateParams(paramMap);
    }
}
