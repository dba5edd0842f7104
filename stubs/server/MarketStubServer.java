/*
 * Stand-in for the app market's backend: the hosts api.market.example, api.appmarket.example, api.catalog.example,
 * api.appstore.example and the report host service.cocounion.com, which stubs/hosts maps to 127.0.0.1 (port 80).
 * One JDK HTTP server ignores Host: and answers every path the app's code calls, each reply computed from
 * catalog.json (apps, categories, home sections, specials, banners, v2 tabs, hot words, comments, gifts); praise,
 * comments, feedback and gift codes are kept in memory. apk/ holds real aapt-built packages that match the catalogue
 * and img/ one plain PNG per image kind, both served with byte ranges (make-files.py rebuilds them).
 * Data is read from the class path (server/...) or from the stubs/server folder (-Dstubserver.dir overrides).
 * Posting a comment and sending feedback have no URL in the code; here they are /v1/commentApplication/
 * (id, comment, level, user, mobileType) and /v1/feedback/ (contact, content), GET or POST. A banner's jump_url
 * that starts with / is on this server: /gift/web/ is the gift centre page (HTML) a type-3 banner opens in the app.
 * A top tab's default list types 11-14 are for pages without cards; a tab with containers gives its default apps a
 * card template (3-6).
 */
package server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.stream.*;
import java.util.zip.InflaterInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each request runs through handle on the pool: /apk/ and /img/ go to serveFile, which answers GET
 * or HEAD with one optional byte range, and /gift/web/ gets HTML. Any other request has its zlib
 * body inflated if needed, and its parameters merged from the path's k=v pieces, the query and a
 * JSON or form body, the first key seen winning. route then reduces the path to the switch key for
 * api, which runs under this object's lock and builds the reply from the catalogue; a null reply
 * gives 404, and a runtime error gives 500. The static switches are shared by every server, and
 * reset puts them back to their defaults.
 */
