// Stand-in for the publisher's API server (the hosts named by BaseApi.SERVER cannot be reached here):
// a small working server on com.sun.net.httpserver that answers the app's requests from the data in stubs/data.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Start: {@code java ... apistub.ApiServer [port] [dataDir] [token lifetime in seconds]} (see README), or {@code ApiServer.start(0, dataDir)}
 * in a test. Paths and fields follow what the app sends and reads.
 */
public class ApiServer {
    public static final int PAGE_SIZE = 10;
    static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz";

    final Path data;
    final HttpServer http;
    final Gson gson = new Gson();
    JsonArray users, books, folders;
    JsonObject audiobook;
    /** Token -> session; refresh token -> session. */
    final Map<String, Session> accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();
    /** device_id + content_id -> when the device last downloaded the file. */
    final Map<String, Long> downloads = new ConcurrentHashMap<>();
    /** content_id -> a change made to the book's file while running, newer than its data files. */
    final Map<String, Long> changedBooks = new ConcurrentHashMap<>();
    public final List<JsonObject> stats = new ArrayList<>(), feedback = new ArrayList<>();
    /** Lifetime of an access token, in ms; kept by reset(). */
    public volatile long tokenLifetime = 3600_000;
    final long dataTime;

    static class Session {
        final JsonObject user;
        final long expires;
        /** When the user logged in; a refreshed token keeps it. */
        final long since;
        Session(JsonObject user, long expires, long since) { this.user = user; this.expires = expires; this.since = since; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        ApiServer server = start(port, dataDir);
        if (args.length > 2) server.tokenLifetime = Long.parseLong(args[2]) * 1000;
        System.out.println("API stand-in on http://127.0.0.1:" + server.port() + "/ (data " + dataDir + ")");
    }

    public static ApiServer start(int port, Path dataDir) throws IOException {
        return new ApiServer(port, dataDir);
    }

