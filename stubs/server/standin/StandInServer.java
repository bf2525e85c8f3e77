// Stand-in for the app's server (written for this project): see the class comment below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the app's server, written for this project, for the tests and the app's local
 * start. It answers every request of shared/API.md from state kept in memory: a directory of phone
 * numbers and email addresses, verification codes, access tokens, messages with their content,
 * groups, settings, SOS records and timers, background locations. It listens on 127.0.0.1 on a
 * free port; tests set the state up and read it back through the public methods and fields.
 */
public class StandInServer {

    /** Wrong verification codes after which an account is locked. */
    public static final int MAX_WRONG_CODES = 3;

    /** One person in the directory. "who" in the methods below is the phone number or the email. */
    public static class User {
        public final String phone, email;
        public boolean blocked, locked, sharingLocation, checkInDue;
        public boolean canActivateSOS = true, canActivateSOSTimer = true;
        public String sosPhoneNumber = "112";
        /** yyyy-MM-dd'T'HH:mm:ss while notifications are muted, else null. */
        public String mutedUntil;
        /** Offered to prefill a response form; the last ones given in a response. */
        public String fullName, responseEmailAddress;
        public int checkIns;
        public final Set<String> groups = new LinkedHashSet<>();
        public final List<Msg> messages = new ArrayList<>();
        public final List<double[]> locations = new ArrayList<>();
        public final List<Sos> sosRecords = new ArrayList<>();
        public Timer timer;
        /** Headers of this user's last request, names case-insensitive. */
        public final Map<String, String> lastHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String code;
        int wrongCodes;

        User(String phone, String email) {
            this.phone = phone;
            this.email = email;
        }

        public Sos activeSos() {
            for (Sos s : sosRecords) if (s.active) return s;
            return null;
        }
    }

    /** A message; type 0 voice, 1 and 2 text, 3 SOS (HTML), 6 picture. */
    public static class Msg {
        public final int id, type;
        public final User owner;
        public String title, text;
        public byte[] content;
        public String contentType;
        public Date sent = new Date();
        public boolean read, acknowledged, responded, overrideSilent;
        public boolean requireAcknowledgement, requireResponse;
        public boolean responseRequireFullName, responseRequireEmailAddress, responseRequireComment, responseRequireLocation;
        /** What the response carried. */
        public String fullName, emailAddress, comment, location;

        Msg(int id, int type, User owner) {
            this.id = id;
            this.type = type;
            this.owner = owner;
        }
    }

    public static class Sos {
        public final int id;
        public final User owner;
        public boolean active = true;
        public final String audioPassword = UUID.randomUUID().toString();
        /** latitude, longitude, accuracy */
        public final List<double[]> locations = new ArrayList<>();

        Sos(int id, User owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static class Timer {
        public final int id;
        public final String reason;
        public long endsAtMillis;
        public boolean active = true;

        Timer(int id, int seconds, String reason) {
            this.id = id;
            this.reason = reason;
            endsAtMillis = System.currentTimeMillis() + seconds * 1000L;
        }

        public int remainingSeconds() {
            return (int) Math.max(0, (endsAtMillis - System.currentTimeMillis() + 999) / 1000);
        }

        public boolean running() {
            return active && remainingSeconds() > 0;
        }
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** Tokens of rejected devices and the status their requests get. */
    private final Map<String, Integer> rejected = new HashMap<>();
    private final Map<String, String> knownGroups = new LinkedHashMap<>();
    private final Map<Integer, Msg> messages = new HashMap<>();
    private final Map<Integer, Sos> sosRecords = new HashMap<>();
    private int nextId = 1;
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);

    /** Starts listening on a free port of 127.0.0.1. */
    public StandInServer() throws IOException {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** "http://127.0.0.1:port", no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // Set-up and inspection for tests

    /** Adds a person who may register with the phone number and/or the email (either may be null). */
    public synchronized User addUser(String phone, String email) {
        User u = new User(phone, email);
        users.add(u);
        return u;
    }

    public synchronized User user(String who) {
        for (User u : users)
            if (who.equals(u.phone) || who.equals(u.email)) return u;
        return null;
    }

    public synchronized void block(String who) {
        user(who).blocked = true;
    }

    /** The verification code last sent to this number or address, or null. */
    public synchronized String lastCodeFor(String who) {
        return user(who).code;
    }

    /** Registers straight away and returns a new access token. */
    public synchronized String register(String who) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user(who));
        return token;
    }

    public synchronized boolean isTokenValid(String token) {
        return tokens.containsKey(token);
    }

