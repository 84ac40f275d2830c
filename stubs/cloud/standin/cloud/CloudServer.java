// Stand-in for the cloud platform and the sign-in services, which can't be had here. One HTTP
// server on loopback answers, under /v1/:
//  - the platform REST API of MicroCodingApi over an in-memory store: the caller's profile
//    (microCodings/user GET/POST/PUT; creating one that exists fails with code 50304), topics
//    (microCodings/subject), programs uploaded with their package file
//    (microCodings/{userId}/item), the program list with paging (microCodings/items), a user's uploads (microCodings/{userId}/items), a program's detail, whose
//    url downloads its package (files/{id}), and delete by its owner;
//  - the OAuth authorize step (oauth/authorize), which signs in the provider's account (login
//    "user", or the "login" parameter) and redirects to redirect_uri with the authorize result and
//    the request's state as query JSON; the token refresh (oauth/token); the token exchange of an id token (token/exchange);
//    the account's profile (users/{id}/profile).
// API calls need "authorization: Bearer <token>"; a wrong or expired token fails with 401 and an
// error body {"error": {"code", "message"}}. The topics, the program list and a program's
// detail are public: any caller may read them, as the app does with the token "empty" (or, for a
// download, a placeholder) when nobody is signed in. See Accounts for the tokens.
// Start: java standin.cloud.CloudServer [port|0] [topic name...]
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class CloudServer {
    /** The hosts of the app this server stands in for. */
    private static final String[] HOSTS = {"api.service.example", "api.vendor.example"};
    /** The token refresh's time servers: pointed at loopback, where none answers, so it uses the device clock. */
    private static final String[] TIME_HOSTS = {"pool.ntp.org", "ntp02.oal.ul.pt", "ntp04.oal.ul.pt", "ntp.xs4all.nl"};

    private final Accounts accounts = new Accounts();
    private final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> topics = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private int nextId = 1;

    /** A program: its form fields, package file and the count of its detail views. */
    private static final class Item {
        final JsonObject fields = new JsonObject();
        String ownerId;
        byte[] pack;
        int seq;
        int views;
    }

    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (int i = 1; i < args.length; i++) cloud.addTopic(args[i]);
        cloud.start();
        System.out.println("cloud stand-in on port " + cloud.getPort() + "; run the app with -D"
                + "microcoding.hosts=" + cloud.hostsSetting());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The app's address setting (microcoding.hosts) entries that point its cloud hosts here. */
    public String hostsSetting() {
        StringBuilder s = new StringBuilder();
        for (String host : HOSTS) s.append(host).append("=http://127.0.0.1:").append(getPort()).append(',');
        for (String host : TIME_HOSTS) s.append(host).append("=127.0.0.1,");
        return s.substring(0, s.length() - 1);
    }

    /** Lifetime of the access tokens issued from now on (24 hours unless set). */
    public synchronized void setTokenLifetime(long seconds) {
        accounts.setTokenLifetime(seconds);
    }

    /** Adds a topic with a plain square picture of its own colour; returns its id. */
    public synchronized String addTopic(String name) throws IOException {
        String id = "t" + (topics.size() + 1);
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 48, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        images.put(id, png.toByteArray());
        JsonObject topic = new JsonObject();
        topic.addProperty("id", id);
        topic.addProperty("name", name);
        topics.put(id, topic);
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = Http.readAll(exchange.getRequestBody());
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> query = Http.parseForm(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.length < 2 || !path[0].equals("v1")) throw new Http.ApiError(404, "40400", "no such path");
            if (method.equals("GET") && path.length == 3 && path[1].equals("files")) {
                byte[] pack;
                synchronized (this) {
                    Item item = items.get(path[2]);
                    pack = item == null ? null : item.pack;
                }
                if (pack == null) throw new Http.ApiError(404, "40400", "no such file");
                Http.send(exchange, 200, "application/octet-stream", pack);
            } else if (method.equals("GET") && path.length == 3 && path[1].equals("images")) {
                byte[] image;
                synchronized (this) {
                    image = images.get(path[2]);
                }
                if (image == null) throw new Http.ApiError(404, "40400", "no such image");
                Http.send(exchange, 200, "image/png", image);
            } else if (method.equals("GET") && path.length == 3 && path[1].equals("oauth") && path[2].equals("authorize")) {
                String location;
                synchronized (this) {
                    location = authorize(query);
                }
                exchange.getResponseHeaders().set("Location", location);
                Http.send(exchange, 302, "text/html; charset=utf-8",
                        ("<a href=\"" + location + "\">signed in</a>").getBytes(StandardCharsets.UTF_8));
            } else {
                JsonElement answer;
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v1/";
                synchronized (this) {
                    answer = api(method, path, query, exchange.getRequestHeaders().getFirst("Content-Type"), body,
                            exchange.getRequestHeaders().getFirst("Authorization"), base);
                }
                Http.sendJson(exchange, 200, answer);
            }
        } catch (Http.ApiError e) {
            Http.sendJson(exchange, e.status, e.body());
        } catch (RuntimeException e) {
            Http.sendJson(exchange, 500, new Http.ApiError(500, "50000", String.valueOf(e)).body());
        }
    }

    /** Signs in provider's account and gives the redirect that carries its authorize result. */
    private String authorize(Map<String, String> query) {
        String redirect = query.get("redirect_uri");
        if (redirect == null || redirect.isEmpty() || query.get("provider") == null) {
            throw new Http.ApiError(400, "40000", "redirect_uri and provider are needed");
        }
        if (!"token".equals(query.get("response_type"))) throw new Http.ApiError(400, "40001", "unsupported response_type");
        String login = query.containsKey("login") ? query.get("login") : "user";
        JsonObject tokens = accounts.issue(accounts.signIn(query.get("provider"), login));
        tokens.addProperty("state", query.get("state"));
        // The result rides in the query as JSON without quotes (its values hold none of JSON's or a
        // URL's delimiters), which the app's lenient JSON reading takes.
        return redirect + (redirect.contains("?") ? "&" : "?") + "authorize=" + tokens.toString().replace("\"", "");
    }

    private JsonElement api(String method, String[] path, Map<String, String> query, String contentType, byte[] body,
                            String authorization, String base) {
        String call = method + " " + String.join("/", path).substring(3);
        if (call.equals("POST oauth/token")) {
            Map<String, String> form = Http.parseForm(new String(body, StandardCharsets.UTF_8));
            if (!"refresh_token".equals(form.get("grant_type"))) throw new Http.ApiError(400, "40002", "unsupported grant_type");
            return accounts.refresh(form.get("refresh_token"));
        }
        if (call.equals("POST token/exchange")) {
            JsonObject request = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String idToken = request.has("id_token") ? request.get("id_token").getAsString() : "";
            String provider = request.has("provider") ? request.get("provider").getAsString() : "";
            if (idToken.isEmpty() || provider.isEmpty()) throw new Http.ApiError(400, "40000", "id_token and provider are needed");
            if (!request.has("response_type") || !"token".equals(request.get("response_type").getAsString())) {
                throw new Http.ApiError(400, "40001", "unsupported response_type");
            }
            // An id token that is a JWT names its user in "sub"; any other is taken as the login itself.
            String login = idToken.split("\\.").length == 3 ? Accounts.claims(idToken).get("sub").getAsString() : idToken;
            return accounts.issue(accounts.signIn(provider, login));
        }
        // The topics, the program list and a program's detail are public reads: no token is checked.
        boolean publicRead = method.equals("GET") && path.length >= 3 && path.length <= 4 && path[1].equals("microCodings")
                && (path[2].equals("subject") || path[2].equals("items"));
        String userId = publicRead ? null : accounts.check(authorization);
        if (method.equals("GET") && path.length == 4 && path[1].equals("users") && path[3].equals("profile")) {
            if (!path[2].equals(userId)) throw new Http.ApiError(403, "40300", "not this account");
            return accounts.profile(userId);
        }
        if (path.length < 3 || path.length > 4 || !path[1].equals("microCodings")) {
            throw new Http.ApiError(404, "40400", "no such path");
        }
        String route = method + " " + (path.length == 3 ? path[2]
                : path[2].equals("items") ? "items/{id}" : "{userId}/" + path[3]);
        switch (route) {
            case "GET user":
                if (!profiles.containsKey(userId)) throw new Http.ApiError(404, "40400", "no profile yet");
                return userAnswer(userId);
            case "POST user":
                if (profiles.containsKey(userId)) throw new Http.ApiError(409, "50304", "the profile exists");
                JsonObject profile = new JsonObject();
                profile.addProperty("id", userId);
                profiles.put(userId, profile);
                return updateProfile(userId, Http.parseMultipart(contentType, body));
            case "PUT user":
                if (!profiles.containsKey(userId)) throw new Http.ApiError(404, "40400", "no profile yet");
                return updateProfile(userId, Http.parseMultipart(contentType, body));
            case "GET subject":
                return listAnswer("subjects", topicList(base), query);
            case "GET items":
                return listAnswer("items", itemList(null), query);
            case "GET items/{id}":
                return detail(path[3], base);
            case "DELETE items/{id}":
                return delete(path[3], userId);
            case "GET {userId}/items":
                return listAnswer("items", itemList(path[2]), query);
            case "POST {userId}/item":
                return upload(path[2], userId, Http.parseMultipart(contentType, body));
            default:
                throw new Http.ApiError(404, "40400", "no such path");
        }
    }

    private JsonObject userAnswer(String userId) {
        JsonObject answer = new JsonObject();
        answer.add("user", profiles.get(userId));
        return answer;
    }

    private JsonObject updateProfile(String userId, Map<String, Http.Part> form) {
        JsonObject profile = profiles.get(userId);
        if (form.containsKey("name")) profile.addProperty("nickName", form.get("name").text());
        if (form.containsKey("gender")) profile.addProperty("gender", form.get("gender").text());
        if (form.containsKey("birthday")) profile.addProperty("birthday", form.get("birthday").text());
        return userAnswer(userId);
    }

    private List<JsonElement> topicList(String base) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject topic : topics.values()) {
            JsonObject copy = topic.deepCopy();
            copy.addProperty("imageUrl", base + "images/" + topic.get("id").getAsString());
            list.add(copy);
        }
        return list;
    }

    /** Programs of ownerId (all when null), newest first. */
    private List<JsonElement> itemList(String ownerId) {
        List<Item> chosen = new ArrayList<>();
        for (Item item : items.values()) {
            if (ownerId == null || ownerId.equals(item.ownerId)) chosen.add(item);
        }
        chosen.sort(Comparator.comparingInt((Item i) -> -i.seq));
        List<JsonElement> list = new ArrayList<>();
        for (Item item : chosen) list.add(describe(item));
        return list;
    }

    /** {name: one page of list}: page counts from 1; a limit of 0 or less, or none, gives all. */
    private static JsonObject listAnswer(String name, List<JsonElement> list, Map<String, String> query) {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 0;
        int page = Math.max(1, query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1);
        JsonArray array = new JsonArray();
        int from = limit > 0 ? (page - 1) * limit : 0;
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        for (int i = from; i < to; i++) array.add(list.get(i));
        JsonObject answer = new JsonObject();
        answer.add(name, array);
        return answer;
    }

    private JsonObject describe(Item item) {
        JsonObject info = item.fields.deepCopy();
        JsonObject owner = profiles.get(item.ownerId);
        info.addProperty("nickName", owner == null ? null : text(owner, "nickName"));
        info.addProperty("viewCount", item.views);
        return info;
    }

    private JsonObject detail(String id, String base) {
        Item item = items.get(id);
        if (item == null) throw new Http.ApiError(404, "40400", "no such program");
        item.views++;
        JsonObject data = describe(item);
        data.addProperty("url", base + "files/" + id);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private JsonObject delete(String id, String userId) {
        Item item = items.get(id);
        if (item == null) throw new Http.ApiError(404, "40400", "no such program");
        if (!item.ownerId.equals(userId)) throw new Http.ApiError(403, "40300", "not the owner");
        items.remove(id);
        JsonObject result = new JsonObject();
        result.addProperty("result", true);
        return result;
    }

    private JsonObject upload(String pathUserId, String userId, Map<String, Http.Part> form) {
        if (!pathUserId.equals(userId)) throw new Http.ApiError(403, "40300", "not this account");
        Http.Part pack = form.get("codePackage");
        if (pack == null) throw new Http.ApiError(400, "40000", "codePackage is needed");
        Item item = new Item();
        String id = "p" + nextId;
        item.seq = nextId++;
        item.ownerId = userId;
        item.pack = pack.data;
        item.fields.addProperty("id", id);
        item.fields.addProperty("name", pack.fileName);
        for (String field : new String[]{"icon", "userId", "useIn", "editor", "title", "version", "desc", "type", "subjectId"}) {
            if (form.containsKey(field)) item.fields.addProperty(field, form.get(field).text());
        }
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        item.fields.addProperty("time", iso.format(new Date()));
        items.put(id, item);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
