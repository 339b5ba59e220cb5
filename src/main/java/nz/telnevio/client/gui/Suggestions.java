package nz.telnevio.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

/**
 * Checks a suggestion before it leaves and posts it to the team's suggestion server as JSON. The
 * {@code temple.suggestions} system property points it at another address, such as the stand-in
 * on this machine.
 */
public final class Suggestions {
    private static final String BASE = "https://suggestions.example/api/suggestions";
    public static final String ADDRESS_PROPERTY = "temple.suggestions";
    /** Fewer characters than this can't carry an idea. */
    private static final int MIN = 15;
    /** The composer's own limit. */
    private static final int MAX = 1500;
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    private Suggestions() {
    }

    /** Why {@code text} can't be sent, as a message for the user, or null when it can. */
    public static String problem(String text) {
        if (text.isBlank()) return "Write your idea first.";
        if (text.length() < MIN) return "Write a little more.";
        if (text.length() > MAX) return "Keep it under " + MAX + " characters.";
        return null;
    }

    /** Sends {@code text}; the future never fails and holds null once the server took it, or a
     *  message for the user. */
    public static CompletableFuture<String> send(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        // Sends "Player" when no user is signed in.
        body.addProperty("author", Minecraft.getInstance().getUser() == null
                ? "Player" : Minecraft.getInstance().getUser().getName());
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(ADDRESS_PROPERTY, BASE)))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    try {
                        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (json.has("ok") && json.get("ok").getAsBoolean()) return (String) null;
                        return reason(json.has("status") ? json.get("status").getAsString() : "");
                    } catch (RuntimeException e) {
                        return reason(response.statusCode() == 429 ? "slow_down" : "");
                    }
                })
                .exceptionally(error -> "Could not reach the server. Check your connection.");
    }

    private static String reason(String status) {
        return switch (status) {
            case "too_short" -> "Write a little more.";
            case "slow_down" -> "Slow down a little, then try again.";
            default -> "The suggestion could not be sent right now. Try again later.";
        };
    }
}