    ApiServer(int port, Path data) throws IOException {
        this.data = data;
        reset();
        long t = 0;
        for (String f : new String[]{"books.json", "folders.json"}) t = Math.max(t, Files.getLastModifiedTime(data.resolve(f)).toMillis());
        dataTime = t / 1000 * 1000;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Back to the state of the data files: accounts, tokens, downloads and stored reports. */
    public void reset() throws IOException {
        users = read("users.json").getAsJsonArray();
        books = read("books.json").getAsJsonArray();
        folders = read("folders.json").getAsJsonArray();
        audiobook = read("audiobook.json").getAsJsonObject();
        accessTokens.clear();
        refreshTokens.clear();
        downloads.clear();
        changedBooks.clear();
        synchronized (stats) { stats.clear(); }
        synchronized (feedback) { feedback.clear(); }
    }

    JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Lets every access token given so far expire now, as its lifetime would. */
    public void expireAccessTokens() {
        accessTokens.replaceAll((token, s) -> new Session(s.user, System.currentTimeMillis() - 1, s.since));
    }

    /** Marks a book's file as changed now, as an edit of its chapter files would. */
    public void changeBook(String contentId) {
        changedBooks.put(contentId, System.currentTimeMillis() + 1);
    }

    // ---------------------------------------------------------------- dispatch

    void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String path = raw.startsWith("/") ? raw.substring(1) : raw;
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) q.putAll(form(ex));
            String[] p = path.split("/");
            Session s = session(ex);
            boolean expired = s == null && bearer(ex) != null && isExpired(bearer(ex));
            switch (p[0]) {
                case "oauth": token(ex, q); return;
                case "folders": folders(ex, s, expired); return;
                case "folder": folderBooks(ex, s, expired, p[1], q); return;
                case "search": search(ex, s, expired, q); return;
                case "author": json(ex, 200, authorBooks(p[1])); return;
                case "content": content(ex, s, expired, p, q); return;
                case "epub-check-updates": checkUpdates(ex, q); return;
                case "stats": stats(ex, q); return;
                case "user": user(ex, s, expired, p[1], q); return;
                case "registration-profile": register(ex, q); return;
                case "cart": cart(ex, q); return;
                case "audiobook": audiobookList(ex, q); return;
                case "audio": audio(ex, p[1]); return;
                default: json(ex, 404, result(404, "Not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, result(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- accounts

    String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") && h.length() > 7 ? h.substring(7) : null;
    }

    boolean isExpired(String token) {
        Session s = accessTokens.get(token);
        return s != null && s.expires < System.currentTimeMillis();
    }

    /** The user of a valid bearer token, else null. */
    Session session(HttpExchange ex) {
        String token = bearer(ex);
        Session s = token == null ? null : accessTokens.get(token);
        return s != null && s.expires >= System.currentTimeMillis() ? s : null;
    }

    void token(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        JsonObject user = null;
        long since = System.currentTimeMillis() / 1000 * 1000;
        if ("password".equals(first(q, "grant_type"))) {
            for (JsonElement u : users)
                if (str(u, "email").equalsIgnoreCase(first(q, "username")) && str(u, "password").equals(first(q, "password")))
                    user = u.getAsJsonObject();
            if (user == null) { json(ex, 400, error("invalid_grant", "Неверный e-mail или пароль")); return; }
        } else if ("refresh_token".equals(first(q, "grant_type"))) {
            Session old = refreshTokens.remove(first(q, "refresh_token"));
            if (old == null) { json(ex, 400, error("invalid_grant", "Сессия истекла, войдите снова")); return; }
            user = old.user;
            since = old.since;
        } else {
            json(ex, 400, error("unsupported_grant_type", "Неизвестный grant_type"));
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        Session s = new Session(user, System.currentTimeMillis() + tokenLifetime, since);
        accessTokens.put(access, s);
        refreshTokens.put(refresh, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", tokenLifetime / 1000);
        o.addProperty("refresh_token", refresh);
        json(ex, 200, o);
    }

    JsonObject error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    void user(HttpExchange ex, Session s, boolean expired, String what, Map<String, List<String>> q) throws IOException {
        if (expired) { json(ex, 200, expiredToken()); return; }
        if (s == null) { json(ex, 401, result(401, "Требуется вход")); return; }
        JsonObject u = s.user;
        switch (what) {
            case "profile":
                if ("POST".equals(ex.getRequestMethod())) {
                    if (first(q, "first_name").isEmpty() || first(q, "last_name").isEmpty()) {
                        json(ex, 200, result(2, "Фамилия и имя обязательны"));
                        return;
                    }
                    u.addProperty("first_name", first(q, "first_name"));
                    u.addProperty("last_name", first(q, "last_name"));
                    u.addProperty("patronymic", first(q, "patronymic"));
                    json(ex, 200, result(0, "Ok"));
                    return;
                }
                JsonObject o = result(0, "Ok");
                for (String f : new String[]{"last_name", "first_name", "patronymic", "email"}) o.add(f, u.get(f));
                o.add("roles", u.get("roles"));
                json(ex, 200, o);
                return;
            case "reset-password":
                if (!str(u, "password").equals(first(q, "password"))) json(ex, 200, result(3, "Неверный текущий пароль"));
                else if (first(q, "password_new").isEmpty() || !first(q, "password_new").equals(first(q, "password_repeat")))
                    json(ex, 200, result(4, "Новый пароль и повтор не совпадают"));
                else {
                    u.addProperty("password", first(q, "password_new"));
                    json(ex, 200, result(0, "Ok"));
                }
                return;
            case "logout":
                accessTokens.values().removeIf(x -> x.user == u);
                refreshTokens.values().removeIf(x -> x.user == u);
                json(ex, 200, result(0, "Ok"));
                return;
            default:
                json(ex, 404, result(404, "Not found"));
        }
    }

    void register(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        String email = first(q, "email");
        boolean taken = false;
        for (JsonElement u : users) taken |= str(u, "email").equalsIgnoreCase(email);
        if (email.isEmpty() || first(q, "token").isEmpty()) json(ex, 200, result(1, "Нет e-mail или кода регистрации"));
        else if (taken) json(ex, 200, result(2, "Такой пользователь уже есть"));
        else if (first(q, "password_new").isEmpty() || !first(q, "password_new").equals(first(q, "password_repeat")))
            json(ex, 200, result(4, "Пароль и повтор не совпадают"));
        else {
            JsonObject u = new JsonObject();
            u.addProperty("email", email);
            u.addProperty("password", first(q, "password_new"));
            for (String f : new String[]{"first_name", "last_name", "patronymic"}) u.addProperty(f, first(q, f));
            u.add("roles", new JsonArray());
            u.add("access", new JsonArray());
            u.add("purchases", new JsonArray());
            users.add(u);
            json(ex, 200, result(0, "Ok"));
        }
    }

    /** The books a user may read: his subscription and his purchases. */
    List<String> access(Session s) {
        List<String> ids = new ArrayList<>();
        if (s == null) return ids;
        for (String list : new String[]{"access", "purchases"})
            for (JsonElement e : s.user.getAsJsonArray(list)) if (!ids.contains(e.getAsString())) ids.add(e.getAsString());
        return ids;
    }

    boolean mayDownload(Session s, JsonObject book) {
        return bool(book, "free") || access(s).contains(str(book, "content_id"));
    }

    // ---------------------------------------------------------------- catalogue

    void folders(HttpExchange ex, Session s, boolean expired) throws IOException {
        if (expired) { json(ex, 200, expiredToken()); return; }
        // a user's tree is new from his login on
        String lastModified = httpDate(s == null ? dataTime : Math.max(dataTime, s.since));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (lastModified.equals(since)) {
            ex.getResponseHeaders().add("Last-Modified", lastModified);
            ex.sendResponseHeaders(304, -1);
            return;
        }
        JsonObject o = result(0, "Ok");
        JsonArray catalog = new JsonArray();
        for (JsonElement f : folders) catalog.add(folderJson(f.getAsJsonObject(), null));
        o.add("catalog", catalog);
        JsonArray mine = new JsonArray();
        if (s != null) {
            mine.add(myFolder(s, "access", "Подписка"));
            mine.add(myFolder(s, "purchases", "Покупки"));
        }
        o.add("my_books", mine);
        o.addProperty("available_books_quantity", access(s).size());
        ex.getResponseHeaders().add("Last-Modified", lastModified);
        json(ex, 200, o);
    }

    JsonObject folderJson(JsonObject f, String parent) {
        JsonObject o = new JsonObject();
        o.addProperty("folder_id", str(f, "folder_id"));
        o.addProperty("folder_title", str(f, "folder_title"));
        o.addProperty("folder_name", str(f, "folder_title"));
        o.addProperty("parent_folder_id", parent);
        o.addProperty("folder_quantity", booksOf(str(f, "folder_id"), null).size());
        JsonArray items = new JsonArray();
        if (f.has("items"))
            for (JsonElement i : f.getAsJsonArray("items")) items.add(folderJson(i.getAsJsonObject(), str(f, "folder_id")));
        o.add("items", items);
        return o;
    }

    JsonObject myFolder(Session s, String list, String title) {
        JsonObject o = new JsonObject();
        o.addProperty("folder_id", "my-" + list);
        o.addProperty("folder_title", title);
        o.addProperty("folder_name", title);
        o.addProperty("folder_quantity", s.user.getAsJsonArray(list).size());
        o.add("items", new JsonArray());
        return o;
    }

    /** Books of a folder and its sub-folders, or of the user's own folders my-access, my-purchases. */
    List<JsonObject> booksOf(String folderId, Session s) {
        List<JsonObject> out = new ArrayList<>();
        if (folderId.startsWith("my-")) {
            if (s != null)
                for (JsonElement id : s.user.getAsJsonArray(folderId.substring(3))) out.add(book(id.getAsString()));
            return out;
        }
        List<String> ids = new ArrayList<>();
        collect(folders, folderId, false, ids);
        for (JsonElement b : books) if (ids.contains(str(b, "folder"))) out.add(b.getAsJsonObject());
        return out;
    }

    void collect(JsonArray tree, String id, boolean inside, List<String> ids) {
        for (JsonElement f : tree) {
            boolean in = inside || str(f, "folder_id").equals(id);
            if (in) ids.add(str(f, "folder_id"));
            if (f.getAsJsonObject().has("items")) collect(f.getAsJsonObject().getAsJsonArray("items"), id, in, ids);
        }
    }

    JsonObject book(String id) {
        for (JsonElement b : books) if (str(b, "content_id").equals(id)) return b.getAsJsonObject();
        return null;
    }

    static String authorsLine(JsonObject b) {
        List<String> names = new ArrayList<>();
        for (JsonElement a : b.getAsJsonArray("authors")) names.add(str(a, "FullName"));
        return String.join(", ", names);
    }

    void folderBooks(HttpExchange ex, Session s, boolean expired, String folderId, Map<String, List<String>> q) throws IOException {
        if (expired) { json(ex, 200, expiredToken()); return; }
        List<JsonObject> list = booksOf(URLDecoder.decode(folderId, "UTF-8"), s);
        String sort = first(q, "sort");
        Comparator<JsonObject> order = Comparator.comparing(b -> str(b, "bname"));
        if (sort.equals("author")) order = Comparator.comparing(ApiServer::authorsLine);
        if (sort.equals("year")) order = Comparator.comparing((JsonObject b) -> str(b, "Byear")).reversed();
        if (sort.equals("date")) order = Comparator.comparing((JsonObject b) -> str(b, "date")).reversed();
        list.sort(order.thenComparing(b -> str(b, "content_id")));
        json(ex, 200, page(list, q, b -> {
            JsonObject o = new JsonObject();
            o.addProperty("content_id", str(b, "content_id"));
            o.addProperty("bname", str(b, "bname"));
            o.addProperty("Bautor", authorsLine(b));
            return o;
        }));
    }

    JsonObject page(List<JsonObject> list, Map<String, List<String>> q, java.util.function.Function<JsonObject, JsonObject> row) {
        int page = Math.max(1, Integer.parseInt(first(q, "page").isEmpty() ? "1" : first(q, "page")));
        JsonObject o = result(0, "Ok");
        o.addProperty("count", list.size());
        JsonArray out = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) out.add(row.apply(list.get(i)));
        o.add("books", out);
        return o;
    }

    void search(HttpExchange ex, Session s, boolean expired, Map<String, List<String>> q) throws IOException {
        if (expired) { json(ex, 200, expiredToken()); return; }
        String query = first(q, "query").toLowerCase(Locale.ROOT).trim(), stype = first(q, "stype");
        boolean onlyMine = "1".equals(first(q, "aviable"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            if (onlyMine && !access(s).contains(str(b, "content_id"))) continue;
            boolean match;
            if (!stype.isEmpty()) {
                match = false;
                for (JsonElement t : b.getAsJsonArray("themes")) match |= str(t, "bstype_id").equals(stype);
            } else {
                String text = (str(b, "bname") + " " + authorsLine(b) + " " + str(b, "bdescription") + " "
                        + b.getAsJsonArray("schools")).toLowerCase(Locale.ROOT);
                match = !query.isEmpty() && text.contains(query);
            }
            if (match) found.add(b);
        }
        found.sort(Comparator.comparing(b -> str(b, "bname")));
        json(ex, 200, page(found, q, b -> {
            JsonObject o = new JsonObject();
            o.addProperty("content_id", str(b, "content_id"));
            o.addProperty("title", str(b, "bname"));
            o.addProperty("authors", authorsLine(b));
            return o;
        }));
    }

    JsonArray authorBooks(String authorId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : books)
            for (JsonElement a : e.getAsJsonObject().getAsJsonArray("authors"))
                if (str(a, "ebs_user_id").equals(authorId)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("content_id", str(e, "content_id"));
                    o.addProperty("bname", str(e, "bname"));
                    o.addProperty("Bautor", authorsLine(e.getAsJsonObject()));
                    out.add(o);
                }
        return out;
    }

    void cart(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        JsonObject b = book(first(q, "content_id"));
        if (b == null) { json(ex, 200, result(404, "Книга не найдена")); return; }
        JsonObject o = result(0, "Ok");
        o.addProperty("location", "http://127.0.0.1:" + port() + "/cart?content_id=" + str(b, "content_id"));
        json(ex, 200, o);
    }

    // ---------------------------------------------------------------- books

    void content(HttpExchange ex, Session s, boolean expired, String[] p, Map<String, List<String>> q) throws IOException {
        JsonObject b = book(p[1]);
        if (b == null) { json(ex, 404, result(404, "Книга не найдена")); return; }
        String what = p.length > 2 ? p[2] : "";
        switch (what) {
            case "": json(ex, 200, card(b, s)); return;
            case "toc": {
                JsonObject o = new JsonObject();
                o.add("toc", b.has("toc") ? b.get("toc") : chapterToc(b));
                json(ex, 200, o);
                return;
            }
            case "epub-check":
                if (expired) json(ex, 200, expiredToken());
                else if (bool(b, "unavailable")) json(ex, 200, result(3, "Книга недоступна по техническим причинам"));
                else if (mayDownload(s, b)) json(ex, 200, result(0, "Ok"));
                else json(ex, 200, result(2, s == null ? "Войдите, чтобы скачать книгу" : "Нет доступа к книге"));
                return;
            case "epub":
                if (!mayDownload(s, b) || bool(b, "unavailable")) { json(ex, 403, result(403, "Нет доступа к книге")); return; }
                byte[] epub = Epub.build(data, b);
                downloads.put(first(q, "device_id") + "/" + str(b, "content_id"), System.currentTimeMillis());
                ex.getResponseHeaders().add("Content-Type", "application/epub+zip");
                ex.sendResponseHeaders(200, epub.length);
                ex.getResponseBody().write(epub);
                return;
            case "send-feedback":
                if (first(q, "feedback_text").trim().isEmpty()) { json(ex, 200, result(1, "Опишите ошибку")); return; }
                JsonObject r = new JsonObject();
                for (String f : new String[]{"feedback_text", "content_id", "filename", "chapter", "percent_from", "percent_to"}) r.addProperty(f, first(q, f));
                synchronized (feedback) { feedback.add(r); }
                json(ex, 200, result(0, "Ok"));
                return;
            default: json(ex, 404, result(404, "Not found"));
        }
    }

    JsonObject card(JsonObject b, Session s) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"bname", "isbn", "grif_name", "bdescription", "Byear", "authors", "themes"}) o.add(f, b.get(f));
        o.addProperty("link", "https://publisher.example/book/" + str(b, "content_id"));
        o.addProperty("can_download", mayDownload(s, b));
        o.addProperty("enable_type_id", 1);
        o.addProperty("cover_exists", false);
        o.addProperty("Bautor", authorsLine(b));
        JsonArray schools = new JsonArray();
        for (JsonElement sc : b.getAsJsonArray("schools")) {
            JsonObject x = new JsonObject();
            x.addProperty("fname", sc.getAsString());
            schools.add(x);
        }
        o.add("schools", schools);
        JsonArray associated = new JsonArray();
        for (JsonElement id : b.getAsJsonArray("associated")) {
            JsonObject a = book(id.getAsString()), x = new JsonObject();
            x.addProperty("content_id", id.getAsString());
            x.addProperty("name", str(a, "bname"));
            x.addProperty("link", "https://publisher.example/book/" + id.getAsString());
            associated.add(x);
        }
        o.add("associated", associated);
        return o;
    }

