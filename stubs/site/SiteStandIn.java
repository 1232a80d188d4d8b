/*
 * Stand-in for the project's site (https://dogcompanion.example), a billing and licence server that
 * is not rebuilt here. JDK only, on 127.0.0.1, it takes the four POSTs that SiteApi sends and
 * answers them as unpaid: it refuses every promo code, reports every token inactive and every
 * order unconfirmed, and has no subscription to manage. It never grants access.
 * Run: java stubs/site/SiteStandIn.java [port]; then start the app with -Dsite.url=http://127.0.0.1:<port>.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

public final class SiteStandIn {
    /** Each path with the field its JSON body must carry and its answer. */
    private static final Map<String, String[]> ROUTES = Map.of(
            "/payments/tbank/redeem", new String[] {"code", null},
            "/payments/tbank/access", new String[] {"token", "{\"active\": false}"},
            "/payments/tbank/status", new String[] {"order", "{\"confirmed\": false, \"status\": \"NEW\"}"},
            "/payments/tbank/session", new String[] {"token", "{}"});

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SiteStandIn::answer);
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange) throws IOException {
        String[] route = ROUTES.get(exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (route == null || !"POST".equals(exchange.getRequestMethod())) send(exchange, 404, "{\"message\": \"Адрес не найден\"}");
        else if (!Pattern.compile("\"" + route[0] + "\"\\s*:\\s*\"[^\"]+\"").matcher(body).find()) send(exchange, 400, "{\"message\": \"В запросе нет поля " + route[0] + "\"}");
        else if (route[1] == null) send(exchange, 403, "{\"message\": \"Промокод не найден или уже использован\"}");
        else send(exchange, 200, route[1]);
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
