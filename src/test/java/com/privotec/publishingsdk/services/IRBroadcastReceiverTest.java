/*
 * Feeds the store's install-referrer broadcast to IRBroadcastReceiver, then reads back the ir.json
 * it writes under the ttpsdk folder of the app's cache directory. A referrer carrying af_sub1 and
 * URL-encoded JSON in af_sub2 is stored as a string and a nested object. A broadcast with no
 * referrer rewrites the file with "NA" for both keys.
 */
package com.privotec.publishingsdk.services;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class IRBroadcastReceiverTest
{
    @Test
    public void installReferrerIsWrittenToIrJson() throws Exception
    {
        Activity activity = TestHost.launch().get();
        String path = new TTPAppInfo(activity).getCacheDir() + "/ttpsdk/ir.json";
        // af_sub2 carries URL-encoded JSON, which the assertion below reads back as an object
        // whose k is 1.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "af_sub1=abc&af_sub2=%7B%22k%22%3A1%7D&x=");
        new IRBroadcastReceiver().onReceive(activity.getApplicationContext(), intent);
        JSONObject ir = new JSONObject(new TTPFileUtils().getStringFromFile(path));
        assertEquals("abc", ir.getString("af_sub1"));
        assertEquals(1, ir.getJSONObject("af_sub2").getInt("k"));

        // Without a referrer both values are "NA".
        new IRBroadcastReceiver().onReceive(activity.getApplicationContext(), new Intent("com.android.vending.INSTALL_REFERRER"));
        // Comparing the whole file text shows the second broadcast replaced the earlier values
        // instead of merging with them.
        assertEquals("{\"af_sub1\":\"NA\",\"af_sub2\":\"NA\"}", new TTPFileUtils().getStringFromFile(path));
    }
}