public class MarketStubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile boolean selfUpdate = Boolean.getBoolean("stubserver.selfUpdate");
    private static volatile String down; // API paths starting with this answer 503, as from a server that is down; null none
    private static volatile int morePage = 20; // apps per /v2/getMoreApps/ slice
    private static volatile int slowMillis; // > 0: files go out 32 bytes at a time with this pause after each piece

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, List<Post>> received = new ConcurrentHashMap<>();
    private JsonObject cat;
    private Map<Integer, JsonObject> apps;
    private Map<String, String> codeOwner; // gift code -> user it was handed to
    private volatile int reportErr; // the report host's err; > 0: it answers 404

    /** One request as received: raw = the body (inflated if zlib) or else the raw query; params = all its decoded parameters. */
    public record Post(String raw, Map<String, String> params) {
    }

    /** Whether /v1/update/ offers the catalogue's newer build of the market itself (true) or nothing (false, default). */
    public static void setSelfUpdate(boolean offered) { selfUpdate = offered; }

    /** API paths starting with the prefix ("/" all) answer 503 until setDown(null) or the next reset. */
    public static void setDown(String pathPrefix) { down = pathPrefix; }

    /** Apps per /v2/getMoreApps/ slice (20, and again after the next reset). */
    public static void setMorePage(int apps) { morePage = apps; }

    /** The /v1/push/ reply (a JSON object, e.g. {"msg":"..","name":"..","tab":2}) until the next reset; the catalogue has none. */
    public synchronized void setPush(String json) { cat.add("push", JsonParser.parseString(json)); }

    /** The err of the report host (/core/) until the next reset: 0 accepts (default), -1 refuses, above 0 it answers 404. */
    public void setReportErr(int err) { reportErr = err; }

    /** Serves /apk/ and /img/ files slowly (ms per 32 bytes), so a download can be cut midway; 0 (default, and after reset) = at once. */
    public static void setSlowFiles(int millis) { slowMillis = millis; }

    /** Starts a server on 127.0.0.1:port (80 for the app; 0 picks a free port). */
    public static MarketStubServer start(int port) throws IOException { return new MarketStubServer(port); }

    private MarketStubServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        base = "http://" + cat.get("host").getAsString() + (port() == 80 ? "" : ":" + port());
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    /** Reloads the catalogue and forgets what was posted (praise, comments, gift codes, the received log). */
    public synchronized void reset() throws IOException {
        byte[] data = read("catalog.json");
        if (data.length == 0) throw new FileNotFoundException("catalog.json not found; run from the project or set -Dstubserver.dir");
        cat = JsonParser.parseString(new String(data, UTF_8)).getAsJsonObject();
        apps = new LinkedHashMap<>();
        for (JsonElement e : ja(cat, "apps")) apps.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        codeOwner = new HashMap<>();
        slowMillis = 0;
        received.clear();
        down = null;
        morePage = 20;
        reportErr = 0;
    }

    /** Requests received on a path (e.g. "/v1/feedback/"; any host, any form of the path), oldest first. */
    public List<Post> received(String path) { return new ArrayList<>(received.getOrDefault(route(path), List.of())); }

    public static void main(String[] args) throws IOException {
        MarketStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("market stand-in listening on 127.0.0.1:" + s.port() + ", links use " + s.base);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            String path = u.getRawPath(), q = u.getRawQuery() == null ? "" : u.getRawQuery();
            if (path.startsWith("/apk/") || path.startsWith("/img/")) {
                serveFile(ex, path);
                return;
            }
            if (path.startsWith("/gift/web/")) { // the gift centre page a type-3 banner opens in the app's web view
                send(ex, 200, "text/html; charset=UTF-8", giftPage().getBytes(UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length > 1 && body[0] == 0x78) { // the tracking events are zlib-compressed
                try {
                    body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
                } catch (IOException notZlib) {
                    // keep the body as it came
                }
            }
            String text = new String(body, UTF_8);
            Map<String, String> p = new LinkedHashMap<>();
            parse(path + "?" + q, "[?&/]", p);
            if (text.startsWith("{")) {
                JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> p.putIfAbsent(e.getKey(),
                        e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            } else if (text.startsWith("data=")) {
                p.putIfAbsent("data", text.substring(5));
            } else {
                parse(text, "&", p);
            }
            String r = route(path);
            if (down != null && r.startsWith(down)) {
                send(ex, 503, "text/plain", "down".getBytes(UTF_8));
                return;
            }
            received.computeIfAbsent(r, k -> new CopyOnWriteArrayList<>()).add(new Post(text.isEmpty() ? q : text, p));
            JsonObject reply;
            synchronized (this) {
                reply = api(r, new LinkedHashMap<>(p));
            }
            if (reply == null) send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            else send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(reply).getBytes(UTF_8));
        } catch (IOException e) {
            // the client went away (size probes close early)
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
    }

    /** /apk/<package>-<versionCode>.apk and /img/<kind>/<anything>.png (one picture per kind), GET or HEAD, with Range. */
    private void serveFile(HttpExchange ex, String path) throws IOException {
        String[] seg = path.split("/");
        String rel = seg.length == 3 && seg[1].equals("apk") && seg[2].matches("[A-Za-z0-9._-]+\\.apk") ? "apk/" + seg[2]
                : seg.length == 4 && seg[2].matches("[a-z]+") ? "img/" + seg[2] + ".png" : null;
        byte[] b = rel == null ? null : file(rel);
        if (b == null) {
            send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            return;
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", rel.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png");
        h.set("Accept-Ranges", "bytes");
        long from = 0, to = b.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range"); // one range only; anything else gets the whole file
        boolean partial = range != null && range.matches("bytes=\\d{0,15}-\\d{0,15}") && !range.equals("bytes=-");
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            if (r[0].isEmpty()) from = Math.max(0, b.length - Long.parseLong(r[1]));
            else {
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            }
            if (from >= b.length || from > to) {
                h.set("Content-Range", "bytes */" + b.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        int code = partial ? 206 : 200;
        int len = (int) (to - from + 1);
        if ("HEAD".equals(ex.getRequestMethod())) {
            h.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        for (int k = (int) from, piece = slowMillis > 0 ? 32 : len; k <= to; k += piece) {
            ex.getResponseBody().write(b, k, (int) Math.min(piece, to - k + 1));
            if (slowMillis > 0) {
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(slowMillis);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private byte[] file(String rel) { // null when missing
        byte[] b = files.computeIfAbsent(rel, MarketStubServer::read);
        return b.length == 0 ? null : b;
    }

    private static byte[] read(String name) {
        try (InputStream in = MarketStubServer.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
            Path f = dir().resolve(name);
            return Files.exists(f) ? Files.readAllBytes(f) : new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path dir() {
        String d = System.getProperty("stubserver.dir");
        if (d != null) return Paths.get(d);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.exists(p.resolve("stubs/server/catalog.json"))) return p.resolve("stubs/server");
        }
        return Paths.get("stubs", "server");
    }

    /** Path without its k=v pieces and anything after a stray '&', ending in '/': "/v1/gethomelist/type=2" -> "/v1/gethomelist/". */
    private static String route(String path) {
        int amp = path.indexOf('&');
        StringBuilder b = new StringBuilder("/");
        for (String s : (amp < 0 ? path : path.substring(0, amp)).split("/")) {
            if (!s.isEmpty() && !s.contains("=")) b.append(s).append('/');
        }
        return b.toString();
    }

    /** k=v pieces split by the pattern; the first occurrence of a key wins. */
    private static void parse(String s, String sep, Map<String, String> p) {
        for (String piece : s.split(sep)) {
            int i = piece.indexOf('=');
            if (i > 0) p.putIfAbsent(dec(piece.substring(0, i)), dec(piece.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ------------------------------------------------------------------ API

    private JsonObject api(String r, Map<String, String> p) {
        JsonObject a = app(p.get("id"));
        String user = p.getOrDefault("user", "");
        switch (r) {
            case "/v1/gethomelist/": {
                int t = num(p, "type", 4);
                return page(select(t == 5 ? "new:2" : t == 2 ? "hot" : "all"), p, this::v1);
            }
            case "/v1/getapplyhotlist/": case "/v1/getApplyRankList/": return page(select("hot:1"), p, this::v1);
            case "/v1/getgamehotlist/": case "/v1/getGameRankList/": return page(select("hot:2"), p, this::v1);
            case "/v1/getFasterRisingList/": return page(select("rise"), p, this::v1);
            case "/v1/getcategoryapplist/": {
                int sub = num(p, "subcategory", 0);
                return page(select(sub > 0 ? "sub:" + sub : "cat:" + num(p, "category", 0)), p, this::v1);
            }
            case "/api/more/": {
                JsonObject s = find(ja(cat, "sections"), "cid", p.get("cid"));
                return s == null ? err(1, "no such section") : page(select(s.has("more") ? s.get("more") : s.get("apps")), p, this::v1);
            }
            case "/api/cocolist/": return page(instant(), p, x -> merge(v1(x), o("cocopackname", str(x, "package"), "isplay", 1,
                    "bgDrawable", pic("banner", i(x, "id")), "gameOrientation", 1)));
            case "/v1/getSpecialList/": {
                JsonObject s = find(ja(cat, "specials"), "sid", p.get("id"));
                return s == null ? err(1, "no such special") : page(select(s.get("apps")), p, this::v1);
            }
            case "/v1/getListByKeySearch/": return page(search(p.get("key")), p, this::v1);
            case "/v1/getsearchwords/": return page(list(ja(cat, "hotWords")), p, x -> x);
            case "/v2/getListByKeySearch/": return page(search(p.get("key")), p, this::v2);
            case "/v2/hotserach/": return o("error", 0, "word", ja(cat, "hotWords").get(0).getAsString());
            case "/v1/getcategorylist/": return o("error", 0, "lasttime", lasttime(), "list", arr(objs(cat, "categories"), c -> o("id", i(c, "id"),
                    "n", str(c, "name"), "subtype", arr(objs(c, "subs"), s -> o("id", i(s, "id"), "n", str(s, "name"),
                            "count", select("sub:" + i(s, "id")).size(), "pic", pic("cat", i(s, "id")))))));
            case "/api/selectness/": {
                JsonObject in = cat.getAsJsonObject("instant");
                return o("error", 0, "sid", "1", "applylist", arr(objs(cat, "sections"), s -> o("catename", str(s, "title"), "cid", str(s, "cid"),
                        "apps", arr(first(select(s.get("apps")), 4), this::gsonApp))), // more than 4 and the client shows none
                        "cocoinfo", o("title", str(in, "title"), "descs", str(in, "descs"), "cocolist", arr(instant(), this::coco)));
            }
            case "/v1/getAllspecialv2/": { // topics (type 2) first, then featured apps (type 1)
                List<JsonObject> tiles = objs(cat, "specials").stream().map(this::topic).collect(Collectors.toList());
                select(cat.get("featured")).forEach(x -> tiles.add(merge(v1(x), o("type", 1, "sid", 0, "sname", "", "pic", pic("banner", i(x, "id"))))));
                return slice(tiles, p);
            }
            case "/v1/getallspecialv3/": { // the home carousel
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject b : objs(cat, "banners")) {
                    JsonObject x = app(str(b, "app")), s = find(ja(cat, "specials"), "sid", str(b, "sid"));
                    if (x != null) l.add(merge(v1(x), o("type", 1, "pic", pic("banner", i(x, "id")), "version", str(x, "versionName"))));
                    else if (s != null) l.add(topic(s));
                    else l.add(o("type", 3, "name", str(b, "name"), "sname", str(b, "name"), "pic", base + "/img/banner/gift.png",
                            "jump_url", str(b, "jump_url").startsWith("/") ? base + str(b, "jump_url") : str(b, "jump_url")));
                }
                return slice(l, p);
            }
            case "/v2/bottomColumn/": return o("error", 0, "index", 0, "infos",
                    arr(objs(cat, "bottomTabs"), b -> o("id", i(b, "id"), "categoryName", str(b, "name"), "tplid", i(b, "tplid"))));
            case "/v2/index/": {
                JsonObject b = find(ja(cat, "bottomTabs"), "id", p.get("columnid"));
                if (b == null) return err(1, "no such column");
                JsonArray tops = b.getAsJsonArray("topTabs");
                int idx = Math.min(i(b, "index"), tops.size() - 1);
                JsonObject t = p.containsKey("cateid") ? find(tops, "id", p.get("cateid")) : tops.get(idx).getAsJsonObject();
                if (t == null) return err(1, "no such tab");
                JsonObject f = frame(b, t);
                if (!p.containsKey("cateid")) {
                    f.addProperty("index", idx);
                    f.add("infos", arr(objs(b, "topTabs"), x -> o("id", i(x, "id"), "categoryName", str(x, "name"))));
                }
                return f;
            }
            case "/v2/getMoreApps/": {
                JsonObject b = find(ja(cat, "bottomTabs"), "id", p.get("columnid"));
                JsonObject t = b == null ? null : find(b.getAsJsonArray("topTabs"), "id", p.get("cateid"));
                if (t == null) return err(1, "no such tab");
                String fid = p.getOrDefault("fid", str(t, "id"));
                JsonObject c = fid.equals(str(t, "id")) ? t : container(t, fid);
                if (c == null) return err(1, "no such list");
                List<JsonObject> l = select(c == t ? t.get("defaultApps") : c.get("apps"));
                int off = Math.max(0, Math.min(num(p, "offset", 0), l.size()));
                return o("error", 0, "list", arr(l.subList(off, Math.min(off + morePage, l.size())), this::v2));
            }
            case "/v1/getapplydetail/": {
                if (a == null) return err(1, "no such app");
                int id = i(a, "id");
                JsonArray thumbs = new JsonArray();
                for (int n = 1; n <= Math.max(1, i(a, "shots")); n++) thumbs.add(base + "/img/shot/" + id + "-" + n + ".png");
                return o("error", 0, "data", o("appid", id, "name", str(a, "name"), "packname", str(a, "package"), "icon", pic("icon", id),
                        "url", apkUrl(a), "ver", str(a, "versionName"), "version_code", i(a, "versionCode"), "size", sizeText(a),
                        "num", i(a, "downloads"), "level", i(a, "rating"), "intro", str(a, "description"), "thumbs", thumbs,
                        "dev", str(a, "developer"), "dateline", i(a, "dateline"), "commentNum", a.getAsJsonArray("comments").size(),
                        "min_sdk_version", i(a, "minSdk"), "min_sdk_version_name", sdkName(i(a, "minSdk")), "praise", i(a, "praise"),
                        "unpraise", i(a, "unpraise"), "is_official", official(a),
                        "video", arr(objs(a, "video"), v -> o("ratio", i(v, "ratio"), "url", base + "/" + str(v, "file")))));
            }
            case "/v1/getapplycomments/": {
                if (a == null) return err(1, "no such app");
                List<JsonElement> l = list(a.getAsJsonArray("comments"));
                l.sort(Comparator.comparingLong(c -> -c.getAsJsonObject().get("dateline").getAsLong()));
                return page(l, p, x -> x);
            }
            case "/v1/commentApplication/": {
                String text = p.getOrDefault("comment", p.getOrDefault("content", "")).trim();
                if (a == null || text.isEmpty()) return err(1, a == null ? "no such app" : "empty comment");
                a.getAsJsonArray("comments").add(o("user", user, "dateline", System.currentTimeMillis() / 1000, "comment", text,
                        "level", num(p, "level", 5), "mobileType", p.getOrDefault("mobileType", "")));
                return o("error", 0);
            }
            case "/v1/appraiseApplication/": {
                if (a == null) return err(1, "no such app");
                String k = num(p, "val", 1) == 0 ? "unpraise" : "praise";
                a.addProperty(k, i(a, k) + 1);
                return o("error", 0, "praise", i(a, "praise"), "unpraise", i(a, "unpraise"));
            }
            case "/v1/getRelativeApplication/": {
                JsonObject self = a != null ? a : byPackage(p.get("package"));
                if (self == null) return err(1, "no such app");
                List<JsonObject> l = select("sub:" + i(self, "sub"));
                select("cat:" + i(self, "category")).stream().filter(x -> !l.contains(x)).forEach(l::add);
                l.remove(self);
                if (!p.containsKey("pagesize")) p.put("pagesize", "6");
                return page(l, p, this::v1);
            }
            case "/gift/gameDetailsOld/": {
                JsonObject g = a == null ? null : find(ja(cat, "gifts"), "app", str(a, "id"));
                return g == null ? o("error", 0) : o("error", 0, "data", gift(g, user));
            }
            case "/gift/gameList/": {
                JsonObject l = page(objs(cat, "gifts"), p, g -> gift(g, user));
                l.add("data", l.remove("list"));
                l.add("info", o("status", 200, "message", "ok"));
                return l;
            }
            case "/gift/usergetgiftcode/": case "/gift/userTaoGiftCode/": {
                JsonObject g = find(ja(cat, "gifts"), "id", p.get("gameId"));
                if (g == null) return info(404, "礼包不存在", null);
                List<String> codes = codes(g);
                String mine = codes.stream().filter(c -> user.equals(codeOwner.get(c))).findFirst().orElse(null);
                if (r.startsWith("/gift/userTao")) { // a code someone already took, for players who came too late
                    String any = mine != null ? mine : codes.stream().filter(codeOwner::containsKey).findFirst().orElse(null);
                    return any == null ? info(404, "暂无可淘的号", null) : info(200, "淘号成功", any);
                }
                String code = mine != null ? mine : codes.stream().filter(c -> !codeOwner.containsKey(c)).findFirst().orElse(null);
                if (code == null) return info(410, "礼包已领完", null);
                codeOwner.put(code, user);
                return info(200, "领取成功", o("code", code, "packageName", str(app(str(g, "app")), "package")));
            }
            case "/gift/userTaoRestTime/": return info(200, "ok", 0);
            case "/v1/getUpListByVersion/": {
                int sdk = num(p, "sdkVersion", 99);
                List<JsonObject> l = new ArrayList<>();
                for (String e : p.getOrDefault("list", "").split(";")) {
                    String[] f = e.split(",");
                    JsonObject x = f.length < 3 ? null : byPackage(f[0].trim());
                    if (x != null && i(x, "versionCode") > num(Map.of("v", f[2]), "v", Integer.MAX_VALUE) && i(x, "minSdk") <= sdk) l.add(x);
                }
                p.putIfAbsent("pagesize", p.getOrDefault("pageSize", "20"));
                return page(l, p, x -> o("id", i(x, "id"), "name", str(x, "name"), "packagename", str(x, "package"), "icon", pic("icon", i(x, "id")),
                        "desc", str(x, "summary"), "url", apkUrl(x), "ver", str(x, "versionName"), "version_code", i(x, "versionCode"),
                        "size", sizeText(x), "sizebite", bytes(x), "up_info", str(x, "changelog")));
            }
            case "/v1/update/": {
                JsonObject m = cat.getAsJsonObject("market");
                JsonArray l = new JsonArray();
                if (selfUpdate && i(m, "versionCode") > num(p, "version_code", 0)) {
                    l.add(o("id", i(m, "id"), "name", str(m, "name"), "packagename", str(m, "package"), "size", bytes(m),
                            "icon", pic("icon", i(m, "id")), "ver", str(m, "versionName"), "version_code", i(m, "versionCode"),
                            "url", apkUrl(m), "desc", str(m, "description")));
                }
                return o("error", 0, "lasttime", 0, "list", l);
            }
            case "/v1/push/": {
                JsonObject push = cat.getAsJsonObject("push").deepCopy();
                push.addProperty("error", 0);
                return push;
            }
            case "/v1/feedback/": {
                String content = p.getOrDefault("content", "").trim();
                return content.isEmpty() ? err(1, "empty feedback") : o("error", 0);
            }
            case "/v1/activate/": case "/v1/tk/": return o("error", 0);
            case "/core/url/": case "/core/cached/": return reportErr > 0 ? null : o("err", reportErr, "result", reportErr == 0, "ver", 1);
            default: return null;
        }
    }

    // ------------------------------------------------------------------ shapes

    /** v1 list item (org.json parsers and gson AppListItemInfor/SpecialAppInfor): sizes as text, flags as 0/1. */
    private JsonObject v1(JsonObject a) {
        int id = i(a, "id");
        return o("id", id, "appid", id, "name", str(a, "name"), "packagename", str(a, "package"), "packname", str(a, "package"),
                "icon", pic("icon", id), "banner", pic("banner", id), "url", apkUrl(a), "ver", str(a, "versionName"),
                "version_code", i(a, "versionCode"), "min_sdk_version", i(a, "minSdk"), "size", sizeText(a), "sizebite", String.valueOf(bytes(a)),
                "cid", i(a, "sub"), "cname", subName(a), "level", i(a, "rating"), "corner", i(a, "corner"), "is_official", official(a),
                "desc", str(a, "summary"), "short_desc", str(a, "summary"), "summary", str(a, "summary"), "tags", str(a, "tags"),
                "num", i(a, "downloads"), "praise", i(a, "praise"), "dateline", i(a, "dateline"), "has_video", 0, "weight", i(a, "weight"));
    }

    /** v2 data.AppInfo: numeric size, num as text, isOfficial 0/1. */
    private JsonObject v2(JsonObject a) {
        int id = i(a, "id");
        return o("appid", id, "url", apkUrl(a), "packname", str(a, "package"), "name", str(a, "name"), "icon", pic("icon", id),
                "num", String.valueOf(i(a, "downloads")), "summary", str(a, "summary"), "corner", i(a, "corner"), "image", pic("banner", id),
                "categorName", subName(a), "versionName", str(a, "versionName"), "versionCode", i(a, "versionCode"), "size", bytes(a),
                "sizeString", sizeText(a), "isOfficial", official(a));
    }

    /** gson.objects.AppInfo of /api/selectness/: int size in bytes, is_official a boolean. */
    private JsonObject gsonApp(JsonObject a) {
        int id = i(a, "id");
        return o("appid", id, "name", str(a, "name"), "packname", str(a, "package"), "size", bytes(a), "icon", pic("icon", id),
                "downurl", apkUrl(a), "trackid", "", "is_official", a.has("official") && a.get("official").getAsBoolean(),
                "corner", String.valueOf(i(a, "corner")), "num", String.valueOf(i(a, "downloads")), "version_code", i(a, "versionCode"),
                "cname", subName(a), "cid", String.valueOf(i(a, "sub")));
    }

    private JsonObject coco(JsonObject a) {
        int id = i(a, "id");
        return o("appid", String.valueOf(id), "name", str(a, "name"), "num", String.valueOf(i(a, "downloads")), "size", bytes(a),
                "icon", pic("icon", id), "cocopackname", str(a, "package"), "isplay", "1", "bgDrawable", pic("banner", id), "gameOrientation", 1);
    }

    private synchronized String giftPage() {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>礼包中心</title></head><body><ul>");
        for (JsonObject g : objs(cat, "gifts")) {
            JsonObject x = gift(g, "");
            b.append("<li>").append(str(x, "title")).append(" · ").append(str(x, "code_desc")).append(" · 剩余 ").append(str(x, "number")).append("</li>");
        }
        return b.append("</ul></body></html>").toString();
    }

    private JsonObject topic(JsonObject s) {
        int sid = i(s, "sid");
        return o("type", 2, "id", sid, "sid", sid, "sname", str(s, "name"), "name", str(s, "name"), "desc", str(s, "desc"),
                "pic", pic("special", sid));
    }

    private JsonObject gift(JsonObject g, String user) {
        JsonObject a = app(str(g, "app"));
        List<String> codes = codes(g);
        long taken = codes.stream().filter(codeOwner::containsKey).count();
        String mine = codes.stream().filter(c -> !user.isEmpty() && user.equals(codeOwner.get(c))).findFirst().orElse("");
        return o("id", str(g, "id"), "appid", str(a, "id"), "title", str(g, "title"), "downloadUrl", apkUrl(a), "iconUrl", pic("icon", i(a, "id")),
                "banner", pic("banner", i(a, "id")), "package", str(a, "package"), "code_taken", String.valueOf(taken),
                "code_total", String.valueOf(codes.size()), "number", String.valueOf(codes.size() - taken),
                "codeEndTime", String.valueOf(i(g, "endTime")), "code_desc", str(g, "desc"), "userGiftNumber", mine,
                "instruction", str(g, "instruction"));
    }

    /** v2 FrameData body of one top tab: banner, containers and the default app list. */
    private JsonObject frame(JsonObject b, JsonObject t) {
        List<JsonObject> banners = objs(t, "banner");
        return o("error", 0, "banner", arr(banners, d -> {
            int jt = i(d, "jumpType"); // 1 a container page, 2 an app's detail, 3 a more-apps list, 4 the browser
            return o("title", str(d, "title"), "dsc", str(d, "dsc"), "pic", pic("banner", i(t, "id") * 100 + banners.indexOf(d)), "jumpType", jt,
                    "jumpUrl", jt == 1 ? base + "/v2/index/?appid=2&columnid=" + str(d, "column") + "&cateid=" + str(d, "cate")
                            : jt == 3 ? more(b, t, str(d, "fid")) : str(d, "url"), "appinfo", app(str(d, "app")) == null ? null : v2(app(str(d, "app"))));
        }), "containerDatas", arr(objs(t, "containers"), c -> containerData(b, t, c)), "defaultAppInfos", arr(first(select(t.get("defaultApps")), 20), this::v2),
                "defaultAppTemplateType", t.has("template") ? i(t, "template") : 11);
    }

    private JsonObject containerData(JsonObject b, JsonObject t, JsonObject c) {
        return o("templateType", c.has("templateType") ? i(c, "templateType") : 11, "categoryName", str(c, "title"), "title", str(c, "title"),
                "jumpUrl", more(b, t, str(c, "id")), "apps", arr(first(select(c.get("apps")), c.has("count") ? i(c, "count") : 6), this::v2),
                "classes", arr(objs(c, "classes"), x -> containerData(b, t, x)), "icon", pic("cat", i(c, "id")),
                "color", c.has("color") ? str(c, "color") : "#ff3f8fd2");
    }

    private String more(JsonObject b, JsonObject t, String fid) {
        return base + "/v2/getMoreApps/?appid=2&columnid=" + str(b, "id") + "&cateid=" + str(t, "id") + "&fid=" + fid;
    }

    private static JsonObject container(JsonObject t, String id) { // a container of the tab or one of its classes
        for (JsonObject c : objs(t, "containers")) {
            JsonObject sub = str(c, "id").equals(id) ? c : find(ja(c, "classes"), "id", id);
            if (sub != null) return sub;
        }
        return null;
    }

    // ------------------------------------------------------------------ catalogue queries

    /** An array of app ids, or "all", "new", "hot", "rise", "cat:N", "sub:N", "new:N", "hot:N" (N a category). */
    private List<JsonObject> select(JsonElement sel) {
        if (sel == null) return new ArrayList<>();
        if (sel.isJsonArray()) return list(sel.getAsJsonArray()).stream().map(e -> app(e.getAsString())).filter(x -> x != null).collect(Collectors.toList());
        return select(sel.getAsString());
    }

    private List<JsonObject> select(String sel) {
        String[] s = sel.split(":");
        String key = s[0].equals("hot") ? "downloads" : s[0].equals("new") ? "dateline" : s[0].equals("rise") ? "praise" : "weight";
        String field = s[0].equals("sub") ? "sub" : "category";
        int n = s.length > 1 ? Integer.parseInt(s[1]) : 0;
        return apps.values().stream().filter(a -> n == 0 || i(a, field) == n).sorted(Comparator.comparingInt(a -> -i(a, key)))
                .collect(Collectors.toList());
    }

    /** Every word of the key must occur in the name, package, tags, summary or subcategory (case-insensitive). */
    private List<JsonObject> search(String key) {
        String[] words = (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)).split("\\s+");
        return select("all").stream().filter(a -> {
            String hay = String.join(" ", str(a, "name"), str(a, "package"), str(a, "tags"), str(a, "summary"), subName(a)).toLowerCase(Locale.ROOT);
            return Arrays.stream(words).allMatch(hay::contains);
        }).collect(Collectors.toList());
    }

    private List<JsonObject> instant() {
        return select("all").stream().filter(a -> a.has("instant") && a.get("instant").getAsBoolean()).collect(Collectors.toList());
    }

    private JsonObject app(String id) {
        try {
            return id == null ? null : apps.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject byPackage(String pkg) { return apps.values().stream().filter(a -> str(a, "package").equals(pkg)).findFirst().orElse(null); }

    private String subName(JsonObject a) {
        for (JsonObject c : objs(cat, "categories")) {
            JsonObject s = find(ja(c, "subs"), "id", str(a, "sub"));
            if (s != null) return str(s, "name");
        }
        return "";
    }

    private int lasttime() { return apps.values().stream().mapToInt(a -> i(a, "dateline")).max().orElse(0); }
    private String apkUrl(JsonObject a) { return base + "/apk/" + apkName(a); }

    private static String apkName(JsonObject a) { return str(a, "package") + "-" + i(a, "versionCode") + ".apk"; }

    private int bytes(JsonObject a) {
        byte[] b = file("apk/" + apkName(a));
        return b == null ? 0 : b.length;
    }

    private String sizeText(JsonObject a) {
        int n = bytes(a);
        return n >= 1 << 20 ? String.format(Locale.ROOT, "%.1fMB", n / 1048576.0) : String.format(Locale.ROOT, "%.1fKB", n / 1024.0);
    }

    private String pic(String kind, int id) { return base + "/img/" + kind + "/" + id + ".png"; }
    private static int official(JsonObject a) { return a.has("official") && a.get("official").getAsBoolean() ? 1 : 0; }

    private static String sdkName(int sdk) {
        return Map.of(8, "2.2", 9, "2.3", 11, "3.0", 14, "4.0", 16, "4.1", 19, "4.4", 21, "5.0").getOrDefault(sdk, "API " + sdk);
    }

    // ------------------------------------------------------------------ JSON helpers

    /** v1 paging: page is 1-based, the reply's page is the NEXT page to ask for; count is the total. */
    private <T> JsonObject page(List<T> l, Map<String, String> p, Function<T, JsonElement> f) {
        int page = Math.max(1, num(p, "page", 1)), size = num(p, "pagesize", 20);
        size = size > 0 ? size : 20;
        int from = (int) Math.min((long) (page - 1) * size, l.size()), to = (int) Math.min((long) page * size, l.size());
        return o("error", 0, "page", page + 1, "pagesize", size, "count", l.size(), "lasttime", lasttime(), "list", arr(l.subList(from, to), f));
    }

    /** offset/length paging of the specials lists. */
    private JsonObject slice(List<JsonObject> l, Map<String, String> p) {
        int off = Math.max(0, Math.min(num(p, "offset", 0), l.size())), len = num(p, "length", l.size());
        List<JsonObject> part = l.subList(off, Math.min(l.size(), off + Math.max(0, len)));
        return o("error", 0, "count", l.size(), "offset", off, "length", part.size(), "lasttime", lasttime(), "list", arr(part, x -> x));
    }

    private static <T> JsonArray arr(Collection<T> c, Function<T, ? extends JsonElement> f) {
        JsonArray a = new JsonArray();
        c.forEach(x -> a.add(f.apply(x)));
        return a;
    }

    private static <T> List<T> first(List<T> l, int n) { return new ArrayList<>(l.subList(0, Math.min(n, l.size()))); }

    private static List<JsonElement> list(JsonArray a) {
        List<JsonElement> l = new ArrayList<>();
        a.forEach(l::add);
        return l;
    }

    private static List<JsonObject> objs(JsonObject o, String k) {
        return list(ja(o, k)).stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    private static List<String> codes(JsonObject gift) {
        return list(ja(gift, "codes")).stream().map(JsonElement::getAsString).collect(Collectors.toList());
    }

    /** An object from key/value pairs; null values are left out. */
    private static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) {
            if (kv[k + 1] != null) o.add((String) kv[k], kv[k + 1] instanceof JsonElement ? (JsonElement) kv[k + 1] : GSON.toJsonTree(kv[k + 1]));
        }
        return o;
    }

    private static JsonObject merge(JsonObject to, JsonObject from) {
        from.entrySet().forEach(e -> to.add(e.getKey(), e.getValue()));
        return to;
    }

    private static JsonObject err(int code, String msg) { return o("error", code, "msg", msg, "list", new JsonArray()); }
    private static JsonObject info(int status, String msg, Object data) { return o("info", o("status", status, "message", msg), "data", data); }

    private static JsonObject find(JsonArray a, String key, String val) {
        if (a == null || val == null) return null;
        for (JsonElement e : a) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equals(val.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonArray ja(JsonObject o, String k) { return o != null && o.has(k) ? o.getAsJsonArray(k) : new JsonArray(); }
    private static int i(JsonObject o, String k) { return o != null && o.has(k) ? o.get(k).getAsInt() : 0; }

    private static String str(JsonObject o, String k) { return o != null && o.has(k) ? o.get(k).getAsString() : ""; }

    private static int num(Map<String, String> p, String k, int def) {
        try {
            return Integer.parseInt(p.get(k).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
