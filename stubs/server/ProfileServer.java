/*
 * Serves profiles and icons over HTTP from two in-memory maps created on each start call, so each
 * server begins empty and separate servers share nothing. parse URL-decodes the query and form
 * pairs and skips any pair without a key. A GET for an unknown address gives all four fields as
 * empty strings, and a zero-length reply is sent with length -1, meaning no body.
 */
package com.melbetra.seedmail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for SeedMail's profile server, keeping each address's profile and icon in memory.
 * GET /userinfo?email=E gives {"name","company","department","title"}; POST /userinfo?email=E
 * (form name, company, department, title) stores them; POST /icon?email=E stores the body;
 * GET /icon?email=E gives it, or 404. The posts answer "ok".
 * Run: java stubs/server/ProfileServer.java [port] (default 8087); tests call start(0) and
 * the returned server's stop(0).
 */
public class ProfileServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("Profile server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1 with empty stores; port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        final Map<String, String> profiles = new ConcurrentHashMap<String, String>();
        final Map<String, byte[]> icons = new ConcurrentHashMap<String, byte[]>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/userinfo", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String email = parse(exchange.getRequestURI().getRawQuery()).get("email");
                if ("POST".equals(exchange.getRequestMethod())) {
                    profiles.put(email, json(parse(new String(body(exchange), "UTF-8"))));
                    reply(exchange, 200, "ok".getBytes("UTF-8"));
                } else {
                    String profile = profiles.get(email);
                    reply(exchange, 200, (profile != null ? profile : json(new HashMap<String, String>()))
                            .getBytes("UTF-8"));
                }
            }
        });
        server.createContext("/icon", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String email = parse(exchange.getRequestURI().getRawQuery()).get("email");
                if ("POST".equals(exchange.getRequestMethod())) {
                    icons.put(email, body(exchange));
                    reply(exchange, 200, "ok".getBytes("UTF-8"));
                } else if (icons.containsKey(email)) {
                    reply(exchange, 200, icons.get(email));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
        return server;
    }

    /** The pairs of a query string or form body, decoded. */
    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String json(Map<String, String> form) {
        StringBuilder json = new StringBuilder("{");
        for (String key : new String[] {"name", "company", "department", "title"}) {
            String value = form.containsKey(key) ? form.get(key) : "";
            json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return json.append('}').toString();
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
