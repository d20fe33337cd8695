/*
 * StubServer: a working stand-in for the Miaoji app's own backend, which can't be had.
 * It answers every path the app's request classes (com.torrelia.miaoji.http.api.**) name, with the
 * beans those classes declare, plus the Aliyun OSS object PUT/GET the uploader uses, static pages
 * (agreement, privacy, FAQ) and the study card page (h5Url). Payment and SMS are not rebuilt:
 * SMS codes are printed to stdout (and readable by smsCode), orders stay unpaid until a test in the
 * same JVM calls markOrderPaid, and every user is a non-member until such a test calls setMember.
 *
 * State lives in memory, seeded at start from seed.json (this package, on the class path): banks,
 * categories, catalogues, cards, questions, banners, splash ad, app version, products, notices,
 * pages, two preset accounts. Everything else (users, tokens, codes, books, study records and
 * scheduling, comments, collections, settings, orders, feedback, uploads) is computed from requests.
 *
 * Transport: binds 127.0.0.1 only. Request params = query string merged with a JSON (or form) body.
 * Token: header "token: <userToken>" (pages and APIs also take "?token="). Paths with "/token/" need
 * it. Envelope: {"code":200,"msg":"ok","data":...}; errors are HTTP 200 with another code
 * (1001 = token missing or unknown, 400 = refused) and data null.
 * Day boundary = server local day; system property stubserver.dayShift (days) moves "today".
 *
 * Standalone (port = first arg, default 8080):
 *   javac -d /tmp/stub -cp gson-2.11.0.jar $(find stubs/server -name '*.java')
 *   java -cp /tmp/stub:stubs/server:gson-2.11.0.jar stubserver.StubServer 8080
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Acts as the app's API server and also as an in-memory Aliyun OSS object store, storing every
 * path-style object PUT and acknowledging it with an ETag and CRC-64 header without checking any
 * request signature, unlike OSS, which refuses a PutObject whose Authorization signature does not
 * match.
 */
public final class StubServer {
    private static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final int OK = 200, NO_TOKEN = 1001, REFUSED = 400;

    // ---- seed shapes (field names = seed.json keys) ----
    static final class Type { int typeId; String name = "", img = ""; }
    static final class Book {
        int bookId, typeId, degreeHeat, isSystem = 1, commentControl; double price; boolean selected;
        String name = "", img = "", introduce = "";
        transient String owner; transient List<Integer> cards = new ArrayList<>();
    }
    static final class Cat { int categoryId, bookId, parentId; String name = ""; }
    static final class Col { String columnName = "", content = ""; }
    static final class Card {
        int cardId, bookId, catalogId, type = 1; boolean isShow = true;
        String appTitle = "", cardName = "", audio = "", video = "", picture = ""; List<Col> details = new ArrayList<>();
    }
    static final class Question {
        String groupId = "", name = "", title = "", sentenceFill = "", originTitle = "", source = "", analysis = "";
        int sentenceId, testType = 1, answerNum; List<String> options = new ArrayList<>();
    }
    static final class SeedUser { String phone, password, nickname; }
    static final class Seed {
        int defaultBookId; List<Type> types; List<Book> books; List<Cat> catalogues; List<Card> cards;
        List<Question> questions; List<JsonObject> banners, products; JsonObject splashAd, version;
        List<String> notices; List<SeedUser> users; Map<String, List<String>> pages;
    }
    /** Study settings of one user for one book (key 0 = all books); defaults when never saved. */
    static final class Settings {
        int newWordCount = 10, reviewWordCount = 100, learnSort = 1, collectSentenceSort = 1;
        String learnInterval = "1,10"; int newWordFinInterval = 1, newWordSimpleInterval = 4, newWordDifficult = 250;
        int reviewMaxInterval = 36500, reviewReward = 130, reviewInterval = 100;
        String repeatInterval = "10"; int repeatNewInterval = 0, repeatMinInterval = 1;
    }

    // ---- runtime state ----
    static final class User {
        String id, phone = "", password, openId, nickname = "", avatar = ""; boolean member, fresh = true;
        Integer current; final LinkedHashSet<Integer> books = new LinkedHashSet<>(), bought = new LinkedHashSet<>();
        final Map<Integer, Day> days = new HashMap<>(); final Map<String, Rec> recs = new HashMap<>();
        final Map<Integer, Settings> settings = new HashMap<>(); final LinkedHashMap<Integer, Long> collects = new LinkedHashMap<>();
    }
    /** Per user+book: current catalogue, today's counters and the client's step logs (reset each day). */
    static final class Day {
        long day = Long.MIN_VALUE; int catalogId, extraNew, newToday; long secToday, secTotal;
        String newLog = "", oldLog = ""; final LinkedHashSet<Integer> today = new LinkedHashSet<>(), reviewed = new LinkedHashSet<>();
    }
    /** SRS record. state 0 new, 1 review, 2 relearning, 3 shelved ("know" in non-Anki mode). */
    static final class Rec { int id, bookId, cardId, state, ease, ivl, againIvl, reps, lapses; long due; }
    static final class Comment { int id, cardId; String userId, text; long time; final Set<String> praise = new HashSet<>(); }
    static final class Order { String no, userId, prepay, nonce; int bookId; boolean paid; }
    static final class Fail extends RuntimeException { private static final long serialVersionUID = 1L; final int code; Fail(int c, String m) { super(m); code = c; } }
    interface Route { Object run(Req r) throws Exception; }

    private final Seed seed;
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<Integer, Card> cards = new LinkedHashMap<>();
    private final Map<Integer, Cat> cats = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>(), lastCode = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, Object>> feedback = new ArrayList<>();
    private final Map<String, byte[]> objects = new HashMap<>(), generated = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Supplier<String>> pages = new HashMap<>();
    private final Set<String> failing = new HashSet<>();
    private final Random rnd = new Random();
    private int nextUser = 10001, nextBook = 1001, nextRec = 1, nextComment = 1;
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;

