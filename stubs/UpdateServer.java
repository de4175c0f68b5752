/*
 * Stand-in for the program's update server, which these machines lack (not part of the program).
 * Serves /downloads/version.php?id=1 with the version given at its start, and /downloads/download.php?id=0
 * (the updater) and id=1 (the program) with the bytes of the files given at its start, each with its Content-Length.
 * The program reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Usage: java stubs/UpdateServer.java <port, 0 for any free one> <version> <updater file> <program file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/downloads/version.php", exchange -> reply(exchange, args[1].getBytes()));
        server.createContext("/downloads/download.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String file = "id=0".equals(query) ? args[2] : "id=1".equals(query) ? args[3] : null;
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                reply(exchange, Files.readAllBytes(Path.of(file)));
            }
        });
        server.start();
        System.out.println("Update server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
