// Stand-in for the app's API server, which can't be had here: a plain JDK HTTP server on this machine.
// It serves GET /app_base/app-preview-build-code?app_id=ID with the build codes kept for that app id in
// stubs/build-codes/ID.json, and 404 for an app id it doesn't hold; it computes and answers nothing else.
// Start it from the project's folder: java stubs/server/ApiServer.java 18090
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ApiServer {
    public static HttpServer start(int port, Path buildCodes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app_base/app-preview-build-code", exchange -> {
            String appId = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query != null ? query.split("&") : new String[0]) {
                if (pair.startsWith("app_id=")) {
                    appId = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
                }
            }
            Path file = buildCodes.resolve(appId + ".json");
            boolean found = "GET".equals(exchange.getRequestMethod()) && appId.matches("[\\w-]+") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("no build codes for app id " + appId).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of("stubs", "build-codes"));
        System.out.println("API server stand-in on http://localhost:" + args[0] + "/");
    }
}
