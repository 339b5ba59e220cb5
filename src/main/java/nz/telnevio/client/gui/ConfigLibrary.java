/*
 * Client for the shared config library: each public method builds a JSON body, sends it through
 * call(), and turns the answer into a Reply via reply() and a reader lambda. call() adds token and
 * player name, posts to a base URL plus the action name, and turns unparsable bodies and transport
 * errors into failure objects carrying a status. reply() checks the ok flag, maps statuses to
 * user-facing messages through reason(), and catches reader exceptions from oddly shaped
 * responses.
 */
package nz.telnevio.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

public final class ConfigLibrary {
    private static final String BASE = "https://configs.example/api/configs/";
    /**
     * One client serves every request; connecting gives up after 8 seconds, and call() adds a
     * 10-second timeout per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    public static final int TITLE_MIN = 3;
    public static final int TITLE_MAX = 48;
    public static final int DESCRIPTION_MAX = 500;
    public static final int COMMENT_MAX = 300;

    private ConfigLibrary() {
    }

    public record Page(List<ConfigEntry> entries, boolean more) {
    }

    public record Vote(int score, int vote) {
    }

    public record Reply<T>(boolean ok, String error, T value) {
        static <T> Reply<T> failed(String error) {
            return new Reply<>(false, error, null);
        }
    }

    /**
     * A non-ok response yields the message for its status; if the reader throws on an unexpected
     * shape, such as a missing configs array, reason(null) gives the generic try-later message.
     */
    private static <T> Reply<T> reply(JsonObject json, Function<JsonObject, T> read) {
        if (!ok(json)) {
            return Reply.failed(reason(json));
        }
        try {
            return new Reply<>(true, null, read.apply(json));
        } catch (RuntimeException e) {
            return Reply.failed(reason(null));
        }
    }

    public static CompletableFuture<Reply<Page>> browse(String query, String sort, int page, boolean mine) {
        JsonObject body = new JsonObject();
        body.addProperty("query", query);
        body.addProperty("sort", sort);
        body.addProperty("page", page);
        body.addProperty("mine", mine);
        return call("browse", body).thenApply(json -> reply(json, response -> {
            List<ConfigEntry> entries = new ArrayList<>();
            for (var element : response.getAsJsonArray("configs")) {
                entries.add(ConfigEntry.fromJson(element.getAsJsonObject()));
            }
            // more is false when absent, which ends paging.
            return new Page(entries, ConfigEntry.flag(response, "more"));
        }));
    }

    public static CompletableFuture<Reply<ConfigEntry>> get(String code, boolean withData) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("load", withData);
        // An absent config object is read as null, so fromJson returns an entry of defaults rather
        // than a failure; a config that is not an object throws and becomes a failed Reply.
        return call("get", body).thenApply(json -> reply(json, response -> ConfigEntry.fromJson(response.getAsJsonObject("config"))));
    }

    public static CompletableFuture<Reply<String>> publish(String title, String description, String data, int modules) {
        JsonObject body = new JsonObject();
        body.addProperty("title", title);
        body.addProperty("description", description);
        body.addProperty("data", data);
        body.addProperty("modules", modules);
        return call("publish", body).thenApply(json -> reply(json, response -> ConfigEntry.string(response, "code")));
    }

    public static CompletableFuture<Reply<Vote>> vote(String code, int value) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("value", value);
        return call("vote", body).thenApply(json -> reply(json, response ->
                new Vote((int) ConfigEntry.number(response, "score"), (int) ConfigEntry.number(response, "vote"))));
    }

    public static CompletableFuture<Reply<ConfigComment>> comment(String code, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // Text longer than COMMENT_MAX is cut, so a 350-character comment sends its first 300
        // characters.
        body.addProperty("text", text.length() > COMMENT_MAX ? text.substring(0, COMMENT_MAX) : text);
        return call("comment", body).thenApply(json -> reply(json, response ->
                ConfigComment.fromJson(response.getAsJsonObject("comment"))));
    }

    public static CompletableFuture<Reply<Boolean>> delete(String code) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        return call("delete", body).thenApply(json -> reply(json, response -> true));
    }

    public static CompletableFuture<Reply<Boolean>> deleteComment(long id) {
        JsonObject body = new JsonObject();
        body.addProperty("comment", id);
        // Shares the delete action with delete(), sending the comment id under comment instead of
        // a config code.
        return call("delete", body).thenApply(json -> reply(json, response -> true));
    }

    /**
     * A null object, missing status, or any unlisted status such as error falls to the generic
     * message.
     */
    private static String reason(JsonObject json) {
        String status = json != null && json.has("status") ? json.get("status").getAsString() : "";
        return switch (status) {
            case "no_session" -> "The config library is part of the paid version.";
            case "offline" -> "Could not reach the server. Check your connection.";
            case "slow_down" -> "Slow down a little, then try again.";
            case "title" -> "Give it a title of at least 3 characters.";
            case "data" -> "Your config is too large to publish.";
            case "limit" -> "You have published as many configs as you can. Remove an old one first.";
            case "too_short" -> "Write a little more.";
            case "missing" -> "That config is no longer in the library.";
            case "invalid" -> "Your session ran out. Restart Temple from the loader.";
            default -> "The library could not do that right now. Try again later.";
        };
    }

    private static CompletableFuture<JsonObject> call(String action, JsonObject body) {
        String token = null;
        // showcase is read only when temple.showcase is set; token starts null, so this is the one
        // path that sends a request, with showcase replacing BASE as the URL prefix.
        String showcase = System.getProperty("temple.showcase") != null
                ? System.getProperty("temple.showcase.configs") : null;
        if (token == null && showcase != null) {
            token = "showcase";
        }
        // Without a session the library is unavailable.
        if (token == null) {
            return CompletableFuture.completedFuture(failure("no_session"));
        }
        // Adds token and author to the caller's own body object, using Player when no user is
        // signed in.
        body.addProperty("token", token);
        body.addProperty("author", Minecraft.getInstance().getUser() == null
                ? "Player" : Minecraft.getInstance().getUser().getName());
        HttpRequest request = HttpRequest.newBuilder(URI.create((showcase != null ? showcase : BASE) + action))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // Transport failures such as timeouts or refused connections complete with an offline
        // failure through exceptionally.
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    try {
                        // A body that is not a JSON object becomes a failure, slow_down for status
                        // 429 and error otherwise; a valid object from an error status passes on
                        // for ok() to judge.
                        return JsonParser.parseString(response.body()).getAsJsonObject();
                    } catch (RuntimeException e) {
                        return failure(response.statusCode() == 429 ? "slow_down" : "error");
                    }
                })
                .exceptionally(error -> failure("offline"));
    }

    /**
     * Mirrors the ok and status fields that ok() and reason() read, so local and remote failures
     * are handled alike.
     */
    private static JsonObject failure(String status) {
        JsonObject json = new JsonObject();
        json.addProperty("ok", false);
        json.addProperty("status", status);
        return json;
    }

    private static boolean ok(JsonObject json) {
        return json != null && json.has("ok") && json.get("ok").getAsBoolean();
    }
}
