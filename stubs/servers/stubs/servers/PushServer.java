/*
 * Stand-in for the push notification server (it keeps each operator's device token and state and
 * commands their devices; it can't be had here): answers the calls CloudMessagingManager and
 * NetworkingUtil make under Constants.WURRD_NOTIFICATION_SERVER_URL (point it at getURL()), and
 * keeps what it received for tests to read. It sends no push messages.
 */
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
    public static final String PATH = "/push";
    private static final List<String> UPDATES = Arrays.asList("/updateoperatorinfo", "/setoperatorstate", "/setactivevisitors");
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final Map<String, ObjectNode> m_operators = new LinkedHashMap<>();
    private final Map<String, List<JsonNode>> m_received = new LinkedHashMap<>();
    private int m_lastId;
    private HttpServer m_server;

    /** Listens on 127.0.0.1 at the port, or at a free one for 0. */
    public synchronized PushServer start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        m_server.createContext(PATH, this::serve);
        m_server.start();
        return this;
    }

    public void stop() {
        m_server.stop(0);
    }

    /** The base address, the value for Constants.WURRD_NOTIFICATION_SERVER_URL. */
    public String getURL() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + PATH;
    }

    /** The bodies received at a path such as "/setoperatorstate", oldest first. */
    public synchronized List<JsonNode> getReceived(String path) {
        return m_received.containsKey(path) ? new ArrayList<>(m_received.get(path)) : new ArrayList<JsonNode>();
    }

    /** What was registered under an operator notification id, with its later updates merged in. */
    public synchronized ObjectNode getOperator(String notificationId) {
        return m_operators.get(notificationId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        JsonNode body = s_mapper.readTree(exchange.getRequestBody());
        int status = 200;
        ObjectNode reply = s_mapper.createObjectNode().put("message", "Success");
        synchronized (this) {
            if (!m_received.containsKey(path)) {
                m_received.put(path, new ArrayList<JsonNode>());
            }
            m_received.get(path).add(body);
            String id = body == null ? "" : body.path("oprnotificationid").asText();
            if (path.equals("/imhere")) {
                reply.put("status", "ok");
            } else if (path.equals("/register")) {
                id = "opr" + ++m_lastId;
                m_operators.put(id, (ObjectNode) body.deepCopy());
                reply.put("oprnotificationid", id).put("registrationidstatus", "valid");
            } else if (!UPDATES.contains(path) && !path.equals("/unregister")) {
                status = 404;
                reply.put("message", "NotFound");
            } else if (!m_operators.containsKey(id)) {
                status = 404;
                reply.put("message", "OperatorNotRegistered");
            } else if (path.equals("/unregister")) {
                m_operators.remove(id);
            } else {
                m_operators.get(id).setAll((ObjectNode) body);
            }
        }
        byte[] bytes = s_mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
