/*
 * Stand-in for the sticker server, which can't be had here: a small HTTP server on this machine
 * that serves stubs/stickers/<category>/<position>.png (plain one-colour placeholders) under the
 * path of the app's base_url, and 404 for anything else.
 */
package com.eltevan.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StickerServer {

    static final Path FOLDER = Paths.get("stubs", "stickers");

    /**
     * Serves on the port and path of baseUrl, for example http://localhost:47613/stickers. Stop it
     * with stop(0).
     */
    public static HttpServer start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        String prefix = uri.getPath() + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
        server.createContext(prefix, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(prefix.length());
            Path file = FOLDER.resolve(name);
            boolean found = name.matches("[\\w-]+/\\d+\\.png") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
