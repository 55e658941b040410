// Stand-in for the promotion ("stand") server: the page content for the asking app, the skin and
// creative zips it names (packed on the fly from the catalogue folder stubs/standin-promotion/),
// and the impression URLs, counted per ad unit.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionRoutes
{
    private static final Path CATALOGUE = Path.of("stubs/standin-promotion");
    private static final Map<String, AtomicInteger> sImpressions = new ConcurrentHashMap<>();
    private static final AtomicInteger sNotModified = new AtomicInteger();

    public static void register(HttpServer server)
    {
        StandInServer.route(server, "/stand/remote-config/v1/", PromotionRoutes::content);
        StandInServer.route(server, "/stand/skins/", exchange -> zip(exchange, "skins"));
        StandInServer.route(server, "/stand/creatives/", exchange -> zip(exchange, "creatives"));
        StandInServer.route(server, "/stand/impression/", PromotionRoutes::impression);
    }

    /** Tests only: impressions received for the ad unit. */
    public static int impressions(String adUnitId)
    {
        AtomicInteger count = sImpressions.get(adUnitId);
        return count == null ? 0 : count.get();
    }

    /** Tests only: content requests answered 304. */
    public static int notModified()
    {
        return sNotModified.get();
    }

    /**
     * GET /stand/remote-config/v1/<store>/<packageName>?orientation=portrait|landscape&deviceWidth=..
     * -> {skinUrl, impressionUrl, adUnits}: the catalogue's units not promoting the asking app, each
     * with one creative set of the files for the orientation; ETag of the body, 304 when it matches.
     */
    private static void content(HttpExchange exchange) throws Exception
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String packageName = path[path.length - 1];
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String orientation = query.get("orientation");
        if (!"portrait".equals(orientation) && !"landscape".equals(orientation) || !query.containsKey("deviceWidth") || !query.containsKey("deviceHeight"))
        {
            throw new IllegalArgumentException("orientation, deviceWidth and deviceHeight are needed");
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/stand/";
        JSONObject page = new JSONObject();
        page.put("skinUrl", base + "skins/" + StandInServer.settings().getString("promotionSkin") + ".zip");
        page.put("impressionUrl", base + "impression/");
        JSONArray adUnits = new JSONArray();
        JSONArray catalogue = new JSONObject(Files.readString(CATALOGUE.resolve("catalogue.json"))).getJSONArray("adUnits");
        for (int i = 0; i < catalogue.length(); i++)
        {
            JSONObject unit = new JSONObject(catalogue.getJSONObject(i).toString());
            if (packageName.equals(unit.optString("bundleId")))
            {
                continue;
            }
            String creative = (String) unit.remove("creative");
            JSONObject resources = new JSONObject();
            for (Path file : files(CATALOGUE.resolve("creatives").resolve(creative).resolve(orientation)))
            {
                String name = file.getFileName().toString();
                resources.put(name.substring(0, name.lastIndexOf('.')), name);
            }
            JSONObject set = new JSONObject();
            set.put("priorities", new JSONObject().put("1", 100));
            set.put("compressedResources", base + "creatives/" + creative + "/" + orientation + ".zip");
            set.put("mediaType", "image");
            set.put("resources", resources);
            unit.put("creativeSets", new JSONArray().put(set));
            adUnits.put(unit);
        }
        page.put("adUnits", adUnits);

        String body = page.toString();
        String eTag = "\"" + StandInServer.sha256(body).substring(0, 32) + "\"";
        exchange.getResponseHeaders().set("ETag", eTag);
        if (eTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")))
        {
            sNotModified.incrementAndGet();
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        StandInServer.send(exchange, 200, body);
    }

    /** GET /stand/<kind>/<folder path>.zip: that catalogue folder's files, zipped; 404 when absent. */
    private static void zip(HttpExchange exchange, String kind) throws Exception
    {
        String name = exchange.getRequestURI().getPath().substring(("/stand/" + kind + "/").length());
        Path folder = CATALOGUE.resolve(kind).resolve(name.replaceAll("\\.zip$", "")).normalize();
        if (!name.endsWith(".zip") || !folder.startsWith(CATALOGUE.resolve(kind)) || !Files.isDirectory(folder))
        {
            StandInServer.send(exchange, 404, "");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (Path file : files(folder))
            {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody())
        {
            bytes.writeTo(out);
        }
    }

    /** GET /stand/impression/<adUnitId>: counted. */
    private static void impression(HttpExchange exchange) throws Exception
    {
        String adUnitId = exchange.getRequestURI().getPath().substring("/stand/impression/".length());
        sImpressions.computeIfAbsent(adUnitId, id -> new AtomicInteger()).incrementAndGet();
        StandInServer.send(exchange, 200, "{}");
    }

    private static List<Path> files(Path folder) throws Exception
    {
        try (Stream<Path> files = Files.list(folder))
        {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new ConcurrentHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return query;
    }
}
