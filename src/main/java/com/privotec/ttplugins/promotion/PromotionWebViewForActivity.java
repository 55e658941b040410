/*
 * Three routes lead to closeWebView: the game's back press through the life-cycle manager, the web
 * view detaching from its window, and the page's own close. Every close passes through the
 * delegate wrapper installed by setDelegate, which tells the caller's delegate and then finishes
 * the activity.
 */
package com.privotec.ttplugins.promotion;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import org.json.JSONObject;

/**
 * The promotion page as the content of an activity of its own (TTPEmptyActivity): closing the
 * page finishes that activity. Back closes the page: the game's, through the life-cycle manager,
 * and the activity's own, which finishes it.
 */
public class PromotionWebViewForActivity extends PromotionPageWebView {

    public PromotionWebViewForActivity(String store, Analytics analytics, TTPAppLifeCycleMgr appLifeCycleMgr) {
        super(store, analytics);
        // Returns true only while a page is shown, so back presses with no page go on to other
        // handlers.
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                if (!isDisplayed()) {
                    return false;
                }
                // Empty data, as the close carries no result from the page.
                closeWebView(new JSONObject());
                return true;
            }
        });
    }

    /**
     * Back in the activity finishes it without a close from the page: its view leaving the
     * window closes the page.
     */
    @Override
    protected void onWebViewCreated(WebView webView) {
        super.onWebViewCreated(webView);
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                closeWebView(new JSONObject());
            }
        });
    }

    /**
     * The delegate hears of the close before the activity finishes.
     */
    @Override
    public void setDelegate(final TTFormDelegate delegate) {
        // Even a null delegate gets this wrapper, so the activity finishes on every close, and the
        // caller's delegate does not need to finish it.
        super.setDelegate(new TTFormDelegate() {
            @Override
            public void onClosed(JSONObject data) {
                if (delegate != null) {
                    delegate.onClosed(data);
                }
                // Checked because a close can arrive with no activity set.
                Activity activity = mActivity;
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