    // ================= public API =================
    public static StubServer start(int port) {
        try { return new StubServer(port); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public String baseUrl() { return base; }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    public synchronized String smsCode(String phone) { return lastCode.get(phone); }
    /** Billing stand-in: only a test's own call marks an order paid; the user then owns the bank. */
    public synchronized boolean markOrderPaid(String outTradeNo) {
        Order o = orders.get(outTradeNo); User u = o == null ? null : users.get(o.userId);
        if (u == null) return false;
        o.paid = true; u.bought.add(o.bookId); u.books.add(o.bookId);
        return true;
    }
    /** Membership stand-in: every user is a non-member; only a test's own call makes one a member. */
    public synchronized void setMember(String phone, boolean member) {
        for (User u : users.values()) if (u.phone.equals(phone)) u.member = member;
    }
    /** Test-side: the version app/version reports as current (seed: the app's own); tests reset it. */
    public synchronized void setLatestVersion(String versionName) { seed.version.addProperty("versionName", versionName); }
    /** Test-side: the next request to [path] fails with HTTP 503, as a dropped connection would fail it. */
    public synchronized void failNext(String path) { failing.add(path); }
    public static void main(String[] a) throws InterruptedException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("[stubserver] listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new FileNotFoundException("stubserver/seed.json not on the class path");
            seed = G.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        for (Book b : seed.books) books.put(b.bookId, b);
        for (Cat c : seed.catalogues) cats.put(c.categoryId, c);
        for (Card c : seed.cards) { cards.put(c.cardId, c); books.get(c.bookId).cards.add(c.cardId); }
        for (SeedUser su : seed.users) {
            User u = newUser(); u.phone = su.phone; u.password = su.password; u.nickname = su.nickname;
            u.fresh = false;
        }
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.start();
    }

    // ================= transport =================
    final class Req {
        final JsonObject p; final User u;
        Req(JsonObject p, User u) { this.p = p; this.u = u; }
        String s(String k) {
            JsonElement e = p.get(k);
            if (e == null || e.isJsonNull()) return null;
            String v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            return "null".equals(v) ? null : v;
        }
        String s(String k, String alt) { String v = s(k); return v != null ? v : s(alt); }
        int i(String k, int d) {
            String v = s(k);
            try { return v == null || v.isBlank() ? d : (int) Double.parseDouble(v.trim()); } catch (NumberFormatException x) { return d; }
        }
        Book book(String k) { return visibleBook(u, i(k, -1)); }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", ""), method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (failing.remove(path)) { send(ex, 503, null, new byte[0], null); return; }
                Route r = routes.get(path);
                if (r != null) { api(ex, r, path, body); return; }
                if (pages.containsKey(path)) { send(ex, 200, "text/html; charset=utf-8", pages.get(path).get().getBytes(StandardCharsets.UTF_8), null); return; }
                if (path.startsWith("files/")) { send(ex, 200, mime(path), file(path), null); return; }
                if (path.startsWith("oss/") && path.indexOf('/', 4) > 0) {   // oss/{bucket}.oss/{key}
                    String rest = path.substring(4); int k = rest.indexOf('/');
                    byte[] b = objects.get(rest.substring(0, k).replaceFirst("\\.oss$", "") + rest.substring(k));
                    if (b != null) { send(ex, 200, mime(path), b, null); return; }
                } else if ("PUT".equals(method) && path.indexOf('/') > 0) { // OSS SDK PutObject, path style
                    // The body is stored without checking the Authorization header or the
                    // Content-MD5 header; OSS answers 403 when a signature does not match and 400
                    // when a declared Content-MD5 differs from the body.
                    objects.put(path, body);
                    Map<String, String> h = new LinkedHashMap<>();
                    h.put("ETag", "\"" + md5(body) + "\""); h.put("x-oss-request-id", UUID.randomUUID().toString());
                    h.put("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
                    send(ex, 200, null, new byte[0], h); return;
                } else if (objects.containsKey(path)) { send(ex, 200, mime(path), objects.get(path), null); return; }
                // A missing object falls through to this JSON envelope with status 404, unlike
                // OSS, which answers a GET for an absent key with an XML error body whose code is
                // NoSuchKey.
                send(ex, 404, "application/json; charset=utf-8", utf8(G.toJson(env(404, "no such path: " + path, null))), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void api(HttpExchange ex, Route route, String path, byte[] body) throws IOException {
        JsonObject p = new JsonObject();
        form(p, ex.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try { JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue())); }
            catch (RuntimeException ignored) { }
        } else form(p, text);
        String tok = ex.getRequestHeaders().getFirst("token");
        if (tok == null || tok.isBlank()) tok = p.has("token") ? p.get("token").getAsString() : null;
        User u = tok == null ? null : users.get(tokens.get(tok));
        Object out;
        try {
            if (path.contains("/token/") && u == null) throw new Fail(NO_TOKEN, "请先登录");
            out = env(OK, "ok", route.run(new Req(p, u)));
        } catch (Fail f) {
            out = env(f.code, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            out = env(500, "server error: " + e, null);
        }
        send(ex, 200, "application/json; charset=utf-8", utf8(G.toJson(out)), null);
    }

    private static Map<String, Object> env(int code, String msg, Object data) { return m("code", code, "msg", msg, "data", data); }

    private static void form(JsonObject p, String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.addProperty(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b, Map<String, String> headers) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (headers != null) headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    // ================= helpers =================
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    static Fail fail(String msg) { return new Fail(REFUSED, msg); }
    static String nz(String s) { return s == null ? "" : s; }
    static long today() { return LocalDate.now().plusDays(Long.getLong("stubserver.dayShift", 0)).toEpochDay(); }
    static <T> List<T> page(List<T> all, Req r, int size) {
        int n = Math.max(1, r.i("size", size)), from = (Math.max(1, r.i("pageCount", 1)) - 1) * n;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + n)));
    }
    String abs(String s) { return s == null || s.isEmpty() ? "" : s.matches("^[a-zA-Z]+:.*") ? s : base + s; }
    String code() { return String.format("%06d", rnd.nextInt(1_000_000)); }
    String hex(int n) { StringBuilder b = new StringBuilder(); while (b.length() < n) b.append(Integer.toHexString(rnd.nextInt(16))); return b.toString(); }

    User newUser() {
        User u = new User(); u.id = String.valueOf(nextUser++);
        if (books.containsKey(seed.defaultBookId)) { u.current = seed.defaultBookId; u.books.add(seed.defaultBookId); }
        users.put(u.id, u);
        return u;
    }
    String issueToken(User u) { String t = UUID.randomUUID().toString().replace("-", ""); tokens.put(t, u.id); return t; }
    User need(Req r) { if (r.u == null) throw new Fail(NO_TOKEN, "请先登录"); return r.u; }
    void useCode(String phone, int type, String code) {
        String key = phone + "|" + type;
        if (phone == null || code == null || !code.equals(codes.get(key))) throw fail("验证码错误");
        codes.remove(key);
    }

    /** A book the user may see: any system book, or the user's own. */
    Book visibleBook(User u, int id) {
        Book b = books.get(id);
        return b == null || (b.owner != null && (u == null || !b.owner.equals(u.id))) ? null : b;
    }
    Book book(Req r, String k) { Book b = r.book(k); if (b == null) throw fail("句库不存在"); return b; }
    boolean owns(User u, Book b) { return b.price <= 0 || b.owner != null || (u != null && u.bought.contains(b.bookId)); }
    Book current(User u) { Book b = u.current == null ? null : visibleBook(u, u.current); return b != null && owns(u, b) ? b : null; }
    Card card(Req r, String k) { Card c = cards.get(r.i(k, -1)); if (c == null) throw fail("知识点不存在"); return c; }
    Rec rec(User u, int book, int card) { return u.recs.get(book + ":" + card); }
    int state(User u, Book b, int card) { Rec x = rec(u, b.bookId, card); return x == null ? 0 : x.state; }
    int learned(User u, Book b) { int n = 0; for (int c : b.cards) if (u != null && state(u, b, c) != 0) n++; return n; }

    Day day(User u, int bookId) {
        Day d = u.days.computeIfAbsent(bookId, k -> new Day());
        long t = today();
        if (d.day != t) {
            d.day = t; d.extraNew = 0; d.newToday = 0; d.secToday = 0; d.newLog = ""; d.oldLog = "";
            d.today.clear(); d.reviewed.clear();
        }
        return d;
    }
    Settings settings(User u, int bookId) {
        Settings s = u.settings.get(bookId);
        if (s == null) s = u.settings.get(0);
        return s != null ? s : new Settings();
    }
    Set<Integer> subtree(int catId) {
        Set<Integer> out = new HashSet<>(List.of(catId));
        for (boolean grew = true; grew; ) {
            grew = false;
            for (Cat c : cats.values()) if (out.contains(c.parentId) && out.add(c.categoryId)) grew = true;
        }
        return out;
    }
    List<Card> cardsOf(Book b, int catId) {
        Set<Integer> sub = catId > 0 ? subtree(catId) : null;
        List<Card> out = new ArrayList<>();
        for (int id : b.cards) { Card c = cards.get(id); if (c != null && (sub == null || sub.contains(c.catalogId))) out.add(c); }
        return out;
    }
    int catOf(Book b, String v) {
        try { int id = (int) Double.parseDouble(v); Cat c = cats.get(id); return c != null && c.bookId == b.bookId ? id : 0; }
        catch (RuntimeException e) { return 0; }
    }

    Map<String, Object> bookBean(User u, Book b) {
        boolean own = owns(u, b);
        return m("isBuy", own ? 1 : 0, "count", b.cards.size(), "learnNum", learned(u, b), "bookId", b.bookId, "id", b.bookId,
                "type", 1, "typeId", b.typeId, "create", false, "price", b.price, "img", abs(b.img), "image", abs(b.img),
                "name", b.name, "introduce", b.introduce, "degreeHeat", b.degreeHeat, "isSystem", b.isSystem, "state", own ? 0 : 1);
    }
    List<Map<String, Object>> beans(User u, Collection<Book> list) { return list.stream().map(b -> bookBean(u, b)).collect(Collectors.toList()); }
    List<Book> systemBooks() { return books.values().stream().filter(b -> b.owner == null).collect(Collectors.toList()); }
    List<Book> myBooks(User u) {
        List<Book> out = new ArrayList<>();
        for (int id : u.books) { Book b = visibleBook(u, id); if (b != null) out.add(0, b); }
        return out;
    }
    boolean hasQuestions(Book b) { return seed.questions.stream().anyMatch(q -> b.cards.contains(q.sentenceId)); }

    // ================= spaced repetition =================
    /** Today's new cards (the client's logged in-step cards first) and due reviews (relearning first). */
    final class Plan { final List<Card> fresh = new ArrayList<>(), old = new ArrayList<>(); int unlearned; }
    Plan plan(User u, Book b, int catId) {
        Day d = day(u, b.bookId); Settings s = settings(u, b.bookId); Plan p = new Plan();
        List<Card> pool = cardsOf(b, catId), unl = new ArrayList<>();
        for (Card c : pool) if (state(u, b, c.cardId) == 0) unl.add(c);
        p.unlearned = unl.size();
        if (b.owner != null && s.collectSentenceSort == 2) Collections.shuffle(unl, new Random(d.day * 31 + b.bookId));
        Set<Integer> logged = u.member ? logIds(d.newLog) : Set.of();
        for (Card c : unl) if (logged.contains(c.cardId)) p.fresh.add(c);
        int quota = s.newWordCount + d.extraNew - d.newToday;
        for (Card c : unl) if (p.fresh.size() < quota && !logged.contains(c.cardId)) p.fresh.add(c);
        if (u.member) {
            int room = s.reviewWordCount - d.reviewed.size();
            long t = today();
            for (Card c : pool) if (state(u, b, c.cardId) == 2) p.old.add(c);
            List<Rec> due = new ArrayList<>();
            for (Card c : pool) { Rec x = rec(u, b.bookId, c.cardId); if (x != null && x.state == 1 && x.due <= t && !d.reviewed.contains(c.cardId)) due.add(x); }
            due.sort(Comparator.comparingLong(x -> x.due));
            for (Rec x : due) if (room-- > 0) p.old.add(cards.get(x.cardId));
        }
        return p;
    }
    static Set<Integer> logIds(String log) {
        Set<Integer> ids = new HashSet<>();
        try {
            for (JsonElement e : JsonParser.parseString(log).getAsJsonArray()) ids.add(e.getAsJsonObject().get("cardId").getAsInt());
        } catch (RuntimeException ignored) { }
        return ids;
    }
    /** {hard, good, easy, again} in days for a card in its stored state (Anki SM-2 style). */
    static int[] intervals(Rec x, Settings s) {
        if (x == null || x.state == 0 || x.state == 3) return new int[]{0, s.newWordFinInterval, s.newWordSimpleInterval, 0};
        int max = Math.max(1, s.reviewMaxInterval), i = Math.max(1, x.ivl);
        double f = s.reviewInterval / 100.0, e = x.ease / 100.0;
        int hard = Math.min(max, Math.max(i + 1, (int) Math.round(i * 1.2 * f)));
        int good = Math.min(max, Math.max(hard + 1, (int) Math.round(i * e * f)));
        int easy = Math.min(max, Math.max(good + 1, (int) Math.round(i * e * f * s.reviewReward / 100.0)));
        int again = x.state == 2 ? x.againIvl : Math.max(Math.max(1, s.repeatMinInterval), (int) Math.round(i * s.repeatNewInterval / 100.0));
        return new int[]{hard, good, easy, again};
    }
    Map<String, Object> sentenceInfo(User u, Book b, Card c, Settings s) {
        Rec x = rec(u, b.bookId, c.cardId); int[] iv = intervals(x, s);
        return m("cardId", c.cardId, "catalogId", c.catalogId, "isShow", c.isShow, "isNew", x == null || x.state == 0,
                "audio", abs(c.audio), "afterTime", "0", "repeatCount", 0, "type", c.type,
                "hard", iv[0], "good", iv[1], "easy", iv[2], "againEasy", iv[3]);
    }
    /** The book a bare cardId is studied in: the current book if it holds it, else one of the user's, else its home book. */
    Book bookFor(User u, Card c) {
        Book cur = current(u);
        if (cur != null && cur.cards.contains(c.cardId)) return cur;
        for (Book b : myBooks(u)) if (b.cards.contains(c.cardId)) return b;
        return books.getOrDefault(c.bookId, cur);
    }
    Rec record(User u, Book b, Card c, Settings s) {
        return u.recs.computeIfAbsent(b.bookId + ":" + c.cardId, k -> {
            Rec x = new Rec(); x.id = nextRec++; x.bookId = b.bookId; x.cardId = c.cardId; x.ease = s.newWordDifficult; return x;
        });
    }
    /** cardButton codes: 0 again, 3 hard, 4 good/graduate, 5 easy (new)/graduate (relearning), 6 graduate, 7 easy. */
    void answer(User u, Card c, int code) {
        Book b = bookFor(u, c);
        if (b == null) throw fail("句库不存在");
        Settings s = settings(u, b.bookId); Day d = day(u, b.bookId); Rec x = record(u, b, c, s);
        int[] iv = intervals(x, s); long t = today();
        if (x.state == 1) {
            d.reviewed.add(c.cardId);
            if (code == 0) { x.lapses++; x.ease = Math.max(130, x.ease - 20); x.againIvl = iv[3]; x.state = 2; x.due = t; }
            else {
                int k = code == 3 ? 0 : code == 5 || code == 7 ? 2 : 1;
                x.ivl = iv[k]; x.ease = Math.max(130, x.ease + (k == 0 ? -15 : k == 2 ? 15 : 0)); x.due = t + x.ivl;
            }
        } else if (x.state == 2) {
            d.reviewed.add(c.cardId);
            if (code != 0) { x.state = 1; x.ivl = Math.max(1, x.againIvl); x.due = t + x.ivl; }
        } else if (code != 0) {
            x.state = 1; x.ease = s.newWordDifficult; d.newToday++;
            x.ivl = Math.max(1, code == 5 || code == 7 ? s.newWordSimpleInterval : s.newWordFinInterval); x.due = t + x.ivl;
        }
        x.reps++; d.today.add(c.cardId);
    }

    Map<String, Object> recordInfo(User u, Book b, Card c) {
        Rec x = rec(u, b.bookId, c.cardId); int st = x == null ? 0 : x.state; long days = x == null ? 0 : x.due - today();
        String desc = st == 0 ? "未学习" : st == 3 ? "已搁置" : st == 2 ? "重学中" : days <= 0 ? "今天复习" : days + "天后复习";
        return m("appTitle", c.appTitle, "bookId", b.bookId, "cardId", c.cardId, "recordId", x == null ? 0 : x.id,
                "repeatCount", x == null ? 0 : x.reps, "forgetCount", x == null ? 0 : x.lapses, "dayAfter", desc, "type", c.type);
    }
    /** Record tabs: 1 learning (review/relearning), 2 not learned, 3 shelved. */
    static int tab(int state) { return state == 1 || state == 2 ? 1 : state == 3 ? 3 : 2; }
    Map<String, Object> recordBean(User u, Book b, List<Map<String, Object>> rows) {
        int[] n = new int[4];
        for (int c : b.cards) n[tab(state(u, b, c))]++;
        return m("learnCount", n[1], "unLearnCount", n[2], "shelveCount", n[3], "recordList", rows);
    }
    Map<String, Object> todayBean(Card c, Book b) {
        return m("appTitle", c.appTitle, "cardName", c.cardName, "cardId", c.cardId, "bookName", b == null ? "" : b.name, "bookId", b == null ? 0 : b.bookId);
    }
    Map<String, Object> commentBean(Comment c, User me) {
        User a = users.get(c.userId);
        return m("headImg", a == null ? "" : abs(a.avatar), "nickname", a == null ? "已注销用户" : a.nickname.isEmpty() ? "用户" + a.id : a.nickname,
                "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.time)), "currentStatus", me != null && c.praise.contains(me.id),
                "comment", c.text, "userId", Integer.parseInt(c.userId), "commentId", c.id, "count", c.praise.size());
    }
    List<Map<String, Object>> tree(User u, Book b, int parent, int level, int cur) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Cat c : cats.values()) {
            if (c.bookId != b.bookId || c.parentId != parent) continue;
            List<Card> in = cardsOf(b, c.categoryId);
            int total = in.size(), done = (int) in.stream().filter(x -> state(u, b, x.cardId) != 0).count();
            boolean isCur = c.categoryId == cur, started = done > 0;
            int status = total > 0 && done == total ? 3 : isCur ? (started ? 5 : 1) : (started ? 4 : 2);
            out.add(m("unLearnCardTotal", total - done, "cardTotal", total, "buttonStatus", status, "categoryName", c.name,
                    "categoryId", c.categoryId, "leave", level, "parentId", parent, "childList", tree(u, b, c.categoryId, level + 1, cur),
                    "learnedPercentage", total == 0 ? 0 : done * 100 / total, "isOpen", false, "isCheck", false));
        }
        return out;
    }
    Map<String, Object> loginBean(User u) {
        return m("token", issueToken(u), "userId", u.id, "phone", u.phone, "nickname", u.nickname, "isNewUser", u.fresh,
                "info", G.toJson(m("userId", u.id, "nickname", u.nickname, "phone", u.phone)));
    }
    void deleteBook(Book b) {
        books.remove(b.bookId);
        for (User x : users.values()) {
            x.books.remove(b.bookId); x.days.remove(b.bookId); x.settings.remove(b.bookId);
            x.recs.values().removeIf(r -> r.bookId == b.bookId);
            if (Objects.equals(x.current, b.bookId)) x.current = myBooks(x).isEmpty() ? null : myBooks(x).get(0).bookId;
        }
    }

