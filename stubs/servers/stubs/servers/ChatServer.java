/*
 * Stand-in for a chat server (Mibew 2 or Live Helper Chat, with the client-interface plugin), which
 * can't be had here: the API under <url>/index.php/wurrd/clientinterface as the app calls it, in
 * either dialect (Mibew 2: access token in the path; Live Helper Chat: header "X-Auth-Token:
 * <deviceuuid>:<access>") and either form (REST verbs, or POST-only), chosen when it is made. It
 * works on state held in memory, seeded from stubs/chatserver-seed.json. A visitor side (the public
 * methods below, and POST /visitor/open, /visitor/message, /visitor/typing) opens threads and talks
 * in them. Errors are a non-2xx status with {"message": code}. Run alone: README.md, "stubs/".
 */
package stubs.servers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class ChatServer {
    public enum Dialect { MIBEW2, LHC }

    public static final String SEED = "stubs/chatserver-seed.json";
    private static final String PREFIX = "/index.php/wurrd/clientinterface";
    private static final ObjectMapper s_mapper = new ObjectMapper();

    private final Dialect m_dialect;
    private final boolean m_usePost;
    private final String m_installationId = UUID.randomUUID().toString();
    private String m_name;
    private final String m_email;
    private final List<Operator> m_operators;
    private final JsonNode m_cannedResponses;
    private String m_apiVersion;
    private String m_interfaceVersion;
    private long m_accessLifetime = 3600;
    private long m_refreshLifetime = 30 * 24 * 3600;
    private final Map<String, Session> m_sessions = new LinkedHashMap<>();
    private final Map<Long, ChatThread> m_threads = new LinkedHashMap<>();
    private long m_revision;
    private long m_lastMessageId;
    private long m_lastFootPrintId;
    private HttpServer m_server;

    public ChatServer(Dialect dialect, boolean usePost) throws IOException {
        this(dialect, usePost, SEED);
    }

    public ChatServer(Dialect dialect, boolean usePost, String seedFile) throws IOException {
        m_dialect = dialect;
        m_usePost = usePost;
        // The lowest versions that give every feature the app gates on them
        m_apiVersion = dialect == Dialect.LHC ? "1003" : "1005";
        m_interfaceVersion = dialect == Dialect.LHC ? "1.0.3" : "1.0.5";
        JsonNode seed = s_mapper.readTree(new File(seedFile));
        m_name = seed.path("name").asText();
        m_email = seed.path("email").asText();
        m_operators = Arrays.asList(s_mapper.treeToValue(seed.path("operators"), Operator[].class));
        m_cannedResponses = seed.path("cannedresponses");
    }

    public static void main(String[] args) throws IOException {
        Dialect dialect = Dialect.MIBEW2;
        boolean usePost = false;
        int port = 0;
        String seed = SEED;
        for (String arg : args) {
            if (arg.equals("lhc")) {
                dialect = Dialect.LHC;
            } else if (arg.equals("post")) {
                usePost = true;
            } else if (arg.matches("\\d+")) {
                port = Integer.parseInt(arg);
            } else if (!arg.equals("mibew2")) {
                seed = arg;
            }
        }
        ChatServer server = new ChatServer(dialect, usePost, seed).start(port);
        System.out.println(dialect + (usePost ? " (POST only)" : "") + " chat server at " + server.getURL());
        for (Operator operator : server.m_operators) {
            System.out.println("  operator " + operator.username + " / " + operator.password + " (" + operator.commonname + ")");
        }
    }

    /** Listens on 127.0.0.1 at the port, or at a free one for 0. */
    public synchronized ChatServer start(int port) throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        m_server.createContext("/", this::serve);
        m_server.start();
        return this;
    }

    public void stop() {
        m_server.stop(0);
    }

    /** The address an operator enters as the chat server's URL. */
    public String getURL() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    // Visitor side and test controls
    // -------------------------------

    /** A visitor opens a chat (state 0, queue) with a footprint of the page, if given. */
    public synchronized long openThread(String visitorName, String message, String page) {
        ChatThread thread = new ChatThread();
        thread.threadid = m_threads.size() + 1;
        thread.token = ThreadLocalRandom.current().nextInt(1, 100000);
        thread.userid = "visitor" + thread.threadid;
        thread.username = visitorName;
        thread.totaltime = now();
        thread.waitingtime = thread.totaltime;
        thread.firstmessage = message == null ? "" : message;
        m_threads.put(thread.threadid, thread);
        if (page != null) {
            addFootprint(thread.threadid, page);
        }
        if (message != null) {
            visitorSays(thread.threadid, message);
        }
        bump(thread);
        return thread.threadid;
    }

    public synchronized long visitorSays(long threadId, String text) {
        ChatThread thread = m_threads.get(threadId);
        thread.visitortyping = false;
        return addMessage(thread, 1, thread.username, text, 0L);
    }

    /** The server adds a message of another kind (3 for operators, 4 info) to the chat. */
    public synchronized long serverSays(long threadId, int kind, String text) {
        return addMessage(m_threads.get(threadId), kind, "", text, 0L);
    }

    /** An operator the server no longer has (their account deleted) wrote this: kind 2, their name, no operator id. */
    public synchronized long formerOperatorSays(long threadId, String name, String text) {
        return addMessage(m_threads.get(threadId), 2, name, text, null);
    }

    public synchronized void setVisitorTyping(long threadId, boolean typing) {
        m_threads.get(threadId).visitortyping = typing;
    }

    public synchronized long addFootprint(long threadId, String page) {
        FootPrint footPrint = new FootPrint();
        footPrint.footprintid = ++m_lastFootPrintId;
        footPrint.time = now();
        footPrint.page = page;
        m_threads.get(threadId).footprints.add(footPrint);
        return footPrint.footprintid;
    }

    /** Another operator takes the chat, as if from their own client. */
    public synchronized void assignThread(long threadId, String username) {
        assign(m_threads.get(threadId), getOperator(username));
    }

    /** The server no longer has the chat's operator (their account deleted): the chat keeps its state, with no agent. */
    public synchronized void dropAgent(long threadId) {
        ChatThread thread = m_threads.get(threadId);
        thread.agentid = null;
        thread.agentname = "";
        bump(thread);
    }

    /** Ends every access token now; the client still believes them valid. */
    public synchronized void expireAccessTokens() {
        for (Session session : m_sessions.values()) {
            session.accessexpire = now() - 1;
        }
    }

    /** Lifetimes, in seconds, of the tokens issued from now on. */
    public synchronized void setTokenLifetimes(long accessSeconds, long refreshSeconds) {
        m_accessLifetime = accessSeconds;
        m_refreshLifetime = refreshSeconds;
    }

    public synchronized void setName(String name) {
        m_name = name;
    }

    public synchronized void addCannedResponse(long id, String title, String response) {
        ((ArrayNode) m_cannedResponses).addObject().put("id", id).put("locale", "en").put("groupid", 0)
                .put("title", title).put("response", response);
    }

    public synchronized void setApiVersion(String apiVersion) {
        m_apiVersion = apiVersion;
    }

    public synchronized void setInterfaceVersion(String interfaceVersion) {
        m_interfaceVersion = interfaceVersion;
    }

    public synchronized ChatThread getThread(long threadId) {
        return m_threads.get(threadId);
    }

    public synchronized List<Session> getSessions() {
        return new ArrayList<>(m_sessions.values());
    }

    public Operator getOperator(String username) {
        for (Operator operator : m_operators) {
            if (operator.username.equals(username)) {
                return operator;
            }
        }
        return null;
    }

    // The API
    // -------

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        try {
            JsonNode body = s_mapper.readTree(exchange.getRequestBody());
            synchronized (this) {
                reply = s_mapper.writeValueAsBytes(route(exchange, body == null ? MissingNode.getInstance() : body));
            }
        } catch (Failure failure) {
            status = failure.m_status;
            reply = s_mapper.writeValueAsBytes(Collections.singletonMap("message", failure.getMessage()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 400;
            reply = s_mapper.writeValueAsBytes(Collections.singletonMap("message", "BadRequest"));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private Object route(HttpExchange exchange, JsonNode body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/visitor/")) {
            return visitor(path.substring("/visitor/".length()), body);
        }
        if (!path.startsWith(PREFIX)) {
            throw new Failure(404, "NotFound");
        }
        List<String> s = new ArrayList<>();
        for (String segment : path.substring(PREFIX.length()).split("/")) {
            if (!segment.isEmpty()) {
                s.add(segment);
            }
        }
        String a = at(s, 0), b = at(s, 1), c = at(s, 2), last = at(s, s.size() - 1);

        if (a.equals("serverinfo") && b.isEmpty()) {
            expect(method, "GET");
            return success().put("apiversion", m_apiVersion).put("chatplatform", platform()).put("usepost", m_usePost);
        }
        if (a.equals("serverinfo") && b.equals("details")) {
            expect(method, "GET");
            auth(exchange, c, true);
            return success().setAll(serverInfo());
        }
        if (a.equals("notification") && b.equals("bulkcheckforupdates")) {
            expect(method, "POST");
            return poll(body);
        }
        if (!a.equals("operator")) {
            throw new Failure(404, "NotFound");
        }
        if (b.equals("login")) {
            expect(method, "PUT");
            return login(body);
        }
        if (b.equals("details")) {
            expect(method, "GET");
            ObjectNode reply = s_mapper.valueToTree(auth(exchange, c, true).operator);
            return reply.put("message", "Success");
        }
        if (b.equals("refreshaccess")) {
            expect(method, "PUT");
            Session session = auth(exchange, c, false);
            String refreshToken = m_dialect == Dialect.LHC ? body.path("refreshtoken").asText() : at(s, 3);
            if (!refreshToken.equals(session.refreshtoken) || session.refreshexpire <= now()) {
                throw new Failure(401, "InvalidRefreshToken");
            }
            issueTokens(session);
            ObjectNode reply = s_mapper.valueToTree(session);
            return reply.put("message", "Success");
        }
        if (b.equals("logout")) {
            expect(method, "DELETE");
            m_sessions.remove(auth(exchange, c, false).accesstoken);
            return success();
        }
        if (b.equals("cannedresponses")) {
            expect(method, "GET");
            auth(exchange, last, true);
            return success().set("cannedresponses", m_cannedResponses);
        }
        if (b.equals("users") && c.equals("updatethreads")) {
            expect(method, "GET");
            auth(exchange, last, true);
            long revision = Long.parseLong(at(s, 3));
            List<ChatThread> threads = new ArrayList<>();
            for (ChatThread thread : m_threads.values()) {
                if (thread.revision > revision) {
                    threads.add(thread);
                }
            }
            return success().put("lastrevision", m_revision).putPOJO("threads", threads);
        }
        if (b.equals("threads") && c.equals("post")) {
            expect(method, "POST");
            return post(auth(exchange, last, true).operator, body);
        }
        if (b.equals("threads") && c.equals("updatemessages") && m_dialect == Dialect.MIBEW2) {
            expect(method, "GET");
            auth(exchange, last, true);
            return newMessages(s_mapper.readTree(query(exchange, "threads")));
        }
        if (b.equals("threads") && c.equals("bulkupdatemessages") && m_dialect == Dialect.LHC) {
            expect(method, "POST");
            auth(exchange, last, true);
            return newMessages(firstArray(body));
        }
        if (b.equals("threads") && (c.equals("start") || c.equals("close") || c.equals("ping"))) {
            expect(method, "PUT");
            Operator operator = auth(exchange, last, true).operator;
            ChatThread thread = m_threads.get(Long.parseLong(at(s, 3)));
            if (thread == null || (m_dialect == Dialect.MIBEW2 && !at(s, 4).equals(String.valueOf(thread.token)))) {
                throw new Failure(404, "WrongThread");
            }
            if (c.equals("start")) {
                return start(operator, thread, "true".equals(query(exchange, "force")));
            }
            if (c.equals("close")) {
                thread.state = 3;
                bump(thread);
                return success();
            }
            thread.operatortyping = Boolean.parseBoolean(at(s, m_dialect == Dialect.LHC ? 4 : 5));
            return success().put("usertyping", thread.visitortyping).put("threadstate", thread.state)
                    .put("threadagentid", thread.agentid)
                    .put("canpost", thread.state == 2 && Long.valueOf(operator.operatorid).equals(thread.agentid));
        }
        throw new Failure(404, "NotFound");
    }

    private Object login(JsonNode body) {
        Operator operator = getOperator(body.path("username").asText());
        if (operator == null || !operator.password.equals(body.path("password").asText())) {
            throw new Failure(401, "BadUsernameOrPassword");
        }
        final String deviceUUID = body.path("deviceuuid").asText();
        // One session per operator and device: a new login ends the device's earlier one
        m_sessions.values().removeIf(old -> old.operator == operator && old.deviceuuid.equals(deviceUUID));
        Session session = new Session();
        session.operator = operator;
        session.deviceuuid = deviceUUID;
        session.device = ((ObjectNode) body.deepCopy()).without("password");
        issueTokens(session);
        ObjectNode reply = success();
        reply.putPOJO("operator", operator);
        reply.set("server", serverInfo());
        return reply.putPOJO("authorization", session);
    }

    private Object start(Operator operator, ChatThread thread, boolean force) {
        if (thread.state == 3 || thread.state == 5) {
            throw new Failure(403, "CannotTakeThread");
        }
        if (thread.state == 2 && !Long.valueOf(operator.operatorid).equals(thread.agentid)) {
            if (!force) {
                throw new Failure(409, "ConfirmTakeover");
            }
            if (!operator.cantakeover) {
                throw new Failure(403, "CannotTakeover");
            }
        }
        assign(thread, operator);
        return success();
    }

    private Object post(Operator operator, JsonNode body) {
        ObjectNode reply = success();
        ArrayNode threadConfirmations = reply.putArray("threadconfirmations");
        for (JsonNode posted : body.path("threadmessages")) {
            ChatThread thread = thread(posted);
            if (thread == null) {
                continue;
            }
            ArrayNode confirmations = threadConfirmations.addObject().put("threadid", thread.threadid)
                    .putArray("confirmations");
            for (JsonNode message : posted.path("messages")) {
                long id = addMessage(thread, 2, operator.commonname, message.path("message").asText(), operator.operatorid);
                confirmations.addObject().put("clientmessageid", message.path("clientmessageid").asLong())
                        .put("servermessageid", id);
            }
        }
        return reply;
    }

    private Object newMessages(JsonNode requests) {
        boolean footprints = m_dialect == Dialect.LHC && Integer.parseInt(m_apiVersion) >= 1003;
        ObjectNode reply = success();
        ArrayNode threadMessages = reply.putArray("threadmessages");
        for (JsonNode request : requests) {
            ChatThread thread = thread(request);
            if (thread == null) {
                continue;
            }
            List<Message> messages = new ArrayList<>();
            for (Message message : thread.messages) {
                if (message.id > request.path("lastid").asLong()) {
                    messages.add(message);
                }
            }
            ObjectNode entry = threadMessages.addObject().put("threadid", thread.threadid)
                    .put("lastid", lastMessageId(thread)).put("lastfootprintid", lastFootPrintId(thread))
                    .putPOJO("messages", messages);
            if (footprints && request.has("lastfootprintid")) {
                List<FootPrint> newFootPrints = new ArrayList<>();
                for (FootPrint footPrint : thread.footprints) {
                    if (footPrint.footprintid > request.path("lastfootprintid").asLong()) {
                        newFootPrints.add(footPrint);
                    }
                }
                entry.putPOJO("footprints", newFootPrints);
            }
        }
        return reply;
    }

    private Object poll(JsonNode body) {
        ObjectNode reply = success();
        ArrayNode notifications = reply.putArray("notificationlist");
        for (JsonNode state : firstArray(body)) {
            String token = state.path("accesstoken").asText();
            Session session = m_sessions.get(token);
            ObjectNode notification = notifications.addObject().put("accesstoken", token);
            if (session == null || session.accessexpire <= now()) {
                notification.put("message", session == null ? "InvalidAccessToken" : "ExpiredAccessToken");
                continue;
            }
            ArrayNode active = notification.put("message", "Success").put("threadrevision", m_revision)
                    .putArray("activethreads");
            for (JsonNode activeThread : state.path("activethreads")) {
                ChatThread thread = thread(activeThread);
                if (thread != null) {
                    active.addObject().put("threadid", thread.threadid).put("lastid", lastMessageId(thread))
                            .put("lastfootprintid", lastFootPrintId(thread));
                }
            }
        }
        return reply;
    }

    private Object visitor(String action, JsonNode body) {
        long threadId = body.path("threadid").asLong();
        if (action.equals("open")) {
            return s_mapper.createObjectNode().put("threadid",
                    openThread(body.path("name").asText("Visitor"), body.path("message").asText(null), body.path("page").asText(null)));
        }
        if (action.equals("message")) {
            return s_mapper.createObjectNode().put("id", visitorSays(threadId, body.path("message").asText()));
        }
        if (action.equals("typing")) {
            setVisitorTyping(threadId, body.path("typing").asBoolean());
            return success();
        }
        throw new Failure(404, "NotFound");
    }

    // Helpers
    // -------

    private Session auth(HttpExchange exchange, String pathToken, boolean checkExpiry) {
        String token = pathToken;
        String deviceUUID = null;
        if (m_dialect == Dialect.LHC) {
            String header = String.valueOf(exchange.getRequestHeaders().getFirst("X-Auth-Token"));
            int colon = header.lastIndexOf(':');
            deviceUUID = header.substring(0, Math.max(colon, 0));
            token = header.substring(colon + 1);
        }
        Session session = m_sessions.get(token);
        if (session == null || (deviceUUID != null && !deviceUUID.equals(session.deviceuuid))) {
            throw new Failure(401, "InvalidAccessToken");
        }
        if (checkExpiry && session.accessexpire <= now()) {
            throw new Failure(401, "ExpiredAccessToken");
        }
        return session;
    }

    /** A POST-only server takes every call but the reading ones as POST. */
    private void expect(String method, String restMethod) {
        String expected = m_usePost && !restMethod.equals("GET") ? "POST" : restMethod;
        if (!expected.equals(method)) {
            throw new Failure(405, "MethodNotAllowed");
        }
    }

    private void issueTokens(Session session) {
        m_sessions.remove(session.accesstoken);
        session.accesscreated = now();
        session.accessexpire = session.accesscreated + m_accessLifetime;
        session.accesstoken = UUID.randomUUID().toString().replace("-", "");
        session.refreshcreated = session.accesscreated;
        session.refreshexpire = session.refreshcreated + m_refreshLifetime;
        session.refreshtoken = UUID.randomUUID().toString().replace("-", "");
        m_sessions.put(session.accesstoken, session);
    }

    private void assign(ChatThread thread, Operator operator) {
        thread.state = 2;
        thread.agentid = operator.operatorid;
        thread.agentname = operator.commonname;
        bump(thread);
    }

    /** Each change of a thread gives it the next revision; the thread list is what changed since. */
    private void bump(ChatThread thread) {
        thread.revision = ++m_revision;
    }

    private long addMessage(ChatThread thread, int kind, String name, String text, Long agentId) {
        Message message = new Message();
        message.id = ++m_lastMessageId;
        message.kind = kind;
        message.created = now();
        message.name = name;
        message.message = text;
        message.agentid = agentId;
        thread.messages.add(message);
        return message.id;
    }

    /** The thread a request names, if its token is right (Mibew 2 sends one; Live Helper Chat doesn't). */
    private ChatThread thread(JsonNode reference) {
        ChatThread thread = m_threads.get(reference.path("threadid").asLong());
        if (thread != null && m_dialect == Dialect.MIBEW2 && reference.path("token").asInt() != thread.token) {
            return null;
        }
        return thread;
    }

    private static long lastMessageId(ChatThread thread) {
        return thread.messages.isEmpty() ? 0 : thread.messages.get(thread.messages.size() - 1).id;
    }

    private static long lastFootPrintId(ChatThread thread) {
        return thread.footprints.isEmpty() ? 0 : thread.footprints.get(thread.footprints.size() - 1).footprintid;
    }

    private ObjectNode serverInfo() {
        ObjectNode info = s_mapper.createObjectNode().put("name", m_name);
        info.put(m_dialect == Dialect.LHC ? "chatplatformversion" : "mibewversion", m_dialect == Dialect.LHC ? "2.52" : "2.2.0");
        return info.put("apiversion", m_apiVersion).put("interfaceversion", m_interfaceVersion)
                .put("installationid", m_installationId).put("authapiversion", "1000").put("chatplatform", platform())
                .put("email", m_email).put("usepost", m_usePost).put("logourl", "");
    }

    private String platform() {
        return m_dialect == Dialect.LHC ? "livehelperchat" : "mibew";
    }

    private static ObjectNode success() {
        return s_mapper.createObjectNode().put("message", "Success");
    }

    /** The list in a body: Mibew 2 sends it bare, Live Helper Chat wrapped in an object. */
    private static JsonNode firstArray(JsonNode body) {
        if (body.isArray()) {
            return body;
        }
        for (JsonNode value : body) {
            if (value.isArray()) {
                return value;
            }
        }
        return s_mapper.createArrayNode();
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static String at(List<String> segments, int index) {
        return index >= 0 && index < segments.size() ? segments.get(index) : "";
    }

    /** Read through Calendar, as the app's AccessTokenCurator does, so both sides share one clock. */
    private static long now() {
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    private static class Failure extends RuntimeException {
        private final int m_status;

        Failure(int status, String message) {
            super(message);
            m_status = status;
        }
    }

    // State, public for tests to read; the fields are named as the JSON the app reads
    // --------------------------------------------------------------------------------

    public static class Operator {
        public long operatorid;
        public String username;
        public String localename;
        public String commonname;
        public String email;
        public String avatarurl;
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY) public String password;
        @JsonProperty(access = JsonProperty.Access.WRITE_ONLY) public boolean cantakeover;
    }

    /** A login on a device; its token fields are the login's "authorization". */
    public static class Session {
        public String accesstoken;
        public long accessexpire;
        public long accesscreated;
        public String refreshtoken;
        public long refreshexpire;
        public long refreshcreated;
        @JsonIgnore public Operator operator;
        @JsonIgnore public String deviceuuid;
        @JsonIgnore public JsonNode device;
    }

    /** A thread of the thread list. States: 0 queue, 1 waiting, 2 chatting, 3 closed, 5 left. No agent: agentid 0, or null for one the server no longer has. */
    public static class ChatThread {
        public long threadid;
        public int token;
        public String userid;
        public String username;
        public String userip = "127.0.0.1";
        public String remote = "127.0.0.1";
        public String useragent = "Visitor";
        public Long agentid = 0L;
        public String agentname = "";
        public boolean canopen = true;
        public boolean canview = true;
        public boolean canban;
        public boolean ban;
        public int state;
        public long totaltime;
        public long waitingtime;
        public String firstmessage;
        public String locale = "en";
        public long groupid;
        @JsonIgnore public long revision;
        @JsonIgnore public boolean visitortyping;
        @JsonIgnore public boolean operatortyping;
        @JsonIgnore public final List<Message> messages = new ArrayList<>();
        @JsonIgnore public final List<FootPrint> footprints = new ArrayList<>();
    }

    /** Kinds: 1 visitor, 2 operator, 3 for operators, 4 info. agentid: the operator's, 0 for none, null for one the server no longer has. */
    public static class Message {
        public long id;
        public int kind;
        public long created;
        public String name;
        public String message;
        public Long agentid;
    }

    public static class FootPrint {
        public long footprintid;
        public long time;
        public String page;
    }
}
