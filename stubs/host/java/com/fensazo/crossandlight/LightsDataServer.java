// Stand-in for the light-show data server, which can't be had here: serves the JSON data file it is
// given at /lightshow.json on this machine, where the lightshow_data_url setting points.
// Start it with: java -cp target/test-classes com.fensazo.crossandlight.LightsDataServer DATA.json [PORT]
package com.fensazo.crossandlight;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LightsDataServer {
    public static final int PORT = 8642;

    public static HttpServer start(final File data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/lightshow.json", exchange -> {
            byte[] body = Files.readAllBytes(data.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(new File(args[0]), port);
        System.out.println("Serving " + args[0] + " at http://localhost:" + port + "/lightshow.json");
    }
}
