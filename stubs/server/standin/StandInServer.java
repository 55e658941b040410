// Stand-in for the servers the plug-ins call (geo, and the routes each area adds): one small
// HTTP server on this machine, answering from the request and its own settings
// (stubs/standin-settings.json). Tests and the start example start it in-process.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer
{
    /** The address the project's settings (assets ttp/configurations/*.json) name. */
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18080;
    /** TLS, for the servers the code names by https URL; the build makes the key (target/standin.p12). */
    public static final int TLS_PORT = 443;

    private static HttpServer sServer;
    private static HttpsServer sTlsServer;
    private static JSONObject sSettings;

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception
    {
        if (sServer != null)
        {
            return;
        }
        sSettings = new JSONObject(Files.readString(Path.of("stubs/standin-settings.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        route(server, "/geo", StandInServer::geo);
        PrivacyRoutes.register(server);
        PromotionRoutes.register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sServer = server;

        HttpsServer tlsServer = HttpsServer.create(new InetSocketAddress(HOST, TLS_PORT), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        BillingRoutes.register(tlsServer);
        AnalyticsRoutes.register(server, tlsServer);
        tlsServer.setExecutor(Executors.newCachedThreadPool());
        tlsServer.start();
        sTlsServer = tlsServer;
    }

    private static SSLContext tlsContext() throws Exception
    {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(Path.of("target/standin.p12")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** A route's handler; what it throws is answered 400 with the message. */
    public interface Route
    {
        void handle(HttpExchange exchange) throws Exception;
    }

    public static void route(HttpServer server, String path, Route route)
    {
        server.createContext(path, exchange -> {
            try
            {
                route.handle(exchange);
            } catch (Exception e)
            {
                send(exchange, 400, String.valueOf(e.getMessage()));
            }
        });
    }

    /** The server's own settings; a test may change a value for its own run. */
    public static JSONObject settings()
    {
        return sSettings;
    }

    /** GET /geo: the country this server is set to place its callers in. */
    private static void geo(HttpExchange exchange) throws Exception
    {
        JSONObject reply = new JSONObject();
        reply.put("countryCode", sSettings.getString("countryCode"));
        send(exchange, 200, reply.toString());
    }

    public static void send(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The SHA-256 of the text's UTF-8 bytes, in lower-case hex. */
    public static String sha256(String text) throws Exception
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String body(HttpExchange exchange) throws IOException
    {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
}
