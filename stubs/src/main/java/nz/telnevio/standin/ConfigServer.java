// Stand-in for the config library server that ConfigLibrary calls: not the real service. A small working
// library on this machine, kept in memory: browse, get, publish, vote, comment and delete.
package nz.telnevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Run: {@code java nz.telnevio.standin.ConfigServer [port]} (8788 by default). The client reaches it only
 * when both {@code temple.showcase} and {@code temple.showcase.configs} = {@link #url()} are set; without
 * a session token the library answers {@code no_session}. "Mine" means published by the request's author.
 */
public final class ConfigServer {
    private static final int PAGE = 20;

    private record Comment(long id, String author, String text, long created) {
    }

    private static final class Config {
        String code, title, description, author, data;
        int modules, downloads;
        long created, order;
        final Map<String, Integer> votes = new HashMap<>();
        final List<Comment> comments = new ArrayList<>();

        int score() {
            return votes.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    private final HttpServer server;
    private final Map<String, Config> configs = new LinkedHashMap<>();
    private long ids;

    private ConfigServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/configs/", this::handle);
        server.start();
    }

    public static ConfigServer start(int port) throws IOException {
        return new ConfigServer(port);
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8788);
        System.out.println("Config library stand-in on " + server.url());
    }

    /** The address to give {@code temple.showcase.configs}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/configs/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/configs/".length());
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        JsonObject answer;
        if (text(body, "token").isEmpty()) {
            answer = failed("no_session");
        } else {
            String author = text(body, "author");
            answer = switch (action) {
                case "browse" -> browse(body, author);
                case "get" -> get(body, author);
                case "publish" -> publish(body, author);
                case "vote" -> vote(body, author);
                case "comment" -> comment(body, author);
                case "delete" -> delete(body, author);
                default -> failed("error");
            };
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject browse(JsonObject body, String author) {
        String query = text(body, "query").toLowerCase(Locale.ROOT);
        boolean mine = body.has("mine") && body.get("mine").getAsBoolean();
        int page = body.has("page") ? Math.max(0, body.get("page").getAsInt()) : 0;
        Comparator<Config> order = switch (text(body, "sort")) {
            case "new" -> Comparator.comparingLong((Config c) -> c.order).reversed();
            case "old" -> Comparator.comparingLong((Config c) -> c.order);
            case "downloads" -> Comparator.comparingInt((Config c) -> c.downloads).reversed();
            case "comments" -> Comparator.comparingInt((Config c) -> c.comments.size()).reversed();
            default -> Comparator.comparingInt(Config::score).reversed();
        };
        List<Config> found = configs.values().stream()
                .filter(c -> !mine || c.author.equals(author))
                .filter(c -> (c.title + "\n" + c.description + "\n" + c.author).toLowerCase(Locale.ROOT).contains(query))
                .sorted(order)
                .toList();
        JsonArray list = new JsonArray();
        found.stream().skip((long) page * PAGE).limit(PAGE).forEach(c -> list.add(entry(c, author, false, false)));
        JsonObject answer = ok();
        answer.add("configs", list);
        answer.addProperty("more", found.size() > (page + 1) * PAGE);
        return answer;
    }

    private JsonObject get(JsonObject body, String author) {
        Config config = configs.get(text(body, "code"));
        if (config == null) return failed("missing");
        boolean load = body.has("load") && body.get("load").getAsBoolean();
        if (load) config.downloads++;
        JsonObject answer = ok();
        answer.add("config", entry(config, author, load, true));
        return answer;
    }

    private JsonObject publish(JsonObject body, String author) {
        String title = text(body, "title").trim();
        if (title.length() < 3 || title.length() > 48) return failed("title");
        String data = text(body, "data");
        if (data.isEmpty()) return failed("data");
        Config config = new Config();
        do {
            config.code = UUID.randomUUID().toString().substring(0, 6).toUpperCase(Locale.ROOT);
        } while (configs.containsKey(config.code));
        String description = text(body, "description").trim();
        config.title = title;
        config.description = description.length() > 500 ? description.substring(0, 500) : description;
        config.author = author;
        config.data = data;
        config.modules = body.has("modules") ? body.get("modules").getAsInt() : 0;
        config.created = System.currentTimeMillis() / 1000;
        config.order = ++ids;
        configs.put(config.code, config);
        JsonObject answer = ok();
        answer.addProperty("code", config.code);
        return answer;
    }

    private JsonObject vote(JsonObject body, String author) {
        Config config = configs.get(text(body, "code"));
        if (config == null) return failed("missing");
        int value = body.has("value") ? body.get("value").getAsInt() : 0;
        if (value < -1 || value > 1) return failed("error");
        if (value == 0) config.votes.remove(author);
        else config.votes.put(author, value);
        JsonObject answer = ok();
        answer.addProperty("score", config.score());
        answer.addProperty("vote", value);
        return answer;
    }

    private JsonObject comment(JsonObject body, String author) {
        Config config = configs.get(text(body, "code"));
        if (config == null) return failed("missing");
        String text = text(body, "text").trim();
        if (text.length() < 2) return failed("too_short");
        Comment comment = new Comment(++ids, author, text, System.currentTimeMillis() / 1000);
        config.comments.add(comment);
        JsonObject answer = ok();
        answer.add("comment", comment(comment, author));
        return answer;
    }

    /** Removes a config, or with {@code comment} one comment; only the author's own. */
    private JsonObject delete(JsonObject body, String author) {
        if (body.has("comment")) {
            long id = body.get("comment").getAsLong();
            for (Config config : configs.values()) {
                if (config.comments.removeIf(c -> c.id() == id && c.author().equals(author))) return ok();
            }
            return failed("missing");
        }
        Config config = configs.get(text(body, "code"));
        if (config == null || !config.author.equals(author)) return failed("missing");
        configs.remove(config.code);
        return ok();
    }

    private static JsonObject entry(Config config, String author, boolean data, boolean comments) {
        JsonObject json = new JsonObject();
        json.addProperty("code", config.code);
        json.addProperty("title", config.title);
        json.addProperty("description", config.description);
        json.addProperty("author", config.author);
        json.addProperty("modules", config.modules);
        json.addProperty("downloads", config.downloads);
        json.addProperty("comments", config.comments.size());
        json.addProperty("created", config.created);
        json.addProperty("score", config.score());
        json.addProperty("vote", config.votes.getOrDefault(author, 0));
        json.addProperty("mine", config.author.equals(author));
        if (data) json.addProperty("data", config.data);
        if (comments) {
            // Newest first, as the client lists them.
            JsonArray list = new JsonArray();
            for (int i = config.comments.size() - 1; i >= 0; i--) list.add(comment(config.comments.get(i), author));
            json.add("comment_list", list);
        }
        return json;
    }

    private static JsonObject comment(Comment comment, String author) {
        JsonObject json = new JsonObject();
        json.addProperty("id", comment.id());
        json.addProperty("author", comment.author());
        json.addProperty("text", comment.text());
        json.addProperty("created", comment.created());
        json.addProperty("mine", comment.author().equals(author));
        return json;
    }

    private static String text(JsonObject json, String field) {
        return json.has(field) && !json.get(field).isJsonNull() ? json.get(field).getAsString() : "";
    }

    private static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("ok", true);
        return json;
    }

    private static JsonObject failed(String status) {
        JsonObject json = new JsonObject();
        json.addProperty("ok", false);
        json.addProperty("status", status);
        return json;
    }
}