    // ================= routes =================
    private void on(String path, Route r) { routes.put(path, r); }

    private void routes() {
        // ---- account ----
        on("user/getCode", r -> {
            String phone = r.s("phone"); int type = r.i("type", 6);
            if (phone == null || !phone.matches("1\\d{10}")) throw fail("手机号格式错误");
            String c = code(); codes.put(phone + "|" + type, c); lastCode.put(phone, c);
            System.out.println("[stubserver] SMS code for " + phone + " (type " + type + "): " + c);
            return null;
        });
        on("code/checkout", r -> {
            String phone = r.s("phone"), c = r.s("code");
            if (c == null || codes.entrySet().stream().noneMatch(e -> e.getKey().startsWith(phone + "|") && e.getValue().equals(c))) throw fail("验证码错误");
            return null;
        });
        on("user/smsLogin", r -> {
            String phone = r.s("phone"); useCode(phone, 6, r.s("code"));
            User u = users.values().stream().filter(x -> phone.equals(x.phone)).findFirst().orElse(null);
            if (u == null) { u = newUser(); u.phone = phone; }
            return loginBean(u);
        });
        on("user/login", r -> {
            String phone = r.s("phone"), pwd = r.s("password");
            User u = users.values().stream().filter(x -> x.phone.equals(phone) && x.password != null && x.password.equals(pwd)).findFirst().orElse(null);
            if (phone == null || u == null) throw fail("账号或密码错误");
            return loginBean(u);
        });
        on("user/wechatLogin", r -> {
            String open = r.s("openId", "openid");
            if (open == null || open.isBlank()) open = r.s("unionId", "unionid");
            if (open == null || open.isBlank()) throw fail("微信授权失败");
            String id = open;
            User u = users.values().stream().filter(x -> id.equals(x.openId)).findFirst().orElse(null);
            if (u == null) { u = newUser(); u.openId = id; u.nickname = nz(r.s("nickname")); }
            return loginBean(u);
        });
        on("user/resetPassword", r -> {
            String phone = r.s("phone"), pwd = r.s("password");
            User u = users.values().stream().filter(x -> x.phone.equals(phone)).findFirst().orElse(null);
            if (u == null) throw fail("该手机号未注册");
            if (pwd == null || pwd.length() != 6) throw fail("密码须为6位");
            useCode(phone, 2, r.s("code")); u.password = pwd;
            return null;
        });
        on("user/token/bindPhone", r -> {
            String phone = r.s("phone");
            if (users.values().stream().anyMatch(x -> x != r.u && x.phone.equals(phone))) throw fail("该手机号已绑定其他账号");
            useCode(phone, 3, r.s("code")); r.u.phone = phone;
            return null;
        });
        on("user/token/logout", r -> { tokens.values().removeIf(r.u.id::equals); return null; });
        on("user/token/logoff", r -> {
            tokens.values().removeIf(r.u.id::equals);
            for (Book b : new ArrayList<>(books.values())) if (r.u.id.equals(b.owner)) deleteBook(b);
            users.remove(r.u.id);
            return null;
        });
        on("user/token/info", r -> m("userId", r.u.id, "avatar", abs(r.u.avatar), "nickname", r.u.nickname,
                "account", !r.u.phone.isEmpty() ? r.u.phone : nz(r.u.openId), "phone", r.u.phone, "notices", seed.notices));
        on("user/token/uploadInfo", r -> {
            JsonElement e = r.p.get("bean");
            if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
            JsonObject b = e != null && e.isJsonObject() ? e.getAsJsonObject() : r.p;
            Req q = new Req(b, r.u);
            String nick = q.s("nickname"), avatar = q.s("avatar");
            if (nick != null && !nick.isBlank()) { r.u.nickname = nick.trim(); r.u.fresh = false; }
            if (avatar != null && !avatar.isBlank()) r.u.avatar = avatar;
            return null;
        });

        // ---- app / content ----
        on("app/splashAd", r -> {
            JsonObject a = seed.splashAd;
            return List.of(m("imageUrl", abs(a.get("imageUrl").getAsString()), "duration", a.get("duration").getAsLong(), "link", abs(a.get("link").getAsString())));
        });
        on("app/version", r -> {
            String latest = seed.version.get("versionName").getAsString(), mine = r.s("versionName"), url = seed.version.get("downloadUrl").getAsString();
            boolean ok = mine == null || mine.isBlank() || compareVersions(mine, latest) >= 0;
            return m("isLatest", ok, "isLatestVersion", ok, "versionName", latest, "downloadUrl", abs(url), "fileSize", (long) file(url).length);
        });
        on("app/feedback", r -> {
            String content = r.s("content");
            if (content == null || content.isBlank()) throw fail("请输入反馈内容");
            feedback.add(m("userId", r.u == null ? "" : r.u.id, "content", content, "images", nz(r.s("images")), "phone", nz(r.s("phone")), "time", System.currentTimeMillis()));
            return null;
        });
        on("app/products", r -> seed.products.stream().map(p -> {
            JsonObject o = p.deepCopy(); o.addProperty("icon", abs(o.get("icon").getAsString())); return o;
        }).collect(Collectors.toList()));
        on("miaoju/index/bannerList", r -> seed.banners.stream().map(j -> {
            Book b = books.get(j.get("bookId").getAsInt());
            return m("img", abs(j.get("img").getAsString()), "jumpType", j.get("jumpType").getAsInt(), "href", abs(j.get("href").getAsString()),
                    "bookId", j.get("bookId").getAsInt(), "isBuy", b != null && owns(r.u, b));
        }).collect(Collectors.toList()));
        on("h5/card/data", r -> {
            Card c = card(r, "cardId");
            return m("cardId", c.cardId, "appTitle", c.appTitle, "cardName", c.cardName, "type", c.type, "cardDetails", c.details);
        });

        // ---- banks ----
        on("exiconNew/user/getFfSentenceBank", r -> {
            List<Book> l = systemBooks(); l.sort(Comparator.comparingInt((Book b) -> -b.degreeHeat));
            return m("typeName", "推荐句库", "sortType", 3, "books", beans(r.u, l));
        });
        on("exiconNew/user/exiconInfo", r -> {
            Book cur = r.u == null ? null : current(r.u);
            List<Map<String, Object>> hot = new ArrayList<>();
            for (Type t : seed.types) {
                Map<String, Object> x = bookBean(r.u, new Book());
                x.putAll(m("typeId", t.typeId, "name", t.name, "img", abs(t.img), "image", abs(t.img), "state", 0, "isBuy", 1));
                hot.add(x);
            }
            return m("currentBookId", cur == null ? "" : String.valueOf(cur.bookId), "currentBookName", cur == null ? "" : cur.name, "bookList", List.of(
                    m("typeName", "已有", "sortType", 1, "books", r.u == null ? List.of() : beans(r.u, myBooks(r.u))),
                    m("typeName", "热门", "sortType", 2, "books", hot),
                    m("typeName", "精选", "sortType", 3, "books", beans(r.u, systemBooks().stream().filter(b -> b.selected).collect(Collectors.toList())))));
        });
        on("search/searchCourseList", r -> {
            String k = nz(r.s("keyWord")).trim().toLowerCase();
            List<Book> l = new ArrayList<>(systemBooks());
            if (r.u != null) l.addAll(myBooks(r.u).stream().filter(b -> b.owner != null).collect(Collectors.toList()));
            l.removeIf(b -> !(b.name + b.introduce).toLowerCase().contains(k));
            return m("results", page(beans(r.u, l), r, 21));
        });
        on("exiconNew/token/findBooksList", r -> {
            int type = r.i("typeId", -1);
            return page(beans(r.u, systemBooks().stream().filter(b -> b.typeId == type).collect(Collectors.toList())), r, 20);
        });
        on("exiconNew/token/bookInfo", r -> bookBean(r.u, book(r, "bookId")));
        on("exiconNew/token/person/book", r -> page(beans(r.u, myBooks(r.u)), r, 20));
        on("exiconNew/token/personCreate/book", r -> beans(r.u, myBooks(r.u).stream().filter(b -> b.owner != null).collect(Collectors.toList())));
        on("exiconNew/token/create/book", r -> {
            String name = nz(r.s("name")).trim();
            if (name.isEmpty()) throw fail("请输入句库名称");
            Book b = new Book(); b.bookId = nextBook++; b.name = name; b.img = nz(r.s("img")); b.introduce = nz(r.s("info"));
            b.isSystem = 0; b.owner = r.u.id; books.put(b.bookId, b); r.u.books.add(b.bookId);
            return b.bookId;
        });
        on("exiconNew/token/update/book", r -> {
            Book b = book(r, "bookId");
            if (!r.u.id.equals(b.owner)) throw fail("只能编辑自己创建的句库");
            if (r.s("name") != null && !r.s("name").isBlank()) b.name = r.s("name").trim();
            if (r.s("img") != null && !r.s("img").isBlank()) b.img = r.s("img");
            if (r.s("info") != null) b.introduce = r.s("info");
            return null;
        });
        on("exiconNew/token/delete/book", r -> {
            Book b = book(r, "bookId");
            if (r.u.id.equals(b.owner)) deleteBook(b);
            else {
                r.u.books.remove(b.bookId);
                if (Objects.equals(r.u.current, b.bookId)) r.u.current = myBooks(r.u).isEmpty() ? null : myBooks(r.u).get(0).bookId;
            }
            return null;
        });
        on("exiconNew/token/switch/book", r -> {
            Book b = book(r, "bookId");
            if (!owns(r.u, b)) throw fail("请先购买该句库");
            r.u.current = b.bookId; r.u.books.add(b.bookId);
            return null;
        });
        on("exiconNew/token/resetUserBookMess", r -> {
            Book b = book(r, "bookId");
            r.u.recs.values().removeIf(x -> x.bookId == b.bookId);
            Day d = day(r.u, b.bookId); d.day = Long.MIN_VALUE; day(r.u, b.bookId);
            return null;
        });
        on("exiconNew/token/cardList", r -> {
            Book b = book(r, "bookId"); String t = nz(r.s("appTitle")).trim();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Card c : cardsOf(b, 0)) if (c.appTitle.contains(t) || c.cardName.contains(t)) rows.add(recordInfo(r.u, b, c));
            return page(rows, r, 20);
        });
        on("exiconNew/token/deleteCardLog", r -> {
            Integer id = card(r, "cardId").cardId; boolean any = false;
            for (Book b : myBooks(r.u)) if (r.u.id.equals(b.owner) && b.cards.remove(id)) { any = true; r.u.recs.remove(b.bookId + ":" + id); }
            if (!any) throw fail("只能从自己创建的句库中删除");
            return null;
        });
        on("exiconNew/token/collect/book", r -> {
            Card c = card(r, "cardId"); Book b = book(r, "bookId");
            if (!r.u.id.equals(b.owner)) throw fail("只能收录到自己创建的句库");
            if (b.cards.contains(c.cardId)) throw fail("该句子已在句库中");
            b.cards.add(c.cardId);
            return null;
        });

