package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface RemoteFetcher {

    /**
     * Returns nothing, and the result arrives through FetchListener.onFetchCompleted as a key plus
     * a JSON value.
     */
    void fetch(String route, JSONObject params, double timeout, FetchListener onCompleteListener) ;

    void registerToFetcher(ReadyListener readyListener);

    interface FetchListener {
        /**
         * called when remote fetch is completed.
         */
        void onFetchCompleted(String key, JSONObject value);
    }

    interface ReadyListener {
        /**
         * called when the fetcher is ready
         * @param isValid - true if the fetcher is valid.
         */
        void onReady(boolean isValid);
    }

}
