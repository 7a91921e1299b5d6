/*
 * Stand-in for the app's server, for tests and local runs only: the REST API (/v1/...), the host of
 * uploaded images (/images/...), the push-id registration (/gcm/...) and the content server
 * (/text/..., files under stubs/server/content). All state is kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StubServer implements HttpHandler {
    public static final int DEFAULT_PORT = 8089;
    public static final long TOKEN_LIFETIME_MS = 7L * 24 * 60 * 60 * 1000;
    public static final String E_EMPTY = "E40001", E_INVALID = "E40002", E_LOGIN = "E40101",
            E_FORBIDDEN = "E40301", E_NOT_FOUND = "E40401", E_DUPLICATE = "E40901",
            E_TOKEN_INVALID = "E42002", E_TOKEN_EXPIRED = "E42003", E_PLATFORM = "E60005",
            E_EMAIL_VERIFY = "E80001";
    static final String DEFAULT_THUMBNAIL = "/images/default_thumbnail.png";
    static final String ZIP_PATH = "/text/irodori_sb/all_images.zip";
    static final String[] UPLOAD_DIRS = {null, "thumbnail", "profile", "post"};

    static class User {
        int id, platform;
        String name, mail, password, fbToken, thumbnail = "", portrait = "", introduction = "", deviceId, deviceToken;
        boolean confirmed;
        Set<Integer> follows = new LinkedHashSet<>();
        Map<Integer, Integer> blocks = new HashMap<>();
    }

    static class Token {
        int userId;
        long expires;
    }

    static class Post {
        int id, userId, platform;
        String message, resource;
        long at;
        Set<Integer> likes = new HashSet<>(), bookmarks = new HashSet<>();
        Map<Integer, Integer> reports = new HashMap<>();
        List<Comment> comments = new ArrayList<>();
    }

    static class Comment {
        int id, postId, userId;
        String message;
        long at;
        Set<Integer> reporters = new HashSet<>();
    }

    static class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final File content;
    private final byte[] zip;
    private final HttpServer server;
    private final ExecutorService executor;

    private int seq;
    private Map<Integer, User> users;
    private Map<String, Token> tokens;
    private Map<Integer, Post> posts;
    private Map<Integer, Comment> comments;
    private Map<String, byte[]> images;
    private Map<String, List<String>> mails;
    private Map<String, Integer> confirmKeys, resetKeys;
    private Set<String> pushIds;

    public static StubServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Port 0 takes a free port; see port(). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in server at " + s.url() + ", content from " + s.content.getAbsolutePath());
        new CountDownLatch(1).await();
    }

    private StubServer(int port) throws IOException {
        content = new File(System.getProperty("stubserver.content", "stubs/server/content")).getCanonicalFile();
        zip = buildZip(new File(content, "text/irodori_sb/images"));
        reset();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    // ---- for tests

    public synchronized void reset() {
        seq = 0;
        users = new LinkedHashMap<>();
        tokens = new HashMap<>();
        posts = new LinkedHashMap<>();
        comments = new HashMap<>();
        images = new HashMap<>();
        mails = new HashMap<>();
        confirmKeys = new HashMap<>();
        resetKeys = new HashMap<>();
        pushIds = new LinkedHashSet<>();
    }

    public synchronized void expireToken(String token) {
        Token t = tokens.get(token);
        if (t != null) {
            t.expires = System.currentTimeMillis() - 1;
        }
    }

    public synchronized void confirmMail(String mail) {
        byMail(mail).confirmed = true;
    }

    /** Last message "sent" to the address (confirmation link, reset link, new password), or null. */
    public synchronized String lastMail(String mail) {
        List<String> l = mails.get(mail);
        return l == null ? null : l.get(l.size() - 1);
    }

    public synchronized String deviceToken(String mail) {
        return byMail(mail).deviceToken;
    }

    public synchronized boolean isPushRegistered(String regId) {
        return pushIds.contains(regId);
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/text/") || path.startsWith("/images/")) {
                serveFile(ex, method, path);
                return;
            }
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Object out;
            synchronized (this) {
                out = route(ex, method, path, q, body);
            }
            if (out instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, 200, (JsonElement) out);
            }
        } catch (Fail f) {
            JsonObject o = new JsonObject();
            o.addProperty("errorCode", f.code);
            sendJson(ex, f.status, o);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String method, String path) throws IOException {
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            throw new Fail(405, E_INVALID);
        }
        byte[] data;
        synchronized (this) {
            data = ZIP_PATH.equals(path) ? zip : images.get(path);
        }
        if (data == null) {
            File f = new File(content, path.substring(1)).getCanonicalFile();
            if (!f.isFile() || !f.getPath().startsWith(content.getPath() + File.separator)) {
                throw new Fail(404, E_NOT_FOUND);
            }
            data = readAll(new FileInputStream(f));
        }
        String type = path.endsWith(".json") ? "application/json; charset=utf-8"
                : path.endsWith(".zip") ? "application/zip" : imageType(data);
        send(ex, 200, type, data);
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            ex.getResponseBody().write(data);
        }
    }

    /** Numeric path segments become "#" and are collected in ids, so each route is one case. */
    private Object route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body) {
        List<Long> ids = new ArrayList<>();
        StringBuilder sig = new StringBuilder(method).append(' ');
        for (String seg : path.split("/")) {
            if (seg.matches("\\d{1,18}")) {
                ids.add(Long.parseLong(seg));
                sig.append("/#");
            } else if (!seg.isEmpty()) {
                sig.append('/').append(seg);
            }
        }
        int id = ids.isEmpty() ? 0 : (int) (long) ids.get(0);
        User me;
        Post p;
        switch (sig.toString()) {
            case "POST /v1/images/upload":
                return upload(ex, num(q.get("type"), 0), body);
            case "POST /v1/register":
                return register(obj(json(body), "user"));
            case "POST /v1/login":
                return login(ex, json(body));
            case "POST /v1/logout":
                tokens.remove(ex.getRequestHeaders().getFirst("X-HEADER-TOKEN"));
                return ok();
            case "POST /v1/email_confirm":
                me = viewer(ex, true);
                if (me.confirmed || me.mail == null) {
                    throw new Fail(400, E_EMAIL_VERIFY);
                }
                sendConfirmation(me);
                return ok();
            case "GET /v1/email_confirm":
                Integer confirmed = confirmKeys.remove(q.get("key"));
                if (confirmed == null) {
                    throw new Fail(404, E_EMAIL_VERIFY);
                }
                users.get(confirmed).confirmed = true;
                return "Your mail address is confirmed.";
            case "POST /v1/password_reset":
                return passwordReset(json(body));
            case "GET /v1/password_reset":
                Integer resetting = resetKeys.remove(q.get("key"));
                if (resetting == null) {
                    throw new Fail(404, E_NOT_FOUND);
                }
                User u = users.get(resetting);
                u.password = key(8);
                mail(u.mail, "Your new password: " + u.password);
                return "Your new password: " + u.password;
            case "POST /v1/me/password":
                me = viewer(ex, true);
                JsonObject pw = json(body);
                if (str(pw, "currentPassword").isEmpty() || str(pw, "newPassword").isEmpty()) {
                    throw new Fail(400, E_EMPTY);
                }
                if (!str(pw, "currentPassword").equals(me.password)) {
                    throw new Fail(400, E_LOGIN);
                }
                me.password = str(pw, "newPassword");
                return ok();
            case "POST /v1/me/thumbnail":
                me = viewer(ex, true);
                JsonObject th = json(body);
                String thumb = required(th, "thumbnailPath"), portrait = str(th, "portraitPath");
                if (!images.containsKey(thumb) || (!portrait.isEmpty() && !images.containsKey(portrait))) {
                    throw new Fail(400, E_INVALID);
                }
                me.thumbnail = thumb;
                me.portrait = portrait;
                return ok();
            case "POST /v1/me/user_name":
                me = viewer(ex, true);
                me.name = required(json(body), "userName");
                return ok();
            case "POST /v1/me/profile/#":
                me = viewer(ex, true);
                if (id != me.id) {
                    throw new Fail(403, E_FORBIDDEN);
                }
                me.introduction = str(json(body), "introduction");
                return wrap("profile", profile(me, me));
            case "POST /v1/me/device_token":
                me = viewer(ex, true);
                JsonObject dt = json(body);
                me.deviceToken = required(dt, "device_token");
                me.deviceId = str(dt, "device_id");
                return ok();
            case "POST /gcm/register":
            case "POST /gcm/unregister":
                q.putAll(form(new String(body, StandardCharsets.UTF_8)));
                String regId = q.get("regId");
                if (regId == null || regId.isEmpty()) {
                    throw new Fail(400, E_EMPTY);
                }
                if (path.endsWith("/register")) {
                    pushIds.add(regId);
                } else {
                    pushIds.remove(regId);
                }
                return ok();
            case "GET /v1/me/info":
                return wrap("user", userInfo(viewer(ex, true)));
            case "GET /v1/users/#/timeline":
                return timeline(ex, user(id), num(q.get("filter"), 1), q);
            case "GET /v1/search/posts":
                me = viewer(ex, false);
                String word = q.containsKey("keyword") ? q.get("keyword").toLowerCase(Locale.ROOT) : "";
                List<Post> found = new ArrayList<>();
                for (Post x : newestFirst()) {
                    if (visible(x, me) && x.message.toLowerCase(Locale.ROOT).contains(word)) {
                        found.add(x);
                    }
                }
                return page("post", found, q, 30, me);
            case "GET /v1/users/#/profile":
                me = viewer(ex, false);
                return wrap("profile", profile(user(id), me));
            case "GET /v1/posts/#":
                me = viewer(ex, false);
                p = post(id);
                JsonObject detail = postBody(p, me);
                detail.add("user", postUser(users.get(p.userId), me));
                return wrap("post", detail);
            case "POST /v1/posts":
                me = viewer(ex, true);
                JsonObject np = json(body);
                p = new Post();
                p.resource = required(np, "resourcePath");
                if (!images.containsKey(p.resource)) {
                    throw new Fail(400, E_INVALID);
                }
                p.id = ++seq;
                p.userId = me.id;
                p.platform = me.platform;
                p.message = str(np, "message");
                p.at = System.currentTimeMillis();
                posts.put(p.id, p);
                JsonObject created = ok();
                created.addProperty("postId", p.id);
                return created;
            case "DELETE /v1/posts/#":
                me = viewer(ex, true);
                p = post(id);
                if (p.userId != me.id) {
                    throw new Fail(403, E_FORBIDDEN);
                }
                posts.remove(p.id);
                for (Comment c : p.comments) {
                    comments.remove(c.id);
                }
                return ok();
            case "POST /v1/posts/#/report/#":
                me = viewer(ex, true);
                post(id).reports.put(me.id, reason(ids.get(1)));
                return ok();
            case "POST /v1/posts/#/like":
                post(id).likes.add(viewer(ex, true).id);
                return ok();
            case "DELETE /v1/posts/#/like":
                post(id).likes.remove(viewer(ex, true).id);
                return ok();
            case "POST /v1/posts/#/bookmark":
                post(id).bookmarks.add(viewer(ex, true).id);
                return ok();
            case "DELETE /v1/posts/#/bookmark":
                post(id).bookmarks.remove(viewer(ex, true).id);
                return ok();
            case "GET /v1/posts/#/comments":
                me = viewer(ex, false);
                return page("comment", visibleComments(post(id), me), q, 20, me);
            case "POST /v1/posts/#/comments":
                me = viewer(ex, true);
                p = post(id);
                Comment c = new Comment();
                c.message = required(json(body), "message");
                c.id = ++seq;
                c.postId = p.id;
                c.userId = me.id;
                c.at = System.currentTimeMillis();
                p.comments.add(0, c);
                comments.put(c.id, c);
                JsonObject cp = new JsonObject();
                cp.addProperty("commentId", c.id);
                cp.add("user", postUser(me, me));
                return cp;
            case "POST /v1/posts/#/report_comment/#":
                me = viewer(ex, true);
                Comment reported = comments.get(id);
                if (reported == null) {
                    throw new Fail(404, E_NOT_FOUND);
                }
                reason(ids.get(1));
                reported.reporters.add(me.id);
                return ok();
            case "POST /v1/me/follows/#":
                me = viewer(ex, true);
                me.follows.add(other(me, id).id);
                return ok();
            case "DELETE /v1/me/follows/#":
                me = viewer(ex, true);
                me.follows.remove(other(me, id).id);
                return ok();
            case "GET /v1/me/follows/#":
            case "GET /v1/me/followers/#":
                me = viewer(ex, false);
                User subject = user(id);
                List<User> list = new ArrayList<>();
                for (User x : users.values()) {
                    if (path.contains("/followers/") ? x.follows.contains(subject.id) : subject.follows.contains(x.id)) {
                        list.add(x);
                    }
                }
                return page("user", list, q, 10, me);
            case "POST /v1/me/blocks/#":
                me = viewer(ex, true);
                User target = other(me, id);
                me.blocks.put(target.id, num(q.get("reason"), 0));
                me.follows.remove(target.id);
                target.follows.remove(me.id);
                return ok();
            default:
                throw new Fail(404, E_NOT_FOUND);
        }
    }

    private JsonObject upload(HttpExchange ex, int type, byte[] body) {
        if (type < 1 || type > 3) {
            throw new Fail(400, E_INVALID);
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) {
            throw new Fail(400, E_EMPTY);
        }
        String boundary = "--" + ct.substring(b + 9).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the string split.
        byte[] file = null;
        String name = "";
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !Pattern.compile("[;\\s]name=\"file\"").matcher(part.substring(0, h)).find()) {
                continue;
            }
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            name = m.find() ? m.group(1) : "";
            String data = part.substring(h + 4);
            file = data.substring(0, data.endsWith("\r\n") ? data.length() - 2 : data.length())
                    .getBytes(StandardCharsets.ISO_8859_1);
        }
        if (file == null || file.length == 0) {
            throw new Fail(400, E_EMPTY);
        }
        String mime = imageType(file);
        if (!mime.startsWith("image/")) {
            throw new Fail(400, E_INVALID);
        }
        String path = "/images/" + UPLOAD_DIRS[type] + "/" + (++seq) + "." + mime.substring(6);
        images.put(path, file);
        JsonObject o = new JsonObject();
        o.addProperty("imagePath", path);
        o.addProperty("status", true);
        o.addProperty("expire", date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        return o;
    }

    private JsonObject register(JsonObject u) {
        int platform = platform(str(u, "platform"));
        String fbToken = str(u, "fb_token");
        User user = fbToken.isEmpty() ? null : byFb(fbToken);
        if (user == null) {
            user = new User();
            if (fbToken.isEmpty()) {
                user.name = required(u, "userName");
                user.mail = required(u, "mailaddress");
                user.password = required(u, "password");
                if (byMail(user.mail) != null) {
                    throw new Fail(409, E_DUPLICATE);
                }
                user.thumbnail = str(u, "thumbnailPath");
                user.portrait = str(u, "portraitPath");
                if ((!user.thumbnail.isEmpty() && !images.containsKey(user.thumbnail))
                        || (!user.portrait.isEmpty() && !images.containsKey(user.portrait))) {
                    throw new Fail(400, E_INVALID);
                }
            } else {
                user.fbToken = fbToken;
                user.confirmed = true;
            }
            user.id = ++seq;
            if (user.name == null) {
                user.name = "user" + user.id;
            }
            users.put(user.id, user);
            if (user.mail != null) {
                sendConfirmation(user);
            }
        }
        user.platform = platform;
        user.deviceId = str(u, "device_id");
        JsonObject o = ok();
        o.addProperty("userId", user.id);
        return o;
    }

    /** Mail and password, a Facebook token, or (neither given) the token header of a session. */
    private JsonObject login(HttpExchange ex, JsonObject j) {
        int platform = platform(str(j, "platform"));
        User u;
        if (j.has("mailaddress") || j.has("password")) {
            u = byMail(required(j, "mailaddress"));
            if (u == null || !required(j, "password").equals(u.password)) {
                throw new Fail(401, E_LOGIN);
            }
        } else if (j.has("fb_token")) {
            u = byFb(str(j, "fb_token"));
            if (u == null) {
                throw new Fail(401, E_LOGIN);
            }
        } else {
            u = viewer(ex, true);
        }
        u.platform = platform;
        if (!str(j, "device_id").isEmpty()) {
            u.deviceId = str(j, "device_id");
        }
        Token t = new Token();
        t.userId = u.id;
        t.expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        String token = key(32);
        tokens.put(token, t);
        ex.getResponseHeaders().set("X-HEADER-TOKEN", token);
        JsonObject o = ok();
        o.addProperty("userId", u.id);
        return o;
    }

    private JsonObject passwordReset(JsonObject j) {
        String mail = required(j, "mailaddress");
        platform(str(j, "platform"));
        User u = byMail(mail);
        if (u != null) {
            String k = key(24);
            resetKeys.put(k, u.id);
            mail(mail, "To reset your password open " + url() + "/v1/password_reset?key=" + k);
        }
        return ok();
    }

    private JsonObject timeline(HttpExchange ex, User subject, int filter, Map<String, String> q) {
        // 3 (home: own and followed users' posts) and 4 (bookmarks) are the subject's own views.
        User me = viewer(ex, filter == 3 || filter == 4);
        List<Post> list = new ArrayList<>();
        for (Post p : newestFirst()) {
            boolean in = filter == 3 ? p.userId == subject.id || subject.follows.contains(p.userId)
                    : filter == 4 ? p.bookmarks.contains(subject.id) : p.userId == subject.id;
            if (in && visible(p, me)) {
                list.add(p);
            }
        }
        return page("post", list, q, 30, me);
    }

    /** Pages by offset; nextPage is the offset of the next page ("" on the last one). */
    private JsonObject page(String key, List<?> items, Map<String, String> q, int defaultLimit, User me) {
        int limit = num(q.get("limit"), defaultLimit);
        String next = q.containsKey("next_page") ? q.get("next_page") : q.get("nextPage");
        int start = next != null && !next.isEmpty() ? num(next, 0) : num(q.get("offset"), 0);
        start = Math.max(0, Math.min(start, items.size()));
        int end = Math.min(items.size(), start + Math.max(1, limit));
        JsonArray a = new JsonArray();
        for (Object x : items.subList(start, end)) {
            a.add(x instanceof Post ? timelinePost((Post) x, me)
                    : x instanceof Comment ? comment((Comment) x, me) : postUser((User) x, me));
        }
        JsonObject o = wrap(key, a);
        o.addProperty("hasNext", end < items.size());
        o.addProperty("nextPage", end < items.size() ? String.valueOf(end) : "");
        return o;
    }

    // ---- JSON shapes

    private JsonObject postBody(Post p, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("postId", p.id);
        o.addProperty("message", p.message);
        o.addProperty("postedAt", date(p.at));
        o.addProperty("likeCount", p.likes.size());
        o.addProperty("commentCount", p.comments.size());
        o.addProperty("resourcePath", p.resource);
        o.addProperty("likeFlag", me != null && p.likes.contains(me.id));
        o.addProperty("bookmarkFlag", me != null && p.bookmarks.contains(me.id));
        JsonArray latest = new JsonArray();
        for (Comment c : visibleComments(p, me)) {
            if (latest.size() < 3) {
                latest.add(comment(c, me));
            }
        }
        o.add("comment", latest);
        if (me != null && p.reports.containsKey(me.id)) {
            o.addProperty("reportReason", p.reports.get(me.id));
        }
        o.addProperty("platform", p.platform);
        return o;
    }

    private JsonObject timelinePost(Post p, User me) {
        User u = users.get(p.userId);
        JsonObject o = postBody(p, me);
        o.addProperty("userId", u.id);
        o.addProperty("userName", u.name);
        o.addProperty("thumbnail", thumbnail(u));
        o.addProperty("resourceThumbnailPath", p.resource);
        o.addProperty("followFlag", me != null && me.follows.contains(u.id));
        return o;
    }

    private JsonObject postUser(User u, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("userName", u.name);
        o.addProperty("genderId", 0);
        o.addProperty("thumbnail", thumbnail(u));
        o.addProperty("followFlag", me != null && me.follows.contains(u.id));
        return o;
    }

    private JsonObject comment(Comment c, User me) {
        User u = users.get(c.userId);
        JsonObject o = new JsonObject();
        o.addProperty("commentId", c.id);
        o.addProperty("userId", u.id);
        o.addProperty("userName", u.name);
        o.addProperty("thumbnail", thumbnail(u));
        o.addProperty("message", c.message);
        o.addProperty("commentedAt", date(c.at));
        o.addProperty("reportFlag", me != null && c.reporters.contains(me.id));
        return o;
    }

    private JsonObject profile(User u, User me) {
        JsonObject o = new JsonObject();
        o.addProperty("name", u.name);
        o.addProperty("gender", 0);
        o.addProperty("introduction", u.introduction);
        JsonArray pub = new JsonArray();
        if (!u.portrait.isEmpty()) {
            JsonObject portrait = new JsonObject();
            portrait.addProperty("portraitId", 1);
            portrait.addProperty("imagePath", u.portrait);
            pub.add(portrait);
        }
        o.add("portrait", wrap("public", pub));
        o.addProperty("thumbnailPath", thumbnail(u));
        int followers = 0, count = 0;
        for (User x : users.values()) {
            followers += x.follows.contains(u.id) ? 1 : 0;
        }
        for (Post p : posts.values()) {
            count += p.userId == u.id ? 1 : 0;
        }
        o.addProperty("follows", u.follows.size());
        o.addProperty("followers", followers);
        o.addProperty("posts", count);
        o.addProperty("followFlag", me != null && me.follows.contains(u.id));
        return o;
    }

    private JsonObject userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.id);
        o.addProperty("userName", u.name);
        o.addProperty("genderId", 0);
        o.addProperty("thumbnail", thumbnail(u));
        o.addProperty("userStatus", u.confirmed ? 1 : 2);
        o.addProperty("restrictedUser", !u.confirmed);
        return o;
    }

    // ---- state helpers

    /** The user of the token header; errors for a bad or expired token, or none when required. */
    private User viewer(HttpExchange ex, boolean required) {
        String jwt = ex.getRequestHeaders().getFirst("X-HEADER-TOKEN");
        String fb = ex.getRequestHeaders().getFirst("X-FB-TOKEN");
        if (jwt != null && !jwt.isEmpty()) {
            Token t = tokens.get(jwt);
            if (t == null) {
                throw new Fail(403, E_TOKEN_INVALID);
            }
            if (t.expires < System.currentTimeMillis()) {
                throw new Fail(403, E_TOKEN_EXPIRED);
            }
            return users.get(t.userId);
        }
        if (fb != null && !fb.isEmpty()) {
            User u = byFb(fb);
            if (u == null) {
                throw new Fail(403, E_TOKEN_INVALID);
            }
            return u;
        }
        if (required) {
            throw new Fail(401, E_TOKEN_INVALID);
        }
        return null;
    }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) {
            throw new Fail(404, E_NOT_FOUND);
        }
        return u;
    }

    private User other(User me, int id) {
        User u = user(id);
        if (u.id == me.id) {
            throw new Fail(400, E_INVALID);
        }
        return u;
    }

    private Post post(int id) {
        Post p = posts.get(id);
        if (p == null) {
            throw new Fail(404, E_NOT_FOUND);
        }
        return p;
    }

    private User byMail(String mail) {
        for (User u : users.values()) {
            if (mail.equalsIgnoreCase(u.mail)) {
                return u;
            }
        }
        return null;
    }

    private User byFb(String fbToken) {
        for (User u : users.values()) {
            if (fbToken.equals(u.fbToken)) {
                return u;
            }
        }
        return null;
    }

    private List<Post> newestFirst() {
        List<Post> l = new ArrayList<>(posts.values());
        Collections.reverse(l);
        return l;
    }

    private boolean visible(Post p, User me) {
        return me == null || !me.blocks.containsKey(p.userId);
    }

    /** Newest first, without those of users the viewer blocked. */
    private List<Comment> visibleComments(Post p, User me) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : p.comments) {
            if (me == null || !me.blocks.containsKey(c.userId)) {
                l.add(c);
            }
        }
        return l;
    }

    private String thumbnail(User u) {
        return u.thumbnail.isEmpty() ? DEFAULT_THUMBNAIL : u.thumbnail;
    }

    private void sendConfirmation(User u) {
        String k = key(24);
        confirmKeys.put(k, u.id);
        mail(u.mail, "To confirm your mail address open " + url() + "/v1/email_confirm?key=" + k);
    }

    private void mail(String to, String text) {
        if (!mails.containsKey(to)) {
            mails.put(to, new ArrayList<String>());
        }
        mails.get(to).add(text);
    }

    private String key(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        }
        return sb.toString();
    }

    // ---- parsing helpers

    private JsonObject json(byte[] body) {
        try {
            JsonObject o = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            return o == null ? new JsonObject() : o;
        } catch (JsonParseException | ClassCastException e) {
            throw new Fail(400, E_INVALID);
        }
    }

    private static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static String required(JsonObject o, String k) {
        String s = str(o, k);
        if (s.isEmpty()) {
            throw new Fail(400, E_EMPTY);
        }
        return s;
    }

    private static int platform(String s) {
        if (!"1".equals(s) && !"2".equals(s)) {
            throw new Fail(400, E_PLATFORM);
        }
        return Integer.parseInt(s);
    }

    private static int reason(long r) {
        if (r < 1 || r > 4) {
            throw new Fail(400, E_INVALID);
        }
        return (int) r;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        try {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            throw new Fail(400, E_INVALID);
        }
        return m;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        return o;
    }

    private static JsonObject wrap(String key, JsonElement e) {
        JsonObject o = new JsonObject();
        o.add(key, e);
        return o;
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String imageType(byte[] d) {
        if (d.length > 3 && d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 2 && d[0] == (byte) 0xFF && d[1] == (byte) 0xD8) {
            return "image/jpeg";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A flat zip of the sketch PNGs, as the app's zip download expects. */
    private static byte[] buildZip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        File[] files = dir.listFiles((d, n) -> n.endsWith(".png"));
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    z.putNextEntry(new ZipEntry(f.getName()));
                    z.write(readAll(new FileInputStream(f)));
                    z.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }
}