        // ---- home / catalogue ----
        on("index/token/new/study/statistics", r -> {
            User u = r.u; Book b = current(u);
            if (b == null) return m("currentBookName", "", "currentBookId", "", "learnTime", 0, "learnNum", 0, "repeatNum", 0, "learnedCount", 0,
                    "totalCount", 0, "spendTime", "0", "learnedPercentage", 0, "state", 3, "isUse", u.member, "catalogName", "", "catalogId", "",
                    "isExistsCatalog", false, "unLearnCardTotal", 0, "cardTotal", 0);
            Day d = day(u, b.bookId); int cat = cats.containsKey(d.catalogId) ? d.catalogId : 0;
            Plan p = plan(u, b, cat); int total = b.cards.size(), done = learned(u, b), nNew = p.fresh.size(), nOld = p.old.size();
            return m("currentBookName", b.name, "currentBookId", String.valueOf(b.bookId), "learnTime", (int) d.secToday,
                    "learnNum", nNew, "repeatNum", nOld, "learnedCount", done, "totalCount", total,
                    "spendTime", String.valueOf((nNew * 60 + nOld * 30 + 59) / 60), "learnedPercentage", total == 0 ? 0 : done * 100 / total,
                    "state", nNew + nOld > 0 ? 1 : p.unlearned > 0 ? 2 : 3, "isUse", u.member,
                    "catalogName", cat == 0 ? "" : cats.get(cat).name, "catalogId", cat == 0 ? "" : String.valueOf(cat),
                    "isExistsCatalog", cats.values().stream().anyMatch(c -> c.bookId == b.bookId), "unLearnCardTotal", total - done, "cardTotal", total);
        });
        on("exiconNew/token/getIndexCategory", r -> {
            Book b = book(r, "bookId"); String c = r.s("categoryId");
            int cur = c != null && !c.isBlank() ? catOf(b, c) : day(r.u, b.bookId).catalogId;
            return tree(r.u, b, 0, 0, cur);
        });
        on("exiconNew/token/switch/category", r -> {
            Book b = book(r, "bookId"); String c = nz(r.s("categoryId"));
            int id = catOf(b, c.isBlank() ? "0" : c);
            if (id == 0 && !c.isBlank() && !"0".equals(c)) throw fail("目录不存在");
            day(r.u, b.bookId).catalogId = id;
            return null;
        });