    static JsonArray chapterToc(JsonObject b) {
        JsonArray toc = new JsonArray();
        for (JsonElement c : Epub.chapters(b)) {
            JsonObject t = new JsonObject();
            t.addProperty("text", str(c, "title"));
            toc.add(t);
        }
        return toc;
    }

    /** When the book's file last changed: its data files, or a change made while running. */
    long bookTime(JsonObject b) {
        long t = dataTime;
        try {
            Path dir = data.resolve("epub").resolve(str(b, "content_id"));
            if (Files.isDirectory(dir))
                for (Path f : Files.list(dir).collect(Collectors.toList())) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Math.max(t, changedBooks.getOrDefault(str(b, "content_id"), 0L));
    }

    void checkUpdates(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        JsonArray changed = new JsonArray();
        for (String id : q.getOrDefault("content_ids[]", new ArrayList<>())) {
            JsonObject b = book(id);
            Long got = downloads.get(first(q, "device_id") + "/" + id);
            if (b != null && got != null && bookTime(b) > got) changed.add(id);
        }
        JsonObject o = result(0, "Ok");
        o.add("contents", changed);
        json(ex, 200, o);
    }

    /** Accepts the entries only if hash is md5 of the salt and each entry's id and dates, as the app builds it. */
    void stats(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        JsonArray entries;
        try {
            entries = JsonParser.parseString(first(q, "mobile_stats")).getAsJsonArray();
        } catch (RuntimeException e) {
            json(ex, 200, result(6, "mobile_stats не JSON"));
            return;
        }
        StringBuilder content = new StringBuilder("STATS_HASH_SALT");
        for (JsonElement e : entries)
            content.append(':').append(str(e, "content_id")).append(':').append(str(e, "open_date")).append(':').append(str(e, "close_date"));
        if (!md5(content.toString()).equals(first(q, "hash"))) { json(ex, 200, result(5, "Неверный hash")); return; }
        synchronized (stats) { for (JsonElement e : entries) stats.add(e.getAsJsonObject()); }
        json(ex, 200, result(0, "Ok"));
    }

    // ---------------------------------------------------------------- audiobook

    void audiobookList(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        boolean demo = "1".equals(first(q, "demo"));
        JsonObject o = new JsonObject();
        o.add("Name", audiobook.get("Name"));
        JsonArray chapters = new JsonArray();
        JsonArray all = audiobook.getAsJsonArray("Chapters");
        for (int i = 0; i < (demo ? 1 : all.size()); i++) {
            JsonObject c = all.get(i).getAsJsonObject(), x = new JsonObject();
            x.addProperty("Title", demo ? str(c, "Title") + " (демо)" : str(c, "Title"));
            int seconds = demo ? Math.min(2, c.get("Seconds").getAsInt()) : c.get("Seconds").getAsInt();
            x.addProperty("Duration", String.format("%02d:%02d", seconds / 60, seconds % 60));
            x.addProperty("Url", "http://127.0.0.1:" + port() + "/audio/" + i + "-" + seconds + ".wav");
            chapters.add(x);
        }
        o.add("Chapters", chapters);
        json(ex, 200, o);
    }

    /** audio/{chapter}-{seconds}.wav: a tone of that length, its pitch by chapter. */
    void audio(HttpExchange ex, String name) throws IOException {
        String[] parts = name.replace(".wav", "").split("-");
        int chapter = Integer.parseInt(parts[0]), seconds = Integer.parseInt(parts[1]), rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * rate; i++) pcm.write((int) (128 + 60 * Math.sin(2 * Math.PI * (330 + 110 * chapter) * i / rate)));
        byte[] samples = pcm.toByteArray();
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples.length);
        ex.getResponseHeaders().add("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 44 + samples.length);
        ex.getResponseBody().write(h.array());
        ex.getResponseBody().write(samples);
    }

