// Stand-in for the privacy server: the remote consent configuration (user ids it assigns and
// keeps, jurisdiction, form URLs) and the consent, CCPA and forget-me records, kept per user.
// Its settings are the "privacy" object of stubs/standin-settings.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PrivacyRoutes
{
    /** What the server keeps, by user id (or by client id for a request with no user id). */
    private static final Map<String, JSONObject> sUsers = new ConcurrentHashMap<>();
    /** The user id assigned to each client id. */
    private static final Map<String, String> sClientUsers = new ConcurrentHashMap<>();

    public static void register(HttpServer server)
    {
        StandInServer.route(server, "/privacy/remote-config/v1/", PrivacyRoutes::remoteConfig);
        StandInServer.route(server, "/privacy/rest/consent/user/set", exchange -> record(exchange, "consentMode", "consentMode"));
        StandInServer.route(server, "/privacy/rest/ccpa/user/set", exchange -> record(exchange, "mode", "ccpaMode"));
        StandInServer.route(server, "/privacy/rest/consent/user/forget", PrivacyRoutes::forget);
    }

    /** The record kept for a user id, or null. */
    public static JSONObject user(String userId)
    {
        return sUsers.get(userId);
    }

    private static JSONObject settings() throws Exception
    {
        return StandInServer.settings().getJSONObject("privacy");
    }

    /** The request's JSON body, or null once a 503 was sent because the server is set unavailable. */
    private static JSONObject request(HttpExchange exchange) throws Exception
    {
        if (!settings().optBoolean("available", true))
        {
            StandInServer.send(exchange, 503, "");
            return null;
        }
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            throw new IllegalArgumentException("POST expected");
        }
        return new JSONObject(StandInServer.body(exchange));
    }

    private static String userKey(JSONObject request) throws Exception
    {
        String userId = request.optString("userId");
        return userId.isEmpty() ? request.getString("ttClientId") : userId;
    }

    /** POST /privacy/remote-config/v1/<store>/<appId>: the user's id and the consent settings. */
    private static void remoteConfig(HttpExchange exchange) throws Exception
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 6 || path[4].isEmpty() || path[5].isEmpty())
        {
            throw new IllegalArgumentException("store and app id expected");
        }
        JSONObject request = request(exchange);
        if (request == null)
        {
            return;
        }
        String clientId = request.getString("ttClientId");
        String userId = request.optString("userId");
        if (userId.isEmpty())
        {
            userId = sClientUsers.computeIfAbsent(clientId, c -> UUID.randomUUID().toString());
        }
        sClientUsers.put(clientId, userId);
        JSONObject user = sUsers.computeIfAbsent(userId, u -> new JSONObject());
        user.put("ttClientId", clientId).put("age", request.optString("age")).put("audienceMode", request.optString("audienceMode"));

        JSONObject settings = settings();
        JSONObject reply = new JSONObject();
        reply.put("userId", userId);
        reply.put("jurisdiction", settings.getString("jurisdiction"));
        reply.put("consentFormVersion", settings.getString("consentFormVersion"));
        // An empty URL is left out, so the game opens its own bundled form.
        for (String key : new String[] {"consentFormURL", "privacySettingsURL", "overrideConsentMode"})
        {
            if (!settings.optString(key).isEmpty())
            {
                reply.put(key, settings.getString(key));
            }
        }
        StandInServer.send(exchange, 200, reply.toString());
    }

    /** Keeps the request's value of requestKey for its user under recordKey. */
    private static void record(HttpExchange exchange, String requestKey, String recordKey) throws Exception
    {
        JSONObject request = request(exchange);
        if (request == null)
        {
            return;
        }
        String mode = request.getString(requestKey);
        JSONObject user = sUsers.computeIfAbsent(userKey(request), u -> new JSONObject());
        user.put(recordKey, mode).put("store", request.getString("store")).put("bundleId", request.getString("bundleId"));
        if (request.has("consentVersion"))
        {
            user.put("consentVersion", request.get("consentVersion"));
        }
        StandInServer.send(exchange, 200, "{}");
    }

    /** POST /privacy/rest/consent/user/forget: drops what is kept about the user. */
    private static void forget(HttpExchange exchange) throws Exception
    {
        JSONObject request = request(exchange);
        if (request == null)
        {
            return;
        }
        if (!request.optBoolean("forgetUser"))
        {
            throw new IllegalArgumentException("forgetUser expected");
        }
        String key = userKey(request);
        sUsers.remove(key);
        sClientUsers.values().removeIf(key::equals);
        StandInServer.send(exchange, 200, "{}");
    }
}