        // ---- study ----
        on("exiconNew/token/sentence/findSentence", r -> {
            User u = r.u; Book b = book(r, "bookId");
            if (!owns(u, b)) throw fail("请先购买该句库");
            Settings s = settings(u, b.bookId); Day d = day(u, b.bookId); Plan p = plan(u, b, catOf(b, nz(r.s("catalogId"))));
            int graduated = (int) d.today.stream().filter(id -> { int st = state(u, b, id); return st == 1 || st == 3; }).count();
            return m("newCardList", p.fresh.stream().map(c -> sentenceInfo(u, b, c, s)).collect(Collectors.toList()),
                    "oldCardList", p.old.stream().map(c -> sentenceInfo(u, b, c, s)).collect(Collectors.toList()),
                    "newCardLog", u.member ? d.newLog : "", "oldCardLog", u.member ? d.oldLog : "", "learnTime", (int) d.secToday,
                    "learnNum", p.fresh.size(), "repeatNum", p.old.size(), "bookId", b.bookId, "isSystem", b.isSystem,
                    "commentControl", b.commentControl, "graduated", graduated,
                    "setting", m("learnInterval", s.learnInterval, "repeatInterval", s.repeatInterval, "newWordFinInterval", s.newWordFinInterval,
                            "newWordSimpleInterval", s.newWordSimpleInterval, "learnSort", s.learnSort),
                    "isAnswer", hasQuestions(b), "isUse", u.member, "h5Url", base + "h5/card#/card");
        });
        on("exiconNew/token/cardButton", r -> {
            int code = r.i("type", -1);
            if (code < 0 || code > 7) throw fail("未知的按钮类型");
            answer(r.u, card(r, "cardId"), code);
            return null;
        });
        on("exiconNew/token/addLearnTime", r -> {
            Day d = day(r.u, book(r, "bookId").bookId);
            d.newLog = nz(r.s("newCardLog")); d.oldLog = nz(r.s("reviewCardLog"));
            long t = Math.max(0, r.i("time", 0)); d.secToday += t; d.secTotal += t;
            return null;
        });
        on("exiconNew/token/setUnUseAnkiLearnLog", r -> {
            Book b = book(r, "bookId"); Card c = card(r, "cardId"); Day d = day(r.u, b.bookId);
            Rec x = record(r.u, b, c, settings(r.u, b.bookId));
            if (x.state == 0) d.newToday++;
            x.state = 3; x.reps++; d.today.add(c.cardId);
            return null;
        });
        on("exiconNew/token/setUnUseAnkiLearnTime", r -> {
            Day d = day(r.u, book(r, "bookId").bookId);
            long t = Math.max(0, r.i("learnTime", 0)); d.secToday += t; d.secTotal += t;
            return null;
        });
        on("exiconNew/token/addNewCardCount", r -> { day(r.u, book(r, "bookId").bookId).extraNew += Math.max(0, r.i("count", 10)); return null; });
        on("exiconNew/token/testExicon", r -> {
            Book b = book(r, "bookId"); Set<Integer> today = day(r.u, b.bookId).today;
            List<Question> l = seed.questions.stream().filter(q -> today.contains(q.sentenceId) && b.cards.contains(q.sentenceId)).collect(Collectors.toList());
            if (l.isEmpty()) l = seed.questions.stream().filter(q -> b.cards.contains(q.sentenceId)).collect(Collectors.toList());
            return l.stream().map(q -> { JsonObject o = G.toJsonTree(q).getAsJsonObject(); o.addProperty("clickStatus", false); o.addProperty("wrongAnswer", false); return o; })
                    .collect(Collectors.toList());
        });
        on("exiconNew/token/getTodayLearnMess", r -> {
            Book b = book(r, "bookId");
            return day(r.u, b.bookId).today.stream().map(cards::get).filter(Objects::nonNull).map(c -> todayBean(c, b)).collect(Collectors.toList());
        });

