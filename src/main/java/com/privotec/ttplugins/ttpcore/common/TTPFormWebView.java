/*
 * Shows a web page in a WebView laid over the activity's content and links it to Java through a
 * JavaScript bridge. start builds the view on the UI thread. onAction parses the page's JSON
 * params, then either closes the form or runs the action mapped under that name. mWebView is the
 * shared state: it is set once the view is attached and cleared before teardown, which keeps a
 * second start or close from acting twice.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A web form shown full screen over the activity. The page calls named actions through the
 * "TTPForm" JavaScript object: TTPForm.action(name, jsonParams). "close" closes the form with the
 * params as its data. Each close removes the view and tells the delegate once.
 */
public class TTPFormWebView
{
    private static final String TAG = TTPFormWebView.class.getSimpleName();
    public static final String JS_INTERFACE_NAME = "TTPForm";
    public static final String ACTION_CLOSE = "close";

    protected final String mStore;
    /**
     * Concurrent because mapAction may run on any thread while page calls arrive on the WebView's
     * JavaScript thread.
     */
    protected final Map<String, TTFormAction> mActions = new ConcurrentHashMap<>();
    protected TTFormDelegate mDelegate;
    protected Activity mActivity;
    protected WebView mWebView;

    public interface TTFormAction
    {
        void doAction(JSONObject params);
    }

    public interface TTFormDelegate
    {
        void onClosed(JSONObject data);
    }

    public TTPFormWebView(String store)
    {
        mStore = store;
    }

    public void setDelegate(TTFormDelegate delegate)
    {
        mDelegate = delegate;
    }

    public void mapAction(String name, TTFormAction action)
    {
        mActions.put(name, action);
    }

    /**
     * May be called from any thread; the view is made and shown on the UI thread. A form already
     * shown is left as it is.
     */
    public void start(final String url, final Activity activity)
    {
        Log.d(TAG, "start: " + url);
        // Stored before the post, so closeWebView has an activity to post to even before the view
        // is built.
        mActivity = activity;
        activity.runOnUiThread(new Runnable()
        {
            @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
            @Override
            public void run()
            {
                // Checked on the UI thread, where mWebView is written, so two starts posted in a
                // row make only one view.
                if (mWebView != null)
                {
                    return;
                }
                WebView webView = new WebView(activity);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient());
                webView.addJavascriptInterface(new JsBridge(), JS_INTERFACE_NAME);
                // Runs before addContentView and loadUrl, so a subclass's settings apply to the
                // first page load.
                onWebViewCreated(webView);
                activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mWebView = webView;
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Lets a subclass set up the new view before it is shown and loads its page.
     */
    protected void onWebViewCreated(WebView webView)
    {
    }

    /**
     * Removes the view and tells the delegate, once per shown form.
     */
    public void closeWebView(final JSONObject data)
    {
        // No start has run yet, so there is no activity to post to and nothing to close.
        if (mActivity == null)
        {
            return;
        }
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                WebView webView = mWebView;
                if (webView == null)
                {
                    return;
                }
                // Cleared before teardown, so a second queued close finds null and the delegate
                // hears about the close only once.
                mWebView = null;
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null)
                {
                    parent.removeView(webView);
                }
                // The view is detached from its parent before it is destroyed.
                webView.destroy();
                if (mDelegate != null)
                {
                    mDelegate.onClosed(data);
                }
            }
        });
    }

    /**
     * Called by the page with an action name and its params as JSON text.
     */
    protected void onAction(String name, String jsonParams)
    {
        Log.d(TAG, "onAction: " + name + " " + jsonParams);
        // Starts as an empty object, so missing or unparsable JSON still reaches the action or the
        // delegate as {}.
        JSONObject params = new JSONObject();
        if (jsonParams != null && !jsonParams.isEmpty())
        {
            try
            {
                params = new JSONObject(jsonParams);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "onAction: bad params " + jsonParams);
            }
        }
        // "close" is checked before the map, so an action mapped under that name never runs.
        if (ACTION_CLOSE.equals(name))
        {
            closeWebView(params);
            return;
        }
        TTFormAction action = mActions.get(name);
        if (action != null)
        {
            action.doAction(params);
        }
        else
        {
            Log.w(TAG, "onAction: no action mapped for " + name);
        }
    }

    /**
     * A non-static inner class, so page calls reach this form's own onAction and action map.
     */
    public class JsBridge
    {
        /**
         * Only methods with this annotation are visible to the page, so this is the page's single
         * entry point.
         */
        @JavascriptInterface
        public void action(String name, String jsonParams)
        {
            onAction(name, jsonParams);
        }
    }
}
