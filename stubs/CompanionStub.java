/*
 * Stand-in for the desktop companion, whose web UI the app wraps. It serves only what the app
 * asks for: GET /api/os/life answers 200 while it runs, GET /app (any query) a small page that
 * says it is this stand-in; anything else is 404.
 * Run: java stubs/CompanionStub.java [port]   (on 127.0.0.1, port 5115 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CompanionStub {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5115);
        System.out.println("companion stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean get = "GET".equals(exchange.getRequestMethod());
            int status = 404;
            String body = "not found";
            if (get && path.equals("/api/os/life")) {
                status = 200;
                body = "{\"alive\":true}";
            } else if (get && path.equals("/app")) {
                status = 200;
                body = "<!doctype html><title>Companion stand-in</title><p>Desktop companion stand-in</p>";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
