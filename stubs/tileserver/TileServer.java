// Stand-in for the public tile and style hosts: a local HTTP server serving tiles from a folder.
package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class TileServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();

    public TileServer(File root, String planetVersion) throws IOException {
        // Serves an empty layer list, unlike the public Liberty style.
        byte[] style = ("{\"version\":8,\"sources\":{\"openmaptiles\":{\"type\":\"vector\",\"tiles\":"
            + "[\"https://tiles.openfreemap.org/planet/" + planetVersion + "/{z}/{x}/{y}.pbf\"]}},\"layers\":[]}")
            .getBytes(StandardCharsets.UTF_8);
        // Binds loopback on a free port instead of the public hosts; baseUrl gives the address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(path);
            }
            File file = new File(root, path);
            if (path.equals("/styles/liberty")) {
                send(exchange, 200, "application/json", style);
            } else if (path.matches("/[\\w-]+/\\d+/\\d+/\\d+") && file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                // Fonts, sprites and TileJSON, which the public hosts serve, get 404 here with no
                // body.
                send(exchange, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TileServer server = new TileServer(new File(args[0]), args.length > 1 ? args[1] : "1");
        System.out.println(server.baseUrl());
    }
}
