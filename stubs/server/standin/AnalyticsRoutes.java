// Stand-in for the analytics servers: the analytics key server (GET /analytics-remote/<store>/<appId>),
// AWS Kinesis (PutRecords / PutRecord, JSON protocol, on the TLS port), Firebase Remote Config's
// fetch (POST /v1/projects/<project>/namespaces/firebase:fetch, TLS) and the eCPM server
// (GET /ecpms/google/<appId>). Answers come from the request and the server's settings; Kinesis
// keeps the records it takes, per stream, for tests to read.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsRoutes
{
    private static final Map<String, List<String>> sRecords = new ConcurrentHashMap<>();
    private static long sSequence;

    public static void register(HttpServer http, HttpServer tls)
    {
        StandInServer.route(http, "/analytics-remote/", AnalyticsRoutes::analyticsKey);
        StandInServer.route(http, "/ecpms/google/", AnalyticsRoutes::ecpms);
        StandInServer.route(tls, "/v1/projects/", AnalyticsRoutes::remoteConfig);
        StandInServer.route(tls, "/", AnalyticsRoutes::kinesis);
    }

    /** The records the Kinesis stand-in took on this stream (each record's data as text), oldest first. */
    public static List<String> records(String stream)
    {
        return sRecords.computeIfAbsent(stream, s -> new CopyOnWriteArrayList<>());
    }

    /** The key the app's settings give it: one leading character, then Base64 of its six ';'-joined fields. */
    private static void analyticsKey(HttpExchange exchange) throws Exception
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject keys = StandInServer.settings().getJSONObject("ttAnalyticsKeys");
        JSONObject key = path.length == 4 ? keys.optJSONObject(path[3]) : null;
        if (key == null)
        {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        String fields = String.join(";", key.getString("region"), key.getString("stream"), key.getString("accessKeyId"),
                key.getString("secretKey"), key.getString("sessionToken"), key.getString("keyVersion"));
        String encoded = "k" + Base64.getEncoder().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
        StandInServer.send(exchange, 200, new JSONObject().put("ttAnalytics", new JSONObject().put("key", encoded)).toString());
    }

    /** The eCPM values set for the app. */
    private static void ecpms(HttpExchange exchange) throws Exception
    {
        String appId = exchange.getRequestURI().getPath().substring("/ecpms/google/".length());
        JSONObject values = StandInServer.settings().getJSONObject("ecpms").optJSONObject(appId);
        StandInServer.send(exchange, values == null ? 404 : 200, values == null ? "{}" : values.toString());
    }

    /** The remote config values set for the Firebase project. */
    private static void remoteConfig(HttpExchange exchange) throws Exception
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject values = StandInServer.settings().getJSONObject("firebaseRemoteConfig").optJSONObject(path[3]);
        if (values == null || !path[path.length - 1].equals("firebase:fetch"))
        {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        JSONObject reply = new JSONObject().put("state", values.length() == 0 ? "NO_TEMPLATE" : "UPDATE").put("entries", values);
        StandInServer.send(exchange, 200, reply.toString());
    }

    /** Kinesis_20131202.PutRecords / PutRecord from a caller holding the credentials of a key this server gave. */
    private static void kinesis(HttpExchange exchange) throws Exception
    {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JSONObject request = new JSONObject(StandInServer.body(exchange));
        String stream = request.optString("StreamName");
        if (!target.startsWith("Kinesis_20131202."))
        {
            StandInServer.send(exchange, 404, "{}");
            return;
        }
        if (!signedWithAKey(exchange))
        {
            kinesisError(exchange, "UnrecognizedClientException", "The security token included in the request is invalid.");
            return;
        }
        if (!StandInServer.settings().getJSONArray("kinesisStreams").toString().contains(JSONObject.quote(stream)))
        {
            kinesisError(exchange, "ResourceNotFoundException", "Stream " + stream + " not found.");
            return;
        }
        if (target.endsWith(".PutRecord"))
        {
            StandInServer.send(exchange, 200, take(stream, request).toString());
            return;
        }
        if (!target.endsWith(".PutRecords"))
        {
            kinesisError(exchange, "UnknownOperationException", target);
            return;
        }
        JSONArray results = new JSONArray();
        JSONArray records = request.getJSONArray("Records");
        for (int i = 0; i < records.length(); i++)
        {
            results.put(take(stream, records.getJSONObject(i)));
        }
        // No record is ever reported as failed, while Kinesis reports failures per record with an
        // ErrorCode.
        StandInServer.send(exchange, 200, new JSONObject().put("FailedRecordCount", 0).put("Records", results).toString());
    }

    /** Keeps one record's data and answers its place in the stream. */
    private static synchronized JSONObject take(String stream, JSONObject entry) throws Exception
    {
        records(stream).add(new String(Base64.getDecoder().decode(entry.getString("Data")), StandardCharsets.UTF_8));
        // Sequence numbers count up from 1 across all streams, and every record lands on one
        // shard, while Kinesis gives long per-shard sequence numbers and picks the shard by
        // partition key.
        return new JSONObject().put("SequenceNumber", String.valueOf(++sSequence)).put("ShardId", "shardId-000000000000");
    }

    /** True when the request's access key id and session token are those of a key in the settings. */
    private static boolean signedWithAKey(HttpExchange exchange) throws Exception
    {
        // Only the access key id in the Credential part and the session token are matched, while
        // Kinesis also verifies the request's SigV4 signature, which is never checked here.
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = exchange.getRequestHeaders().getFirst("X-Amz-Security-Token");
        JSONObject keys = StandInServer.settings().getJSONObject("ttAnalyticsKeys");
        for (Iterator<String> names = keys.keys(); names.hasNext(); )
        {
            JSONObject key = keys.getJSONObject(names.next());
            if (authorization.contains("Credential=" + key.getString("accessKeyId") + "/") && key.getString("sessionToken").equals(token))
            {
                return true;
            }
        }
        return false;
    }

    private static void kinesisError(HttpExchange exchange, String type, String message) throws Exception
    {
        StandInServer.send(exchange, 400, new JSONObject().put("__type", type).put("message", message).toString());
    }
}