    /** Rejects the user's devices: their requests get status (401 or 410) from now on. */
    public synchronized void rejectDevice(String who, int status) {
        User u = user(who);
        tokens.entrySet().removeIf(e -> {
            if (e.getValue() != u) return false;
            rejected.put(e.getKey(), status);
            return true;
        });
    }

    /** Makes a group known, so it can be joined by name. */
    public synchronized void addGroup(String name, String friendlyName) {
        knownGroups.put(name, friendlyName);
    }

    public synchronized void makeCheckInDue(String who) {
        user(who).checkInDue = true;
    }

    public synchronized void setSosFeatures(String who, boolean canActivateSOS, boolean canActivateSOSTimer, String phoneNumber) {
        User u = user(who);
        u.canActivateSOS = canActivateSOS;
        u.canActivateSOSTimer = canActivateSOSTimer;
        u.sosPhoneNumber = phoneNumber;
    }

    /** Adds a message with content made from the text: text, HTML (SOS), a short sound or a small picture. */
    public synchronized Msg addMessage(String who, int type, String title, String text) {
        User u = user(who);
        Msg m = new Msg(nextId++, type, u);
        m.title = title;
        m.text = text;
        switch (type) {
            case 0: m.content = wav(); m.contentType = "audio/wav"; break;
            case 3: m.content = utf8("<html><body><h2>SOS</h2><p>" + text + "</p></body></html>"); m.contentType = "text/html; charset=utf-8"; break;
            case 6: m.content = png(); m.contentType = "image/png"; break;
            default: m.content = utf8(text); m.contentType = "text/plain; charset=utf-8";
        }
        u.messages.add(0, m);
        messages.put(m.id, m);
        return m;
    }

    public synchronized Msg message(int id) {
        return messages.get(id);
    }

    public synchronized String lastHeader(String who, String name) {
        return user(who).lastHeaders.get(name);
    }

    /** The data of the push that announces this message, as NotificationService reads it. */
    public synchronized Map<String, String> pushDataFor(int messageId) {
        Msg m = messages.get(messageId);
        int unread = 0;
        for (Msg o : m.owner.messages) if (!o.read) unread++;
        Map<String, String> data = new HashMap<>();
        data.put("messageType", String.valueOf(m.type));
        data.put("title", m.title);
        data.put("body", m.text);
        data.put("messageId", String.valueOf(m.id));
        data.put("unreadMessageCount", String.valueOf(unread));
        data.put("messageDetailsUrl", baseUrl() + "/api/v2/messages/" + m.id);
        data.put("overrideSilent", String.valueOf(m.overrideSilent));
        return data;
    }

    // HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] in = ex.getRequestBody().readAllBytes();
            JSONObject body = in.length > 0 ? new JSONObject(new String(in, StandardCharsets.UTF_8)) : new JSONObject();
            if (method.equals("POST") && path.equals("/api/v2/users")) {
                send(ex, 200, register(ex, body));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            User u = tokens.get(token);
            if (u == null) {
                send(ex, rejected.getOrDefault(token, 401), null);
                return;
            }
            remember(u, ex);
            route(ex, u, token, method, path, body);
        } catch (NoSuchElementException e) {
            send(ex, 404, null);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, null);
        }
    }

    private JSONObject register(HttpExchange ex, JSONObject body) throws Exception {
        boolean byPhone = body.has("phoneNumber");
        User u = user(byPhone ? body.getString("phoneNumber") : body.getString("emailAddress"));
        JSONObject out = new JSONObject();
        if (u == null) return out.put("status", byPhone ? "unknownPhoneNumber" : "unknownEmailAddress");
        remember(u, ex);
        if (u.blocked) return out.put("status", "blocked");
        if (u.locked) return out.put("status", "locked");
        if (!body.has("verificationCode")) {
            u.code = String.format(Locale.ENGLISH, "%06d", random.nextInt(1000000));
            return out.put("status", "codeSent");
        }
        if (u.code == null || !u.code.equals(body.getString("verificationCode"))) {
            u.locked = ++u.wrongCodes >= MAX_WRONG_CODES;
            return out.put("status", u.locked ? "locked" : "codeIncorrect");
        }
        u.code = null;
        u.wrongCodes = 0;
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return out.put("status", "registered").put("accessToken", token);
    }

    private void route(HttpExchange ex, User u, String token, String method, String path, JSONObject body) throws Exception {
        String[] parts = path.split("/");
        int id = 0;
        for (String p : parts) if (p.matches("\\d+")) id = Integer.parseInt(p);
        String key = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#");
        switch (key) {
            case "DELETE /api/v2/users":
                tokens.remove(token);
                send(ex, 204, null);
                return;
            case "GET /api/v3/root":
                send(ex, 200, root(u));
                return;
            case "GET /api/v2/messages": {
                JSONArray a = new JSONArray();
                for (Msg m : u.messages) a.put(json(m));
                send(ex, 200, a);
                return;
            }
            case "GET /api/v2/messages/#":
                send(ex, 200, json(msg(u, id)));
                return;
            case "GET /api/v2/messages/#/content": {
                Msg m = msg(u, id);
                ex.getResponseHeaders().set("Content-Type", m.contentType);
                send(ex, 200, m.content);
                return;
            }
            case "PUT /api/v2/messages/#/status":
                msg(u, id).read = body.getBoolean("isRead");
                send(ex, 204, null);
                return;
            case "POST /api/v2/messages/#/acknowledge":
                msg(u, id).acknowledged = true;
                send(ex, 204, null);
                return;
            case "PUT /api/v2/messages/#/response": {
                Msg m = msg(u, id);
                m.responded = true;
                m.fullName = body.optString("fullname", null);
                m.emailAddress = body.optString("emailaddress", null);
                m.comment = body.optString("comment", null);
                m.location = body.optString("location", null);
                if (m.fullName != null) u.fullName = m.fullName;
                if (m.emailAddress != null) u.responseEmailAddress = m.emailAddress;
                send(ex, 204, null);
                return;
            }
            case "POST /api/v2/groups": {
                String name = body.getString("name");
                String friendly = need(knownGroups.get(name));
                u.groups.add(name);
                send(ex, 200, new JSONObject().put("friendlyName", friendly));
                return;
            }
            case "GET /api/v2/groups": {
                JSONArray a = new JSONArray();
                for (String g : u.groups)
                    a.put(new JSONObject().put("friendlyName", knownGroups.get(g)).put("name", g)
                            .put("links", new JSONArray().put(link("delete", "/api/v2/groups/" + URLEncoder.encode(g, "UTF-8").replace("+", "%20")))));
                send(ex, 200, a);
                return;
            }
            case "GET /api/v2/settings":
                send(ex, 200, new JSONObject().put("isSharingLocation", u.sharingLocation)
                        .put("hasMutedNotifications", u.mutedUntil != null).put("notificationsMutedUntil", u.mutedUntil)
                        .put("links", new JSONArray().put(link("groups", "/api/v2/groups"))
                                .put(link("sharinglocation", "/api/v2/settings/sharinglocation"))
                                .put(link("mutenotifications", "/api/v2/settings/mutenotifications"))));
                return;
            case "POST /api/v2/settings/sharinglocation":
            case "DELETE /api/v2/settings/sharinglocation":
                u.sharingLocation = method.equals("POST");
                send(ex, 200, null);
                return;
            case "POST /api/v2/settings/mutenotifications": {
                String until = body.getString("muteUntil");
                u.mutedUntil = until.contains("T") ? until : until + "T00:00:00";
                send(ex, 200, null);
                return;
            }
            case "DELETE /api/v2/settings/mutenotifications":
                u.mutedUntil = null;
                send(ex, 200, null);
                return;
            case "POST /api/v2/checkin":
                need(u.checkInDue ? u : null);
                u.checkInDue = false;
                u.checkIns++;
                send(ex, 200, null);
                return;
            case "POST /api/v2/location":
                u.locations.add(location(body));
                send(ex, 204, null);
                return;
            case "POST /api/v2/sos": {
                Sos s = u.activeSos();
                if (s == null) {
                    s = new Sos(nextId++, u);
                    u.sosRecords.add(s);
                    sosRecords.put(s.id, s);
                }
                if (u.timer != null) u.timer.active = false; // an SOS takes over from the timer
                send(ex, 200, new JSONObject().put("id", s.id)
                        .put("audio", new JSONObject().put("hostname", "127.0.0.1").put("port", 1935)
                                .put("application", "sos").put("username", "sos" + s.id).put("password", s.audioPassword))
                        .put("links", new JSONArray().put(link("update", "/api/v2/sos/" + s.id + "/location"))
                                .put(link("deactivate", "/api/v2/sos/" + s.id))));
                return;
            }
            case "POST /api/v2/sos/#/location":
                ownSos(u, id).locations.add(location(body));
                send(ex, 204, null);
                return;
            case "DELETE /api/v2/sos/#":
                ownSos(u, id).active = false;
                send(ex, 200, null);
                return;
            case "POST /api/v2/sostimer":
                u.timer = new Timer(nextId++, body.getInt("lengthInSeconds"), body.optString("reason", null));
                send(ex, 200, timer(u.timer));
                return;
            case "POST /api/v2/sostimer/#/extend":
                ownTimer(u, id).endsAtMillis += body.getInt("ExtendByMinutes") * 60000L;
                send(ex, 200, null);
                return;
            case "DELETE /api/v2/sostimer/#":
                ownTimer(u, id).active = false;
                send(ex, 200, null);
                return;
        }
        if (method.equals("DELETE") && path.startsWith("/api/v2/groups/") && u.groups.remove(path.substring(15))) {
            send(ex, 200, null);
            return;
        }
        send(ex, 404, null);
    }

    private JSONObject root(User u) throws Exception {
        JSONArray links = new JSONArray().put(link("joingroup", "/api/v2/groups")).put(link("activatesos", "/api/v2/sos"))
                .put(link("messages", "/api/v2/messages")).put(link("settings", "/api/v2/settings"));
        Sos s = u.activeSos();
        if (s != null) links.put(link("sos", "/api/v2/sos/" + s.id));
        if (u.timer != null && u.timer.running()) links.put(link("sostimer", "/api/v2/sostimer/" + u.timer.id));
        if (u.checkInDue) links.put(link("checkin", "/api/v2/checkin"));
        return new JSONObject().put("links", links).put("features", new JSONObject().put("sos", new JSONObject()
                .put("canActivateSOS", u.canActivateSOS).put("canActivateSOSTimer", u.canActivateSOSTimer)
                .put("phoneNumber", u.sosPhoneNumber)));
    }

    private JSONObject json(Msg m) throws Exception {
        String href = "/api/v2/messages/" + m.id;
        JSONArray links = new JSONArray().put(link("content", href + "/content")).put(link("status", href + "/status"));
        if (m.requireAcknowledgement) links.put(link("acknowledge", href + "/acknowledge"));
        if (m.requireResponse) links.put(link("respond", href + "/response"));
        return new JSONObject().put("id", m.id).put("title", m.title).put("isRead", m.read)
                .put("dateSent", sdf.format(m.sent)).put("type", m.type)
                .put("requireAcknowledgement", m.requireAcknowledgement).put("hasAcknowledged", m.acknowledged)
                .put("requireResponse", m.requireResponse).put("hasResponded", m.responded)
                .put("responseRequireFullName", m.responseRequireFullName).put("responseFullName", m.owner.fullName)
                .put("responseRequireEmailAddress", m.responseRequireEmailAddress)
                .put("responseEmailAddress", m.owner.responseEmailAddress != null ? m.owner.responseEmailAddress : m.owner.email)
                .put("responseRequireComment", m.responseRequireComment)
                .put("responseRequireLocation", m.responseRequireLocation)
                .put("links", links);
    }

    private JSONObject timer(Timer t) throws Exception {
        return new JSONObject().put("remainingSeconds", t.active ? t.remainingSeconds() : 0)
                .put("links", new JSONArray().put(link("deactivate", "/api/v2/sostimer/" + t.id))
                        .put(link("extend", "/api/v2/sostimer/" + t.id + "/extend")));
    }

    private static JSONObject link(String rel, String href) throws Exception {
        return new JSONObject().put("rel", rel).put("href", href);
    }

    private static double[] location(JSONObject body) throws Exception {
        return new double[]{body.getDouble("latitude"), body.getDouble("longitude"), body.optDouble("accuracy", 0)};
    }

    private Msg msg(User u, int id) {
        Msg m = need(messages.get(id));
        return need(m.owner == u ? m : null);
    }

    private Sos ownSos(User u, int id) {
        Sos s = need(sosRecords.get(id));
        return need(s.owner == u && s.active ? s : null);
    }

    private Timer ownTimer(User u, int id) {
        return need(u.timer != null && u.timer.id == id ? u.timer : null);
    }

    private static <T> T need(T t) {
        if (t == null) throw new NoSuchElementException();
        return t;
    }

    private void remember(User u, HttpExchange ex) {
        u.lastHeaders.clear();
        ex.getRequestHeaders().forEach((k, v) -> u.lastHeaders.put(k, v.isEmpty() ? "" : v.get(0)));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : utf8(body.toString());
        if (body instanceof JSONObject || body instanceof JSONArray)
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Half a second of a 440 Hz tone, 8 kHz 16-bit mono PCM in a WAV file. */
    private static byte[] wav() {
        int samples = 4000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(utf8("RIFF")).putInt(36 + samples * 2).put(utf8("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put(utf8("data")).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        return b.array();
    }

    /** A 96x64 picture: a sky over a sea. */
    private static byte[] png() {
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 96; x++)
                img.setRGB(x, y, (y < 40 ? new Color(120 + y * 3, 180 + y, 255) : new Color(20, 60 + x, 140)).getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
