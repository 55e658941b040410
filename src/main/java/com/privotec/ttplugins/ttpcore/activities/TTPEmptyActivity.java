/*
 * Runs either a promotion stand or a Google sign-in flow inside its own activity. A caller invokes
 * one of the two static open methods, which store the request in static fields and then start this
 * activity. onCreate reads those fields to choose the action. For sign-in, the result comes back
 * to onActivityResult, which hands it to the lifecycle manager and closes the activity.
 */
package com.privotec.ttplugins.ttpcore.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.interfaces.Stand;

public class TTPEmptyActivity extends Activity {
    private static final String TAG = TTPEmptyActivity.class.getSimpleName();

    /**
     * Request state lives in static fields rather than Intent extras, so onCreate sees only the
     * values from the most recent open call. The fields are not cleared after use, so each
     * onCreate, including one after recreation, repeats the last requested action.
     */
    private static Stand mStand;
    private static String mPromotionType;
    private static StartType mStartType;
    private static TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private static Intent mSignInIntent;
    private static int mRequestCode;

    public static void openActivityForPromotion(Activity activity, Stand stand, String promotionType, TTPAppLifeCycleMgr appLifeCycleMgr) {
        Log.d(TAG, "openActivityForPromotion::");
        mStartType = StartType.PROMOTION;
        mStand = stand;
        mPromotionType = promotionType;
        mAppLifeCycleMgr = appLifeCycleMgr;
        Intent appIntent = new Intent(activity, TTPEmptyActivity.class);
        activity.startActivity(appIntent);
    }

    public static void openActivityForGoogleSignIn(Activity activity, Intent signInIntent, int requestCode, TTPAppLifeCycleMgr appLifeCycleMgr) {
        Log.d(TAG, "openActivityForGoogleSignIn::");
        mStartType = StartType.GOOGLE_SIGN_IN;
        mSignInIntent = signInIntent;
        mRequestCode = requestCode;
        mAppLifeCycleMgr = appLifeCycleMgr;
        Intent appIntent = new Intent(activity, TTPEmptyActivity.class);
        activity.startActivity(appIntent);
    }

    public static String getPromotionType() {
        return mPromotionType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A start type that was never set falls through to finish(), so starting this activity
        // directly closes it at once.
        if (mStartType == StartType.PROMOTION) {
            mStand.showStandFromAnotherActivity(this, mPromotionType);
        } else if (mStartType == StartType.GOOGLE_SIGN_IN) {
            startActivityForResult(mSignInIntent, mRequestCode);
        } else {
            finish();
        }
    }

    private enum StartType {
        PROMOTION, GOOGLE_SIGN_IN
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult::");

        // The manager passed by the last open call receives the result. With none set, the result
        // is only logged as an error, and the activity still finishes.
        if (mAppLifeCycleMgr != null) {
            // Pass the activity result to the helper for handling
            mAppLifeCycleMgr.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.e(TAG, "onActivityResult: mAppLifeCycleMgr is null");
        }

        finish();
    }
}
