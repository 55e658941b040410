// Stand-in for the purchase-validation server (POST https://<host>/check): decodes the receipt and
// proves the reply with the nonce; a purchase is verified only when a test's own call marked it paid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class BillingRoutes
{
    private static final Set<String> sPaid = new HashSet<>();
    private static boolean sWrongProof;

    public static void register(HttpServer server)
    {
        StandInServer.route(server, "/check", BillingRoutes::check);
    }

    /** Tests only: the server verifies this purchase from now on. */
    public static synchronized void markPaid(String productId, String purchaseToken)
    {
        sPaid.add(productId + "\n" + purchaseToken);
    }

    /** Tests only: the server answers with a nonce proof that does not match the request's nonce. */
    public static synchronized void answerWrongProof(boolean wrong)
    {
        sWrongProof = wrong;
    }

    /** POST /check {receipt: Base64({json: "{productId, purchaseToken, ...}"}), nonce, ...}. */
    private static synchronized void check(HttpExchange exchange) throws Exception
    {
        JSONObject request = new JSONObject(StandInServer.body(exchange));
        JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(request.getString("receipt")), StandardCharsets.UTF_8));
        JSONObject purchase = new JSONObject(receipt.getString("json"));
        String nonce = request.getString("nonce");
        boolean paid = sPaid.contains(purchase.getString("productId") + "\n" + purchase.getString("purchaseToken"));

        JSONObject reply = new JSONObject();
        reply.put("nonce_alt", StandInServer.sha256("tt-" + (sWrongProof ? nonce + "-other" : nonce)));
        reply.put("verified", paid);
        if (!paid)
        {
            reply.put("error", "not verified");
        }
        StandInServer.send(exchange, 200, reply.toString());
    }
}