    // ---------------------------------------------------------------- helpers

    /** HTTP 200 with body code 12: the app renews its token and repeats the request. */
    static JsonObject expiredToken() {
        return result(12, "Срок действия токена истек");
    }

    static JsonObject result(int code, String result) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("result", result);
        return o;
    }

    static String str(JsonElement o, String field) {
        JsonElement e = o == null ? null : o.getAsJsonObject().get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String field) {
        return o.has(field) && o.get(field).getAsBoolean();
    }

    static String first(Map<String, List<String>> q, String name) {
        List<String> v = q.get(name);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat(HTTP_DATE, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The query is read as sent; the app does not always percent-encode it. */
    static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String k = URLDecoder.decode(pair.substring(0, eq), "UTF-8"), v;
            try {
                v = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            } catch (IllegalArgumentException e) {
                v = pair.substring(eq + 1);
            }
            q.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return q;
    }

    /** Fields of a multipart/form-data or urlencoded body. */
    static Map<String, List<String>> form(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(ex.getRequestBody());
        if (type == null) return new HashMap<>();
        if (!type.startsWith("multipart/form-data")) return query(new String(body, StandardCharsets.UTF_8));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, List<String>> q = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headEnd));
            if (!m.find()) continue;
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            q.computeIfAbsent(m.group(1), x -> new ArrayList<>()).add(value);
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
