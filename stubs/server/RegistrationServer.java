/*
 * Stand-in for the registration server, an outside server that can't be had here. Phones on one
 * WiFi share the server's view of their address: the child registers its IP under that address,
 * and the parent asks for the child registered from its own address in the last 60 seconds.
 * Run alone: java stubs/server/RegistrationServer.java [port]   (default 8090)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer {
    private static final long CHILD_TTL_MS = 60000;

    private record Registration(String childIp, long at) {}

    private final HttpServer server;
    private final Map<String, Registration> children = new ConcurrentHashMap<>();

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/register", this::register);
        server.createContext("/child", this::child);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String caller(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private void register(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.startsWith("ip=") || query.length() == 3) {
            answer(exchange, 400, "ip missing");
            return;
        }
        children.put(caller(exchange), new Registration(query.substring(3), System.currentTimeMillis()));
        answer(exchange, 200, "OK");
    }

    private void child(HttpExchange exchange) throws IOException {
        Registration registration = children.get(caller(exchange));
        if (registration == null || System.currentTimeMillis() - registration.at() > CHILD_TTL_MS)
            answer(exchange, 404, "no child");
        else
            answer(exchange, 200, registration.childIp());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new RegistrationServer(port).start();
        System.out.println("Registration server on port " + port);
    }
}
