/*
 * Sends HTTP requests to given URLs in the background without waiting for a reply. A lazily
 * created singleton queues each URL on a shared pool of three worker threads, where a fresh
 * connector fetches it and only the result is logged.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImpressionSender {
    protected static final String TAG = ImpressionSender.class.getSimpleName();
    /**
     * Shared by every call through the singleton and never shut down here.
     */
    protected final ExecutorService mExecutionPool = Executors.newFixedThreadPool(3);
    private static volatile ImpressionSender instance = null;
    private static final Object lock = new Object();


    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the lock ensures only one is created.
     */
    public static ImpressionSender getInstance() {
        if(instance == null) {
            synchronized(lock) {
                if(instance == null) {
                    instance = new ImpressionSender();
                }
            }
        }
        return instance;
    }
    private ImpressionSender (){}


    /**
     * Returns at once; queued requests start in submission order, at most three at a time, and
     * failures are only logged, never retried or returned.
     */
    public void sendImpression (final String url) {
        Log.d(TAG, "ImpressionSender::sendImpression url: " + url);
        mExecutionPool.execute(new Runnable() {
            @Override
            public void run() {
                HttpConnector httpConnector = new HttpConnector(true);
                String result = httpConnector.startDownload(url);
                Log.d(TAG, "ImpressionSender::send " + result);
            }
        });
    }
}
