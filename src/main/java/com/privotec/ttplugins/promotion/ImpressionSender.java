/*
 * Sends impression requests in the background. Each sendImpression call queues a task that creates
 * a new connector from the factory, requests the URL and logs the response. The caller returns at
 * once and gets no result or error back.
 */
package com.privotec.ttplugins.promotion;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImpressionSender {
    private static final String TAG = ImpressionSender.class.getSimpleName();
    /**
     * At most three requests run at the same time. Further calls wait in the pool's queue.
     */
    private final ExecutorService mExecutionPool = Executors.newFixedThreadPool(3);
    private final TTPHttpConnectorFactory mConnectorFactory;

    public ImpressionSender(TTPHttpConnectorFactory connectorFactory) {
        mConnectorFactory = connectorFactory;
    }

    public void sendImpression(final String url) {
        Log.d(TAG, "ImpressionSender::sendImpression url: " + url);

        mExecutionPool.execute( new Runnable() {
                    @Override
                    public void run() {
                        HttpConnector connector = mConnectorFactory.createHttpConnector();
                        String response = connector.startDownload(url);
                        Log.d(TAG, "ImpressionSender::send " + response);
                    }
                });
    }
}
