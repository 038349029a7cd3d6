// Stand-in for the push coordinator, a server that can't be had here: a small working replacement
// on com.sun.net.httpserver. It issues a device token per (key, package, client_id) and names the
// MQTT broker (its settings) to the holders of its tokens.
package coordinator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushCoordinator {
    private final HttpServer server;
    private final String brokerHost;
    private final int brokerPort;
    private final long expirationMillis;
    private int securePort = -1;
    private String caCert;
    private String clientCert;
    private String clientKey;
    /** Token by "key package client_id". */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    /**
     * @param port the port to listen on, on 127.0.0.1 (0: any free one)
     * @param brokerHost the MQTT broker's host
     * @param brokerPort the MQTT broker's port
     * @param expirationMillis how long a host answer may be cached
     */
    public PushCoordinator(int port, String brokerHost, int brokerPort, long expirationMillis) throws IOException {
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        this.expirationMillis = expirationMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/push_notification/device_token.json", this::deviceToken);
        server.createContext("/v1/push_notification/host.json", this::host);
    }

    /** Names a TLS port of the broker, with the CA certificate and the client's certificate and key (base64 of DER). */
    public void setSecure(int securePort, String caCert, String clientCert, String clientKey) {
        this.securePort = securePort;
        this.caCert = caCert;
        this.clientCert = clientCert;
        this.clientKey = clientKey;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void deviceToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = query.get("key");
        if (key == null || key.isEmpty()) {
            send(exchange, 400, "{\"message\": \"key is required\"}");
            return;
        }
        String token = tokens.computeIfAbsent(key + " " + query.get("package") + " " + query.get("client_id"),
                triple -> UUID.randomUUID().toString().replace("-", ""));
        send(exchange, 200, "{\"device_token\": " + quote(token) + "}");
    }

    private void host(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String key = query.get("key");
        if (key == null || key.isEmpty()) {
            send(exchange, 400, "{\"message\": \"key is required\"}");
        } else if (!tokens.containsValue(query.get("token"))) {
            send(exchange, 403, "{\"message\": \"unknown device token\", \"remove_token\": true}");
        } else {
            StringBuilder json = new StringBuilder("{\"hostname\": " + quote(brokerHost) + ", \"port\": " + brokerPort
                    + ", \"expiration\": " + (System.currentTimeMillis() + expirationMillis));
            if (securePort != -1) {
                json.append(", \"secure_port\": " + securePort + ", \"ca_cert_public\": " + quote(caCert)
                        + ", \"client_cert_public\": " + quote(clientCert) + ", \"client_cert_key\": " + quote(clientKey));
            }
            send(exchange, 200, json.append("}").toString());
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: PushCoordinator [port [brokerHost [brokerPort [expirationSeconds]]]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String brokerHost = args.length > 1 ? args[1] : "127.0.0.1";
        int brokerPort = args.length > 2 ? Integer.parseInt(args[2]) : 1883;
        long expirationSeconds = args.length > 3 ? Long.parseLong(args[3]) : 3600;
        PushCoordinator coordinator = new PushCoordinator(port, brokerHost, brokerPort, expirationSeconds * 1000);
        coordinator.start();
        System.out.println("Push coordinator on http://127.0.0.1:" + coordinator.getPort() + "/v1/ (broker " + brokerHost + ":" + brokerPort + ")");
    }
}
