// Stand-in for the activation server that AsyncT asks (POST .../checkActivation): the real server
// cannot be had, and no licence is made, so every device is answered {"activation":"false"}.
// Run: java stubs/activation/ActivationServer.java PORT, then start the app with
// -Dpellera.activation.url=http://127.0.0.1:PORT/app/appService/checkActivation

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ActivationServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"activation\":\"false\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("activation stand-in on port " + server.getAddress().getPort());
    }
}
