// Stand-in of the IPTV middleware (JSON API, streams, logos, posters, speed test, update file, weather reply) for tests and the start command.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the middleware's API at /api/json/NAME (form-urlencoded POST or GET) on 127.0.0.1:18080 (http) and
 * 127.0.0.1:18443 (https), over the data in standin.json. Every call but login needs the session pair
 * {sid_name}={sid} issued by login. Outside the API (http): /live/CID.mpg (MPEG-TS), /hls/CID.m3u8 and its
 * segments, /vod/FILEID.mp4, /img/** (PNG), /speedtest/*, /update/* and the weather provider's
 * /data/2.5/weather (also as an absolute-URI proxy request).
 * Error codes: 1 bad request, 2 wrong login or password, 3 not found, 4 bad value, 5 no archive for that time,
 * 11 unknown session, 12 session expired, 17 wrong parental code, 18 new code not confirmed, 19 password required.
 * A session lasts session_hours of the data file, or -Dstandin.sessionSeconds when set.
 */
public final class StandInServer {

    public static final int HTTP_PORT = 18080, HTTPS_PORT = 18443;
    private static volatile StandInServer instance;

    private final JsonObject data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Object[]> sessions = new HashMap<>(); // sid -> {Account, Long created}
    private final Map<Integer, JsonObject> channels = new HashMap<>();
    private final Map<Integer, JsonObject> films = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static class Account {
        String pass, pcode;
        final Map<String, String> settings = new HashMap<>();
        final Set<Integer> favourites = new LinkedHashSet<>();
        final Set<Long> confirmed = new LinkedHashSet<>();
    }

