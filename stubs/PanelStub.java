// Panel stand-in: no machine here reaches the real panel, so this serves a toolbar configuration file on 127.0.0.1.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Usage: java stubs/PanelStub.java [config.json] [port]. The file is read on every request, so an
 * edit shows at the app's next "Odswiez konfiguracje z panelu".
 */
public class PanelStub {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/toolbar-config.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/toolbar-config.json", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Panel stand-in serves " + file + " at http://127.0.0.1:" + port + "/toolbar-config.json");
    }
}
