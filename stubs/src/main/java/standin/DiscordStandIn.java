package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for Discord (which can't be reached here): one guild from guild.json held in memory,
 * served on 127.0.0.1 through the REST routes (API v10) and the gateway that the plug-in's JDA
 * uses. What the bot does in the guild is printed.
 */
public class DiscordStandIn extends Dispatcher {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private final String token;
    private final ObjectNode guild;
    private final ObjectNode bot;
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> members = new LinkedHashMap<>();
    private final Map<String, List<String>> sentMessages = new LinkedHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(9000000);
    private final MockWebServer server = new MockWebServer();

    public DiscordStandIn(int port) throws IOException {
        JsonNode data = JSON.readTree(DiscordStandIn.class.getResourceAsStream("/guild.json"));
        token = data.get("token").asText();
        guild = (ObjectNode) data.get("guild");
        ArrayNode roles = guild.putArray("roles");
        for (JsonNode role : data.get("roles")) {
            roles.add(((ObjectNode) role).put("position", data.get("roles").size() - 1 - roles.size())
                    .put("permissions", role.path("permissions").asText("0")).put("color", 0));
        }
        ObjectNode botUser = null;
        for (JsonNode entry : data.get("users")) {
            ObjectNode user = ((ObjectNode) entry).put("discriminator", "0");
            JsonNode memberRoles = user.remove("roles");
            users.put(user.get("id").asText(), user);
            if (user.path("bot").asBoolean()) botUser = user;
            if (memberRoles != null) {
                ObjectNode member = JSON.createObjectNode().put("joined_at", OffsetDateTime.now().toString());
                member.set("user", user);
                member.set("roles", memberRoles);
                members.put(user.get("id").asText(), member.putNull("nick"));
            }
        }
        bot = botUser;
        SERVER_LOG.setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The address for discord_api_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void close() throws IOException {
        server.shutdown();
    }

    /** Whether a bot is logged in through the gateway. */
    public boolean connected() {
        return !sessions.isEmpty();
    }

    public synchronized Set<String> roles(String userId) {
        Set<String> roles = new TreeSet<>();
        members.get(userId).get("roles").forEach(role -> roles.add(role.asText()));
        return roles;
    }

    public synchronized String nick(String userId) {
        return members.get(userId).get("nick").textValue();
    }

    /** What the bot sent the user by direct message. */
    public synchronized List<String> messages(String userId) {
        return new ArrayList<>(sentMessages.getOrDefault(userId, List.of()));
    }

    /** Sends the bot a direct message from the user, member of the guild or not. */
    public synchronized void dm(String userId, String text) {
        ObjectNode message = message(dmChannel(userId), users.get(userId), text);
        System.out.println("[discord] " + users.get(userId).get("username").asText() + " an Bot: " + text);
        sessions.forEach(session -> session.dispatch("MESSAGE_CREATE", message));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        // Gateway upgrades skip this check and IDENTIFY below never reads a token, so a wrong
        // token is refused only through REST; Discord instead closes the gateway with code 4004.
        if (!("Bot " + token).equals(request.getHeader("Authorization"))) return error(401, 0, "401: Unauthorized");
        String path = request.getRequestUrl().encodedPath();
        String[] part = path.split("/");
        String route = request.getMethod() + " " + path.replaceAll("\\d+", "#");
        JsonNode body = read(request.getBody().readUtf8());
        if (route.startsWith("GET /users/")) {
            ObjectNode user = route.endsWith("@me") ? bot : users.get(part[2]);
            return user != null ? ok(user) : error(404, 10013, "Unknown User");
        }
        if (route.equals("POST /users/@me/channels")) {
            String recipient = body.get("recipient_id").asText();
            ObjectNode channel = JSON.createObjectNode().put("id", dmChannel(recipient)).put("type", 1);
            channel.putArray("recipients").add(users.get(recipient));
            return ok(channel);
        }
        if (route.equals("POST /channels/#/messages")) {
            String recipient = String.valueOf(Long.parseLong(part[2]) - 500000);
            if (!users.containsKey(recipient)) return error(404, 10003, "Unknown Channel");
            String text = body.path("content").asText();
            sentMessages.computeIfAbsent(recipient, id -> new ArrayList<>()).add(text);
            System.out.println("[discord] Bot an " + users.get(recipient).get("username").asText() + ": " + text);
            return ok(message(part[2], bot, text));
        }
        if (!route.contains(" /guilds/#/members/#")) return unknown(route);
        if (!part[2].equals(guild.get("id").asText())) return error(404, 10004, "Unknown Guild");
        ObjectNode member = members.get(part[4]);
        if (member == null) return error(404, 10007, "Unknown Member");
        String name = member.get("user").get("username").asText();
        switch (route) {
            // Roles change without the permission and role-order checks Discord applies, which
            // answer 403 for a role above the bot's highest; adding a role already held or
            // removing one not held still answers 204.
            case "PUT /guilds/#/members/#/roles/#", "DELETE /guilds/#/members/#/roles/#" -> {
                JsonNode role = role(part[6]);
                if (role == null) return error(404, 10011, "Unknown Role");
                Set<String> roles = roles(part[4]);
                boolean add = route.startsWith("PUT");
                if (add ? roles.add(part[6]) : roles.remove(part[6])) {
                    System.out.println("[discord] " + name + ": Rolle " + (add ? "+" : "-") + role.get("name").asText());
                }
                ArrayNode array = member.putArray("roles");
                roles.forEach(array::add);
                return new MockResponse().setResponseCode(204);
            }
            case "PATCH /guilds/#/members/#" -> {
                // Any member's nickname is changed without Discord's manage-nicknames check; an
                // empty or null nick clears it, as on Discord.
                if (body.has("nick")) {
                    String nick = body.get("nick").asText("");
                    member.put("nick", nick.isEmpty() ? null : nick);
                    System.out.println("[discord] " + name + ": Nickname " + (nick.isEmpty() ? "entfernt" : nick));
                }
                return ok(member);
            }
            case "GET /guilds/#/members/#" -> {
                return ok(member);
            }
            default -> {
                return unknown(route);
            }
        }
    }

    private static MockResponse unknown(String route) {
        System.out.println("[discord] unbekannte Anfrage: " + route);
        return error(404, 0, "404: Not Found");
    }

    private JsonNode role(String id) {
        for (JsonNode role : guild.get("roles")) {
            if (role.get("id").asText().equals(id)) return role;
        }
        return null;
    }

    /** A user's DM channel id is his id plus 500000. */
    private static String dmChannel(String userId) {
        return String.valueOf(Long.parseLong(userId) + 500000);
    }

    private ObjectNode message(String channelId, JsonNode author, String text) {
        ObjectNode message = JSON.createObjectNode().put("id", String.valueOf(ids.incrementAndGet()))
                .put("channel_id", channelId).put("content", text).put("type", 0)
                .put("timestamp", OffsetDateTime.now().toString());
        message.set("author", author);
        message.putArray("mentions");
        message.putArray("mention_roles");
        return message;
    }

    private static JsonNode read(String text) {
        try {
            return text.isEmpty() ? JSON.createObjectNode() : JSON.readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MockResponse ok(JsonNode json) {
        return new MockResponse().setBody(json.toString());
    }

    private static MockResponse error(int status, int code, String message) {
        return ok(JSON.createObjectNode().put("code", code).put("message", message)).setResponseCode(status);
    }

    /** One gateway connection: HELLO, IDENTIFY answered by READY and GUILD_CREATE, heartbeats, events. */
    private class Session extends WebSocketListener {
        private WebSocket socket;
        private int sequence;

        @Override
        public void onOpen(WebSocket socket, Response response) {
            this.socket = socket;
            socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonNode payload = read(text);
            int op = payload.get("op").asInt();
            // Only heartbeats and IDENTIFY get an answer; RESUME and other opcodes are ignored
            // here, where Discord answers RESUME with RESUMED or INVALID_SESSION.
            if (op == 1) socket.send("{\"op\":11}");
            if (op != 2) return;
            synchronized (DiscordStandIn.this) {
                ObjectNode ready = JSON.createObjectNode().put("v", 10).put("session_id", "stand-in");
                ready.set("user", bot);
                ready.putArray("guilds").addObject().put("id", guild.get("id").asText()).put("unavailable", true);
                ready.putArray("private_channels");
                dispatch("READY", ready);
                ObjectNode created = guild.deepCopy().put("unavailable", false).put("member_count", members.size());
                created.putArray("members").addAll(new ArrayList<JsonNode>(members.values()));
                for (String key : List.of("channels", "threads", "emojis", "voice_states", "guild_scheduled_events")) {
                    created.putArray(key);
                }
                dispatch("GUILD_CREATE", created);
                sessions.add(this);
                System.out.println("[discord] Bot " + bot.get("username").asText() + " angemeldet");
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            sessions.remove(this);
            socket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable error, Response response) {
            sessions.remove(this);
        }

        synchronized void dispatch(String type, JsonNode data) {
            ObjectNode payload = JSON.createObjectNode().put("op", 0).put("s", ++sequence).put("t", type);
            payload.set("d", data);
            socket.send(payload.toString());
        }
    }
}
