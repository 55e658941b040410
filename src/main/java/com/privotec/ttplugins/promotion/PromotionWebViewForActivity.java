package com.privotec.ttplugins.promotion;

import android.app.Activity;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import org.json.JSONObject;

/**
 * The promotion page as the content of an activity of its own (TTPEmptyActivity): closing the
 * page finishes that activity. Back, while the page shows, closes it.
 */
public class PromotionWebViewForActivity extends PromotionPageWebView {

    public PromotionWebViewForActivity(String store, Analytics analytics, TTPAppLifeCycleMgr appLifeCycleMgr) {
        super(store, analytics);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                if (!isDisplayed()) {
                    return false;
                }
                closeWebView(new JSONObject());
                return true;
            }
        });
    }

    /**
     * The delegate hears of the close before the activity finishes.
     */
    @Override
    public void setDelegate(final TTFormDelegate delegate) {
        super.setDelegate(new TTFormDelegate() {
            @Override
            public void onClosed(JSONObject data) {
                if (delegate != null) {
                    delegate.onClosed(data);
                }
                Activity activity = mActivity;
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