    private static class ApiError extends Exception {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    /**
     * Starts the server once per JVM (later calls return at once, also from another class loader such as a
     * Robolectric sandbox). The https keystore is read from -Dstandin.keystore (default: javax.net.ssl.trustStore)
     * with -Dstandin.keystore.password (default: javax.net.ssl.trustStorePassword, else "changeit").
     */
    public static synchronized void start() throws IOException {
        if (instance != null || System.getProperty("standin.running") != null) return;
        StandInServer s = new StandInServer();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        } catch (BindException e) {
            return; // already listening (started through another class loader of this JVM, or by another run)
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ex -> instance.handle(ex)); // the instance of the last reset
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
        }
        Thread starter = new Thread(() -> { // the servers' dispatcher threads inherit its daemon flag
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance = s;
        System.setProperty("standin.running", "true");
    }

    /** Starts the server, then forgets what earlier calls changed (sessions, favourites, settings, parental codes, confirmed messages). */
    public static synchronized void reset() throws IOException {
        start();
        if (instance != null) instance = new StandInServer();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore"));
        if (path == null) throw new IOException("no keystore for https: set -Dstandin.keystore or -Djavax.net.ssl.trustStore");
        char[] pass = System.getProperty("standin.keystore.password",
                System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType()); // reads PKCS12 and JKS files
            ks.load(in, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            // The JDK's TLS classes set themselves up once, with the EC parameters of the first provider; Robolectric
            // puts Conscrypt first, whose EC parameters they can't use, so they are set up with it left out.
            Provider[] providers = Security.getProviders();
            int at = java.util.Arrays.asList(providers).indexOf(Security.getProvider("Conscrypt"));
            if (at >= 0) Security.removeProvider("Conscrypt");
            try {
                ctx.createSSLEngine();
            } finally {
                if (at >= 0) Security.insertProviderAt(providers[at], at + 1);
            }
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("standin keystore " + path, e);
        }
    }

    private StandInServer() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.pass = str(o, "pass");
            a.pcode = str(o, "pcode");
            for (Map.Entry<String, JsonElement> s : data.getAsJsonObject("settings").entrySet())
                a.settings.put(s.getKey(), str(s.getValue().getAsJsonObject(), "value"));
            accounts.put(str(o, "login"), a);
        }
        for (JsonElement g : data.getAsJsonArray("groups"))
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("channels"))
                channels.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
        for (JsonElement f : data.getAsJsonArray("films"))
            films.put(f.getAsJsonObject().get("id").getAsInt(), f.getAsJsonObject());
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/api/json/")) {
                JsonObject reply;
                try {
                    reply = api(path.substring(10), p);
                } catch (ApiError e) {
                    reply = error(e.code, e.getMessage());
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/data/2.5/weather")) {
                JsonObject w = weather(p);
                send(ex, w.has("cod") ? 404 : 200, "application/json; charset=utf-8",
                        w.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", png(path.hashCode() & 0xFFFFFF));
            } else if (path.matches("/live/\\d+\\.mpg") && channels.containsKey(num(path))) {
                send(ex, 200, "video/mp2t", ts(num(path), 200));
            } else if (path.matches("/hls/\\d+\\.m3u8") && channels.containsKey(num(path))) {
                send(ex, 200, "application/vnd.apple.mpegurl", playlist(num(path), p.get("gmt")));
            } else if (path.matches("/hls/\\d+/\\d+\\.ts") && channels.containsKey(num(path))) {
                send(ex, 200, "video/mp2t", ts(num(path), 100));
            } else if (path.matches("/vod/\\d+\\.mp4") && filmOfFile(num(path)) != null) {
                send(ex, 200, "video/mp4", mp4(num(path)));
            } else if (path.startsWith("/speedtest/")) {
                send(ex, 200, "application/octet-stream", new byte[data.get("speedtest_bytes").getAsInt()]);
            } else if (path.startsWith("/update/")) {
                try (InputStream in = StandInServer.class.getResourceAsStream("/" + str(data, "update_file"))) {
                    // the file's own date, which the app's automatic update check compares with its installation
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("UTC"));
                    ex.getResponseHeaders().set("Last-Modified", http.format(new Date(
                            StandInServer.class.getResource("/" + str(data, "update_file")).openConnection().getLastModified())));
                    send(ex, 200, "application/vnd.android.package-archive", in.readAllBytes());
                }
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Query string and form body pairs, %XX decoded as UTF-8. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : (ex.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq >= 0)
                p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- API

    private synchronized JsonObject api(String name, Map<String, String> p) throws ApiError {
        if (name.equals("login")) return login(p);
        Account a = session(p);
        JsonObject r = new JsonObject();
        switch (name) {
            case "channel_list": r.add("groups", channelList(a)); break;
            case "epg_current": r.add("epg", epgCurrent(a, p.getOrDefault("cids", ""))); break;
            case "epg": r.add("epg", epg(a, p)); break;
            case "get_url": r = getUrl(a, p); break;
            case "vod_list": r = vodList(a, p); break;
            case "vod_favlist": r = rows(a, "favorites", favourites(a), 1, Math.max(1, a.favourites.size())); break;
            case "vod_genres": r.add("genres", data.get("genres")); break;
            case "vod_info": r.add("film", vodInfo(a, p)); break;
            case "vod_geturl": r.addProperty("url", vodUrl(a, p)); break;
            case "vod_favadd": case "vod_favsub": r.addProperty("message", favourite(a, p, name.equals("vod_favadd"))); break;
            case "settings_set": r.add("message", settingsSet(a, p)); break;
            case "messages": return messages(a);
            case "confirm_message": confirm(a, p.getOrDefault("mids", "")); r.addProperty("servertime", now()); break;
            default: throw new ApiError(1, "Unknown method " + name);
        }
        r.addProperty("messages", unread(a).size());
        return r;
    }

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject(), r = new JsonObject();
        e.addProperty("message", message);
        e.addProperty("code", code);
        r.add("error", e);
        return r;
    }

    private JsonObject login(Map<String, String> p) throws ApiError {
        Account a = accounts.get(p.getOrDefault("login", ""));
        if (a == null || !a.pass.equals(p.get("pass"))) throw new ApiError(2, "Wrong login or password");
        String sid = new java.math.BigInteger(128, random).toString(16);
        sessions.put(sid, new Object[]{a, now()});
        JsonObject r = new JsonObject(), settings = new JsonObject();
        r.addProperty("sid", sid);
        r.addProperty("sid_name", str(data, "sid_name"));
        r.addProperty("servertime", now());
        r.addProperty("messages", unread(a).size());
        for (Map.Entry<String, JsonElement> s : data.getAsJsonObject("settings").entrySet()) {
            JsonObject section = s.getValue().getAsJsonObject().deepCopy();
            section.addProperty("value", a.settings.get(s.getKey()));
            settings.add(s.getKey(), section);
        }
        r.add("settings", settings);
        return r;
    }

    private Account session(Map<String, String> p) throws ApiError {
        Object[] s = sessions.get(p.getOrDefault(str(data, "sid_name"), ""));
        if (s == null) throw new ApiError(11, "Unknown session, log in again");
        if (now() - (Long) s[1] >= Long.getLong("standin.sessionSeconds", data.get("session_hours").getAsLong() * 3600)) {
            sessions.values().remove(s);
            throw new ApiError(12, "Session expired, log in again");
        }
        return (Account) s[0];
    }

    private static int timeshift(Account a) {
        return Integer.parseInt(a.settings.get("timeshift"));
    }

    private JsonArray channelList(Account a) {
        JsonArray groups = new JsonArray();
        for (JsonElement ge : data.getAsJsonArray("groups")) {
            JsonObject g = ge.getAsJsonObject(), group = new JsonObject();
            JsonArray list = new JsonArray();
            group.add("id", g.get("id"));
            group.add("name", g.get("name"));
            for (JsonElement ce : g.getAsJsonArray("channels")) {
                JsonObject c = ce.getAsJsonObject(), ch = new JsonObject();
                int id = c.get("id").getAsInt(), hours = c.get("archive_hours").getAsInt();
                long[] cur = programAt(c, now() - timeshift(a) * 3600L);
                ch.addProperty("id", id);
                ch.add("name", c.get("name"));
                ch.add("channel_number", c.get("number"));
                ch.addProperty("is_video", c.has("radio") ? 0 : 1);
                ch.addProperty("have_archive", hours > 0 ? 1 : 0);
                ch.addProperty("archive_hours", hours);
                ch.addProperty("timeshift", timeshift(a));
                ch.addProperty("icon", "/img/ico/" + id + ".png");
                ch.addProperty("epg_progname", title(c, cur));
                ch.addProperty("epg_start", cur[0]);
                ch.addProperty("epg_end", cur[1]);
                ch.addProperty("hide", 0);
                ch.addProperty("protected", c.has("protected") ? 1 : 0);
                list.add(ch);
            }
            group.add("channels", list);
            groups.add(group);
        }
        return groups;
    }

    private JsonObject channel(String cid) throws ApiError {
        JsonObject c = cid != null && cid.trim().matches("\\d+") ? channels.get(Integer.parseInt(cid.trim())) : null;
        if (c == null) throw new ApiError(3, "No such channel " + cid);
        return c;
    }

    private JsonArray epgCurrent(Account a, String cids) throws ApiError {
        JsonArray list = new JsonArray();
        for (String cid : cids.split(",")) {
            if (cid.trim().isEmpty()) continue;
            JsonObject c = channel(cid), item = new JsonObject();
            JsonArray epg = new JsonArray();
            long[] cur = programAt(c, now() - timeshift(a) * 3600L);
            item.add("cid", c.get("id"));
            item.add("name", c.get("name"));
            for (long[] prog : new long[][] {cur, programAt(c, cur[1])}) { // now and next
                JsonObject e = new JsonObject();
                e.addProperty("epg_start", prog[0]);
                e.addProperty("epg_progname", title(c, prog));
                e.addProperty("epg_end", prog[1]);
                e.addProperty("timeshift", timeshift(a));
                epg.add(e);
            }
            item.add("epg", epg);
            list.add(item);
        }
        return list;
    }

    /** The programmes that overlap the day that starts at dtime (default: today, UTC). */
    private JsonArray epg(Account a, Map<String, String> p) throws ApiError {
        JsonObject c = channel(p.get("cid"));
        long from = p.containsKey("dtime") ? Long.parseLong(p.get("dtime")) : now() / 86400 * 86400;
        JsonArray list = new JsonArray();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        hm.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (long day = Math.floorDiv(from, 86400); day * 86400 < from + 86400; day++)
            for (long[] prog : schedule(c, day * 86400)) {
                if (prog[1] <= from || prog[0] >= from + 86400) continue;
                JsonObject o = new JsonObject();
                o.addProperty("ut_start", prog[0]);
                o.addProperty("ut_stop", prog[1]);
                o.addProperty("timeshift", timeshift(a));
                o.addProperty("progname", title(c, prog));
                o.addProperty("t_start", hm.format(new Date(prog[0] * 1000)));
                list.add(o);
            }
        return list;
    }

    /** One day of a channel: its programme list repeated from the day's start, the last one cut at midnight. */
    private static List<long[]> schedule(JsonObject c, long dayStart) {
        List<long[]> day = new ArrayList<>();
        JsonArray progs = c.getAsJsonArray("programs");
        long t = dayStart;
        for (int i = 0; t < dayStart + 86400; i++) {
            long len = progs.get(i % progs.size()).getAsJsonArray().get(1).getAsLong() * 60;
            day.add(new long[]{t, Math.min(t + len, dayStart + 86400), i % progs.size()});
            t += len;
        }
        return day;
    }

    private static long[] programAt(JsonObject c, long time) {
        for (long[] prog : schedule(c, Math.floorDiv(time, 86400) * 86400))
            if (prog[0] <= time && time < prog[1]) return prog;
        throw new IllegalStateException();
    }

    private static String title(JsonObject c, long[] prog) {
        return c.getAsJsonArray("programs").get((int) prog[2]).getAsJsonArray().get(0).getAsString();
    }

    private String base(Account a) {
        return a.settings.get("stream_server") + ":" + HTTP_PORT;
    }

    /** Live (no gmt, or -1: live shifted by the account's timeshift) or archive from gmt; "protected" without the code. */
    private JsonObject getUrl(Account a, Map<String, String> p) throws ApiError {
        JsonObject c = channel(p.get("cid")), r = new JsonObject();
        int id = c.get("id").getAsInt(), hours = c.get("archive_hours").getAsInt();
        if (c.has("protected") && !a.pcode.equals(p.get("protect_code"))) {
            r.addProperty("url", "protected");
            return r;
        }
        long gmt = p.containsKey("gmt") ? Long.parseLong(p.get("gmt")) : 0, at = now();
        if (gmt == -1) gmt = timeshift(a) > 0 ? now() - timeshift(a) * 3600L : 0;
        if (gmt > 0) {
            if (hours == 0 || gmt < now() - hours * 3600L || gmt > now()) throw new ApiError(5, "No archive for this time");
            at = gmt;
        }
        String type = p.getOrDefault("force_url_type", c.has("hls") ? "hls" : "mpegts");
        String query = gmt > 0 ? "?gmt=" + gmt : "";
        r.addProperty("url", type.equals("hls") ? "http://" + base(a) + "/hls/" + id + ".m3u8" + query
                : "http/ts://" + base(a) + "/live/" + id + ".mpg" + query);
        long[] prog = programAt(c, at);
        r.addProperty("progname", title(c, prog));
        r.addProperty("start", prog[0]);
        r.addProperty("next", prog[1]);
        return r;
    }

    private JsonObject vodList(Account a, Map<String, String> p) throws ApiError {
        String type = p.getOrDefault("type", "last"), genre = p.get("genre");
        String query = p.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("films")) {
            JsonObject f = e.getAsJsonObject();
            if (genre != null && !genre.isEmpty() && !ids(f.getAsJsonArray("genres")).contains(Integer.parseInt(genre)))
                continue;
            if (!query.isEmpty() && !(str(f, "name") + "\n" + str(f, "name_orig")).toLowerCase(Locale.ROOT).contains(query))
                continue;
            list.add(f);
        }
        if (type.equals("best")) list.sort(Comparator.comparingDouble(f -> -f.get("rate_imdb").getAsDouble()));
        else if (type.equals("last")) list.sort(Comparator.comparingLong(f -> -f.get("dt_modify").getAsLong()));
        else throw new ApiError(4, "Unknown list type " + type);
        int nums = Integer.parseInt(p.getOrDefault("nums", "20")), page = Integer.parseInt(p.getOrDefault("page", "1"));
        if (nums < 1 || page < 1) throw new ApiError(4, "Bad page");
        return rows(a, type, list, page, nums);
    }

    private JsonObject rows(Account a, String type, List<JsonObject> list, int page, int nums) {
        JsonObject r = new JsonObject();
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * nums; i < Math.min(list.size(), page * nums); i++) {
            JsonObject f = list.get(i), row = new JsonObject();
            for (String k : new String[]{"id", "name", "name_orig", "description", "year", "length", "rate_imdb",
                    "rate_kinopoisk", "rate_mpaa", "country", "dt_modify"})
                row.add(k, f.get(k));
            row.addProperty("poster", "/img/poster/" + f.get("id").getAsInt() + ".png");
            row.addProperty("genre_str", genres(f));
            row.addProperty("pass_protect", f.has("pass_protect") ? 1 : 0);
            rows.add(row);
        }
        r.addProperty("type", type);
        r.addProperty("total", list.size());
        r.addProperty("count", rows.size());
        r.addProperty("page", page);
        r.add("rows", rows);
        return r;
    }

    private String genres(JsonObject f) {
        StringBuilder s = new StringBuilder();
        for (JsonElement g : data.getAsJsonArray("genres"))
            if (ids(f.getAsJsonArray("genres")).contains(g.getAsJsonObject().get("id").getAsInt()))
                s.append(s.length() > 0 ? ", " : "").append(str(g.getAsJsonObject(), "name"));
        return s.toString();
    }

    private static List<Integer> ids(JsonArray a) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : a) list.add(e.getAsInt());
        return list;
    }

    private JsonObject film(String id) throws ApiError {
        JsonObject f = id != null && id.matches("\\d+") ? films.get(Integer.parseInt(id)) : null;
        if (f == null) throw new ApiError(3, "No such film " + id);
        return f;
    }

    private JsonObject vodInfo(Account a, Map<String, String> p) throws ApiError {
        JsonObject f = film(p.get("id")), r = f.deepCopy();
        if (f.has("pass_protect") && !a.pcode.equals(p.get("protect_code"))) throw new ApiError(19, "Password required");
        r.remove("genres");
        r.remove("dt_modify");
        r.add("lenght", r.remove("length"));
        r.addProperty("poster", "/img/poster/" + f.get("id").getAsInt() + ".png");
        r.addProperty("genre_str", genres(f));
        r.addProperty("pass_protect", f.has("pass_protect") ? 1 : 0);
        for (JsonElement v : r.getAsJsonArray("videos")) {
            int id = v.getAsJsonObject().get("id").getAsInt();
            v.getAsJsonObject().addProperty("url", "http://" + base(a) + "/vod/" + id + ".mp4");
            v.getAsJsonObject().addProperty("size", mp4(id).length);
            v.getAsJsonObject().addProperty("length", f.get("length").getAsString());
        }
        return r;
    }

    private JsonObject filmOfFile(int fileId) {
        for (JsonObject f : films.values())
            for (JsonElement v : f.getAsJsonArray("videos"))
                if (v.getAsJsonObject().get("id").getAsInt() == fileId) return f;
        return null;
    }

    private String vodUrl(Account a, Map<String, String> p) throws ApiError {
        String id = p.getOrDefault("fileid", "");
        JsonObject f = id.matches("\\d+") ? filmOfFile(Integer.parseInt(id)) : null;
        if (f == null) throw new ApiError(3, "No such file " + id);
        if (f.has("pass_protect") && !a.pcode.equals(p.get("protect_code"))) return "protected";
        return "http://" + base(a) + "/vod/" + id + ".mp4";
    }

    private List<JsonObject> favourites(Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (int id : a.favourites) list.add(films.get(id));
        return list;
    }

    private String favourite(Account a, Map<String, String> p, boolean add) throws ApiError {
        int id = film(p.get("id")).get("id").getAsInt();
        if (add) return a.favourites.add(id) ? "Added to favourites" : "Already in favourites";
        return a.favourites.remove(id) ? "Removed from favourites" : "Not in favourites";
    }

    private JsonObject settingsSet(Account a, Map<String, String> p) throws ApiError {
        String var = p.getOrDefault("var", ""), val = p.get("val");
        JsonObject m = new JsonObject();
        if (var.equals("pcode")) {
            String code = p.getOrDefault("new_code", "");
            if (!a.pcode.equals(p.get("old_code"))) throw new ApiError(17, "Wrong parental code");
            if (!code.matches("\\d{4,8}") || !code.equals(p.get("confirm_code")))
                throw new ApiError(18, "The new code is not confirmed");
            a.pcode = code;
            m.addProperty("text", "Parental code changed");
        } else {
            JsonObject section = data.getAsJsonObject("settings").getAsJsonObject(var);
            if (section == null) throw new ApiError(4, "Unknown setting " + var);
            boolean known = false;
            for (JsonElement e : section.getAsJsonArray("list"))
                known |= (e.isJsonObject() ? e.getAsJsonObject().get("ip") : e).getAsString().equals(val);
            if (!known) throw new ApiError(4, "Bad value for " + var + ": " + val);
            a.settings.put(var, val);
            m.addProperty("text", "Saved " + var);
        }
        m.addProperty("code", 0);
        return m;
    }

    private List<JsonObject> unread(Account a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("messages"))
            if (!a.confirmed.contains(e.getAsJsonObject().get("id").getAsLong())) list.add(e.getAsJsonObject());
        return list;
    }

    private JsonObject messages(Account a) {
        JsonObject r = new JsonObject(), count = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject m : unread(a)) {
            JsonObject o = m.deepCopy();
            o.addProperty("status", "new");
            list.add(o);
        }
        count.addProperty("all", data.getAsJsonArray("messages").size());
        count.addProperty("new", list.size());
        r.add("message", list);
        r.add("count", count);
        return r;
    }

    private void confirm(Account a, String mids) throws ApiError {
        for (String mid : mids.split(",")) {
            boolean found = false;
            for (JsonElement e : data.getAsJsonArray("messages"))
                found |= e.getAsJsonObject().get("id").getAsString().equals(mid.trim());
            if (!found) throw new ApiError(3, "No such message " + mid);
            a.confirmed.add(Long.parseLong(mid.trim()));
        }
    }

    // ---------------------------------------------------------------- weather

    /** OpenWeatherMap's current-weather reply for the city given by id or q (its id or name[,country]). */
    private JsonObject weather(Map<String, String> p) {
        JsonObject city = null;
        for (JsonElement e : data.getAsJsonArray("cities")) {
            JsonObject c = e.getAsJsonObject();
            // Only the text before the first comma is matched, against the city's id or, ignoring
            // case, its name, so a country code given in q is ignored; OpenWeatherMap uses it to
            // tell cities apart.
            String key = p.getOrDefault("id", p.getOrDefault("q", "")).split(",")[0].trim();
            if (key.equals(str(c, "id")) || key.equalsIgnoreCase(str(c, "name")))
                city = c;
        }
        JsonObject r = new JsonObject();
        if (city == null) {
            r.addProperty("cod", "404");
            r.addProperty("message", "city not found");
            return r;
        }
        String units = p.getOrDefault("units", "");
        JsonObject coord = new JsonObject(), sys = new JsonObject(), w = new JsonObject(), main = new JsonObject();
        JsonObject wind = new JsonObject(), clouds = new JsonObject();
        coord.add("lat", city.get("lat"));
        coord.add("lon", city.get("lon"));
        long day = now() / 86400 * 86400;
        sys.add("country", city.get("country"));
        // Sunrise and sunset are fixed at 06:00 and 18:00 UTC of the current day for every city,
        // where OpenWeatherMap gives each city's real times.
        sys.addProperty("sunrise", day + 6 * 3600);
        sys.addProperty("sunset", day + 18 * 3600);
        w.add("id", city.get("weather_id"));
        w.add("main", city.get("main"));
        w.add("description", city.get("description"));
        w.add("icon", city.get("icon"));
        for (String k : new String[]{"temp", "temp_min", "temp_max"}) {
            double c = city.get(k).getAsDouble();
            main.addProperty(k, units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15);
        }
        main.add("pressure", city.get("pressure"));
        main.add("humidity", city.get("humidity"));
        // The stored speed is sent whatever the units, while OpenWeatherMap gives miles per hour
        // for imperial.
        wind.add("speed", city.get("wind_speed"));
        wind.add("deg", city.get("wind_deg"));
        clouds.add("all", city.get("clouds"));
        JsonArray weather = new JsonArray();
        weather.add(w);
        r.add("coord", coord);
        r.add("sys", sys);
        r.add("weather", weather);
        r.add("main", main);
        r.add("wind", wind);
        r.add("clouds", clouds);
        r.add("id", city.get("id"));
        r.add("name", city.get("name"));
        r.addProperty("dt", now());
        r.addProperty("cod", 200);
        return r;
    }

    // ---------------------------------------------------------------- generated bytes

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static int num(String path) {
        return Integer.parseInt(path.replaceAll("^\\D*(\\d+).*$", "$1"));
    }

    private byte[] playlist(int cid, String gmt) {
        long seq = (gmt != null && gmt.matches("\\d+") ? Long.parseLong(gmt) : now()) / 4;
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
        for (long i = seq; i < seq + 3; i++) s.append("#EXTINF:4.0,\n/hls/").append(cid).append('/').append(i).append(".ts\n");
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** MPEG-TS: PAT, PMT (one H.264 stream on PID 0x100), then one PES of generated payload. */
    private static byte[] ts(int cid, int packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(packet(0, true, 0, psi(new byte[]{0, (byte) 0xB0, 13, 0, 1, (byte) 0xC1, 0, 0, 0, 1, (byte) 0xF0, 0})));
        out.writeBytes(packet(0x1000, true, 0, psi(new byte[]{2, (byte) 0xB0, 18, 0, 1, (byte) 0xC1, 0, 0,
                (byte) 0xE1, 0, (byte) 0xF0, 0, 0x1B, (byte) 0xE1, 0, (byte) 0xF0, 0})));
        for (int i = 0; i < packets; i++) {
            byte[] payload = new byte[184];
            for (int j = 0; j < payload.length; j++) payload[j] = (byte) (cid + i + j);
            if (i == 0) System.arraycopy(new byte[]{0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0}, 0, payload, 0, 9);
            out.writeBytes(packet(0x100, i == 0, i, payload));
        }
        return out.toByteArray();
    }

    private static byte[] psi(byte[] section) {
        byte[] payload = new byte[184];
        java.util.Arrays.fill(payload, (byte) 0xFF);
        payload[0] = 0; // pointer field
        System.arraycopy(section, 0, payload, 1, section.length);
        int crc = 0xFFFFFFFF;
        for (byte b : section) {
            crc ^= (b & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int k = 0; k < 4; k++) payload[1 + section.length + k] = (byte) (crc >>> (24 - 8 * k));
        return payload;
    }

    private static byte[] packet(int pid, boolean start, int counter, byte[] payload) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        p[3] = (byte) (0x10 | (counter & 15));
        System.arraycopy(payload, 0, p, 4, 184);
        return p;
    }

    /** An ISO media file: ftyp box and an mdat box of generated bytes. */
    private static byte[] mp4(int fileId) {
        // The file holds no moov box, so it describes no tracks or samples, unlike a real film.
        byte[] f = new byte[32 * 1024];
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, f, 0, 24);
        System.arraycopy(int4(f.length - 24), 0, f, 24, 4);
        System.arraycopy("mdat".getBytes(StandardCharsets.US_ASCII), 0, f, 28, 4);
        for (int i = 32; i < f.length; i++) f[i] = (byte) (fileId * 31 + i);
        return f;
    }

    /** A 16x16 PNG in one solid colour. */
    private static byte[] png(int rgb) throws IOException {
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                int o = y * 49 + 1 + x * 3;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] z = new byte[2048];
        int zn = d.deflate(z);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(z, zn));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeBytes(int4(body.length));
        out.writeBytes(t);
        out.writeBytes(body);
        out.writeBytes(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }
}
