// Stand-in for the dosimeter board (not the real firmware): serves the HTTP calls that
// network/EspApi.kt makes, on this machine, so the app can run without the hardware.
// Run: java stubs/EspDevice.java PORT [DYNAMIC STATIC BATTERY FIRMWARE]
//   e.g. java stubs/EspDevice.java 8081 0.15 0.12 87 1.0.0
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class EspDevice {
    static double startDynamic, dynamic, staticDose, battery;
    static boolean buzzer = true, oled = true, sieverts = true;
    static String firmware;
    static long rebootUntil;
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        startDynamic = dynamic = args.length > 1 ? Double.parseDouble(args[1]) : 0.15;
        staticDose = args.length > 2 ? Double.parseDouble(args[2]) : 0.12;
        battery = args.length > 3 ? Double.parseDouble(args[3]) : 87;
        firmware = args.length > 4 ? args[4] : "1.0.0";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data", EspDevice::data);
        server.createContext("/buzzer", ex -> { buzzer = "on".equals(query(ex).get("state")); reply(ex, 200, "OK"); });
        server.createContext("/oled", ex -> { oled = "on".equals(query(ex).get("state")); reply(ex, 200, "OK"); });
        server.createContext("/units", ex -> { sieverts = "sv".equals(query(ex).get("state")); reply(ex, 200, "OK"); });
        server.createContext("/ota", EspDevice::ota);
        server.start();
        System.out.println("Board stand-in on http://127.0.0.1:" + port + " with firmware " + firmware);
    }

    static synchronized void data(HttpExchange ex) throws IOException {
        if (System.currentTimeMillis() < rebootUntil) {
            reply(ex, 503, "rebooting");
            return;
        }
        // The dynamic reading wanders around its start value so the graph moves.
        dynamic += (random.nextDouble() - 0.5) * startDynamic * 0.2 + (startDynamic - dynamic) * 0.1;
        dynamic = Math.max(0, dynamic);
        String json = String.format(Locale.ROOT,
            "{\"radiation_dynamic\":%.3f,\"radiation_static\":%.3f,\"battery\":%.1f,\"buzzer_enabled\":%b,"
                + "\"oled_enabled\":%b,\"use_sieverts\":%b,\"firmware_version\":\"%s\"}",
            dynamic, staticDose, battery, buzzer, oled, sieverts, firmware);
        reply(ex, 200, json);
    }

    // Pulls the firmware from the given URL; on success the board "reboots" for three seconds and
    // then reports the fetched text as its firmware version.
    static void ota(HttpExchange ex) throws IOException {
        String url = query(ex).get("url");
        try {
            HttpResponse<String> fetched = HttpClient.newHttpClient()
                .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            if (fetched.statusCode() != 200) throw new IOException("firmware fetch answered " + fetched.statusCode());
            reply(ex, 200, "OK");
            synchronized (EspDevice.class) {
                firmware = fetched.body().trim();
                rebootUntil = System.currentTimeMillis() + 3000;
            }
            System.out.println("OTA from " + url + ": now " + firmware + ", rebooting");
        } catch (Exception e) {
            System.out.println("OTA from " + url + " failed: " + e);
            reply(ex, 500, "OTA failed");
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> result = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 && body.startsWith("{") ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