        // ---- records ----
        on("exiconNew/token/selectUserRecordByBook", r -> {
            Book b = book(r, "bookId"); int type = r.i("type", 1);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Card c : cardsOf(b, 0)) if (tab(state(r.u, b, c.cardId)) == type) rows.add(recordInfo(r.u, b, c));
            return recordBean(r.u, b, page(rows, r, 20));
        });
        on("exiconNew/token/selectUserRecordBySearch", r -> {
            Book b = book(r, "bookId"); String k = nz(r.s("searchName")).trim();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Card c : cardsOf(b, 0)) if (state(r.u, b, c.cardId) != 0 && (c.appTitle.contains(k) || c.cardName.contains(k))) rows.add(recordInfo(r.u, b, c));
            return recordBean(r.u, b, page(rows, r, 15));
        });
        on("exiconNew/token/resetRecord", r -> {
            int id = r.i("recordId", -1);
            if (!r.u.recs.values().removeIf(x -> x.id == id)) throw fail("记录不存在");
            return null;
        });

        // ---- card detail, collect, comments ----
        on("exiconNew/token/cardDetails", r -> {
            Card c = card(r, "cardId");
            return m("video", abs(c.video), "picture", abs(c.picture), "audio", abs(c.audio), "h5Url", base + "h5/card#/card",
                    "isCollect", r.u.collects.containsKey(c.cardId), "type", c.type, "isShow", c.isShow, "cardDetails", c.details);
        });
        on("exiconNew/token/addCollect", r -> {
            Card c = card(r, "cardId");
            if (r.i("type", 1) == 1) r.u.collects.putIfAbsent(c.cardId, System.currentTimeMillis());
            else r.u.collects.remove(c.cardId);
            return null;
        });
        on("exiconNew/token/collectList", r -> {
            List<Map<String, Object>> l = new ArrayList<>();
            for (int id : r.u.collects.keySet()) { Card c = cards.get(id); if (c != null) l.add(0, todayBean(c, bookFor(r.u, c))); }
            return m("collectCardList", page(l, r, 20));
        });
        on("exiconNew/token/listCardComment", r -> {
            int id = card(r, "cardId").cardId; long until = Long.MAX_VALUE;
            try { until = Long.parseLong(nz(r.s("time")).trim()); } catch (NumberFormatException ignored) { }
            List<Map<String, Object>> l = new ArrayList<>();
            for (int i = comments.size() - 1; i >= 0; i--) { Comment c = comments.get(i); if (c.cardId == id && c.time <= until) l.add(commentBean(c, r.u)); }
            return m("currentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "datas", page(l, r, 20));
        });
        on("exiconNew/token/addCardComment", r -> {
            Card card = card(r, "cardId"); String text = nz(r.s("content")).trim();
            if (text.isEmpty() || text.length() > 300) throw fail("评论内容为1-300字");
            Comment c = new Comment(); c.id = nextComment++; c.cardId = card.cardId; c.userId = r.u.id; c.text = text; c.time = System.currentTimeMillis();
            comments.add(c);
            return commentBean(c, r.u);
        });
        on("exiconNew/token/addCardCommentStatus", r -> {
            int id = r.i("commentId", -1);
            Comment c = comments.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> fail("评论不存在"));
            if (r.i("type", 0) == 0) c.praise.add(r.u.id); else c.praise.remove(r.u.id);
            return null;
        });

        // ---- settings ----
        on("exiconNew/token/getBooksSetting", r -> {
            String id = nz(r.s("bookId")).isBlank() ? "0" : r.s("bookId");
            int bid = "0".equals(id) ? 0 : book(r, "bookId").bookId;
            JsonObject o = G.toJsonTree(bid == 0 ? r.u.settings.getOrDefault(0, new Settings()) : settings(r.u, bid)).getAsJsonObject();
            o.addProperty("bookId", id);
            o.add("userBookList", G.toJsonTree(myBooks(r.u).stream().map(b -> m("bookName", b.name, "bookId", b.bookId)).collect(Collectors.toList())));
            return o;
        });
        on("exiconNew/token/add/book", r -> {
            String id = nz(r.s("bookId")).isBlank() ? "0" : r.s("bookId");
            int bid = "0".equals(id) ? 0 : book(r, "bookId").bookId;
            Settings s = G.fromJson(G.toJson(bid == 0 ? r.u.settings.getOrDefault(0, new Settings()) : settings(r.u, bid)), Settings.class);
            for (Field f : Settings.class.getDeclaredFields()) {
                String v = r.s(f.getName());
                if (v == null || v.isBlank()) continue;
                if (f.getType() == String.class) {
                    v = v.replace(" ", "").replace("，", ",");
                    if (!v.matches("\\d+(,\\d+)*")) throw fail(f.getName() + " 格式错误");
                    f.set(s, v);
                } else {
                    try { f.setInt(s, Math.max(0, (int) Double.parseDouble(v))); } catch (NumberFormatException e) { throw fail(f.getName() + " 格式错误"); }
                }
            }
            if (bid == 0) r.u.settings.clear();  // "all books" replaces every per-book setting
            r.u.settings.put(bid, s);
            return null;
        });

        // ---- orders ----
        on("order/token/addExiconOrder", r -> {
            Book b = visibleBook(r.u, r.i("payExiconId", -1));
            if (b == null) throw fail("句库不存在");
            if (owns(r.u, b)) throw fail(b.price <= 0 ? "免费句库无需购买" : "已购买该句库");
            Order o = new Order(); o.no = "MJ" + System.currentTimeMillis() + hex(6); o.userId = r.u.id; o.bookId = b.bookId;
            o.prepay = "wx" + hex(30); o.nonce = hex(32); orders.put(o.no, o);
            return m("nonce_str", o.nonce, "outTradeNo", o.no, "prepay_id", o.prepay, "code_url", "weixin://wxpay/bizpayurl?pr=" + hex(7));
        });
        on("order/token/queryJingPinBookOrder", r -> {
            List<Book> l = new ArrayList<>();
            for (int id : r.u.bought) { Book b = books.get(id); if (b != null) l.add(0, b); }
            return beans(r.u, l);
        });

        // ---- pages ----
        for (String k : List.of("agreement", "privacy", "faq")) pages.put("html/" + k, () -> {
            List<String> t = seed.pages.get(k);
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                    + t.get(0) + "</title></head><body style=\"font-family:sans-serif;margin:16px;line-height:1.7\"><h2>" + t.get(0) + "</h2>"
                    + t.subList(1, t.size()).stream().map(x -> "<p>" + x + "</p>").collect(Collectors.joining()) + "</body></html>";
        });
        pages.put("h5/card", () -> CARD_PAGE);
    }

    /** Card page (h5Url = base + "h5/card#/card"). The app appends ?UUID..&token..&cardId.. to the hash route. */
    private static final String CARD_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>"
            + "body{font-family:sans-serif;margin:16px;color:#333}#t{font-size:20px;line-height:1.7}#n{color:#999;margin-top:8px}"
            + ".h{color:transparent;background:#e8e8e8;border-radius:4px}</style></head><body><div id=\"t\"></div><div id=\"n\"></div><script>\n"
            + "function params(){var h=location.hash,i=h.indexOf('?'),o={};if(i<0)return o;h.substring(i+1).split('&').forEach(function(p){"
            + "var k=p.split('=');if(k[0])o[k[0]]=decodeURIComponent(k[1]||'')});return o}\n"
            + "function resize(){window.android && window.android.resize(document.body.scrollHeight)}\n"
            + "function hiddenAll(){document.getElementById('t').className='h';return 'hidden'}\n"
            + "function showAll(){document.getElementById('t').className='';return 'shown'}\n"
            + "var P=params();\n"
            + "fetch('card/data?cardId='+encodeURIComponent(P.cardId||''),{headers:{token:P.token||''}}).then(function(r){return r.json()})"
            + ".then(function(j){if(j.code==200){document.getElementById('t').textContent=j.data.appTitle;"
            + "document.getElementById('n').textContent=j.data.cardName}resize()}).catch(resize);\n"
            + "resize();\n</script></body></html>";

    // ================= files =================
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
    static int num(String s) { s = s.replaceAll("\\D", ""); return s.isEmpty() ? 0 : Integer.parseInt(s.length() > 9 ? s.substring(0, 9) : s); }

    /** files/...: .png = a solid-colour PNG (colour from the name), anything else = a small placeholder blob. */
    byte[] file(String path) {
        return generated.computeIfAbsent(path, p -> {
            if (!p.endsWith(".png")) return ("stubserver placeholder for " + p + "\n").repeat(64).getBytes(StandardCharsets.UTF_8);
            System.setProperty("java.awt.headless", "true");
            BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            int rgb = 0x303030 | (p.hashCode() & 0xCFCFCF);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) im.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try { ImageIO.write(im, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        });
    }
    static String mime(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "mp4": return "video/mp4";
            case "apk": return "application/vnd.android.package-archive";
            case "html": return "text/html; charset=utf-8";
            default: return "application/octet-stream";
        }
    }
    static String md5(byte[] b) {
        try { return String.format("%032X", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(b))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /** CRC-64/ECMA-182 as OSS reports it in x-oss-hash-crc64ecma. */
    static long crc64(byte[] b) {
        long c = -1L;
        for (byte x : b) { c ^= x & 0xff; for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xC96C5795D7870F42L & -(c & 1)); }
        return ~c;
    }
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
