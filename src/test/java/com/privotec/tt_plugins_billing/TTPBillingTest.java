/*
 * Drives receipt validation through the Billing service of a launched game.
 * validateReceiptAndReport asks the server routes in BillingRoutes, and the verdict comes back to
 * Unity as an OnValidateResponse message, which validate() parses. Cases cover an unpaid token, a
 * paid one, a missing product id or token, and a server reply with a wrong nonce proof, plus the
 * no-ads flag surviving a relaunch. BillingRoutes state is shared across tests, so tearDown turns
 * the wrong-proof answer back off.
 */
package com.privotec.tt_plugins_billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privotec.publishing.ttunity.TTUnityPlayerNativeActivity;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.AnalyticsRoutes;
import standin.BillingRoutes;
import standin.TestHost;

@RunWith(RobolectricTestRunner.class)
public class TTPBillingTest
{
    @After
    public void tearDown()
    {
        // Without this reset, a test running after missingIdsAndAWrongNonceProofEndInvalid would
        // still get replies with a wrong proof.
        BillingRoutes.answerWrongProof(false);
    }

    private static Billing billing()
    {
        return TTPUnityMainActivity.getServiceManager().getBilling();
    }

    /** Validates and waits for the OnValidateResponse it brings to Unity. */
    private static JSONObject validate(String token, String productId) throws Exception
    {
        // Clearing first makes the message found below belong to this validation, not to one from
        // an earlier call.
        UnityPlayer.sentMessages.clear();
        billing().validateReceiptAndReport(token, "0.99", "USD", productId);
        TestHost.waitFor(() -> TestHost.unityGot("OnValidateResponse"));
        String message = UnityPlayer.sentMessages.stream().filter(m -> m.startsWith("TTPluginsGameObject|OnValidateResponse|")).findFirst().get();
        // Messages read object|method|payload; a split limit of 3 keeps any '|' inside the JSON
        // payload in one piece.
        return new JSONObject(message.split("\\|", 3)[2]);
    }

    @Test
    public void validationIsRefusedUnlessTheServerVerifiesThePurchase() throws Exception
    {
        ActivityController<TTUnityPlayerNativeActivity> game = TestHost.launch();
        JSONObject unpaid = validate("token-unpaid", "noads");
        assertFalse(unpaid.getBoolean("valid"));
        assertEquals("SERVER_ERROR", unpaid.getString("failureReason"));
        assertEquals("not verified", unpaid.getString("error"));

        // After markPaid the server verifies this product and token pair, so the same call now
        // ends valid.
        BillingRoutes.markPaid("noads", "token-paid");
        JSONObject paid = validate("token-paid", "noads");
        assertTrue(paid.getBoolean("valid"));
        assertEquals("NONE", paid.getString("failureReason"));
        assertEquals("noads", paid.getString("productId"));
        assertEquals("0.99", paid.getString("price"));

        List<String> firebase = FirebaseAnalytics.getInstance(game.get()).events;
        TestHost.waitFor(() -> firebase.stream().anyMatch(e -> e.startsWith("transaction|")));
        // After the stop the test waits for receiptStatus records on the analytics stream: "no"
        // from the unpaid token and "yes" from the paid one.
        game.pause().stop();
        TestHost.waitFor(() -> receiptStatuses().containsAll(List.of("no", "yes")));
    }

    /** The Status of each receiptStatus record on the analytics stream. */
    private static List<String> receiptStatuses()
    {
        List<String> statuses = new ArrayList<>();
        try
        {
            for (String data : AnalyticsRoutes.records("tt-analytics-events"))
            {
                JSONObject record = new JSONObject(data);
                // Records of other events are skipped; a record lacking eventName yields "" from
                // optString and is skipped too.
                if ("receiptStatus".equals(record.optString("eventName")))
                {
                    statuses.add(record.getJSONObject("params").optString("Status"));
                }
            }
        } catch (org.json.JSONException e)
        {
            // A malformed record fails the test as an assertion, since the helper cannot throw the
            // checked JSONException.
            throw new AssertionError(e);
        }
        return statuses;
    }

    @Test
    public void missingIdsAndAWrongNonceProofEndInvalid() throws Exception
    {
        TestHost.launch();
        JSONObject noProduct = validate("token", "");
        assertFalse(noProduct.getBoolean("valid"));
        assertEquals("PRODUCT_ID_MISSING", noProduct.getString("failureReason"));
        // An empty product id comes back as "NA" in the response.
        assertEquals("NA", noProduct.getString("productId"));

        JSONObject noToken = validate(null, "noads");
        assertFalse(noToken.getBoolean("valid"));
        assertEquals("PURCHASE_TOKEN_MISSING", noToken.getString("failureReason"));

        BillingRoutes.markPaid("noads", "token-forged");
        BillingRoutes.answerWrongProof(true);
        JSONObject forged = validate("token-forged", "noads");
        assertFalse(forged.getBoolean("valid"));
        assertEquals("SERVER_ERROR", forged.getString("failureReason"));
        assertEquals("response did not come from authenticate server", forged.getString("error"));
    }

    @Test
    public void noAdsFlagIsStoredAndListenersAreTold() throws Exception
    {
        TestHost.launch();
        assertFalse(billing().isNoAdsItemPurchased());
        List<Boolean> told = new ArrayList<>();
        billing().registerNoAdsItemPurchasedListener(told::add);
        billing().setNoAdsItemPurchased(true);
        // Setting the same value twice tells listeners only once, so told holds a single true.
        billing().setNoAdsItemPurchased(true);
        assertEquals(List.of(true), told);

        // A fresh launch reads the flag from storage, showing the purchase persists.
        TestHost.launch();
        assertTrue(billing().isNoAdsItemPurchased());
    }
}
