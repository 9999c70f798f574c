// Stand-in for the app's backend, which is gone: serves Backend over plain HTTP on loopback at
// http://127.0.0.1:<port>/api/<Endpoint>, the form Const.BaseUrl points at. Query and form fields
// are merged, every application answer is HTTP 200 JSON, GET answers are not cached.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    public final Backend backend = new Backend();
    private final HttpServer server;

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::serve);
        server.start();
    }

    /** The address to put in Const.BaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean get = exchange.getRequestMethod().equalsIgnoreCase("GET");
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        JSONObject answer;
        try {
            answer = backend.handle(endpoint, params, get);
        } catch (Exception e) {
            e.printStackTrace();
            answer = null;
        }
        byte[] body = (answer == null ? "{\"STATUS\":\"0\",\"Message\":\"Unknown request\",\"Data\":[]}" : answer.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (get) exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty()) params.put(key, value);
        }
    }

    /** Runs the stand-in alone: BackendServer [port], 8085 by default, the port of Const.BaseUrl. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
    }
}
