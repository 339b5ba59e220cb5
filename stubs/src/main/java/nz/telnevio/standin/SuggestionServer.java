// Stand-in for the team's suggestion server that Suggestions posts to: not the real service. A small
// working inbox on this machine that keeps the suggestions it takes, in memory.
package nz.telnevio.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Run: {@code java nz.telnevio.standin.SuggestionServer [port]} (8789 by default). The client posts
 * here when {@code temple.suggestions} = {@link #url()}. A suggestion shorter than 15 characters
 * is refused as {@code too_short}.
 */
public final class SuggestionServer {
    private static final int MIN = 15;

    /** One suggestion taken in. */
    public record Suggestion(String author, String text) {
    }

    private final HttpServer server;
    private final List<Suggestion> received = new ArrayList<>();

    private SuggestionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/suggestions", this::handle);
        server.start();
    }

    public static SuggestionServer start(int port) throws IOException {
        return new SuggestionServer(port);
    }

    public static void main(String[] args) throws IOException {
        SuggestionServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8789);
        System.out.println("Suggestion stand-in on " + server.url());
    }

    /** The address to give {@code temple.suggestions}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/suggestions";
    }

    /** Every suggestion taken so far, oldest first. */
    public synchronized List<Suggestion> received() {
        return List.copyOf(received);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        String text = "", author = "";
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            text = body.has("text") ? body.get("text").getAsString().trim() : "";
            author = body.has("author") ? body.get("author").getAsString() : "";
        } catch (RuntimeException e) {
            // An unreadable body is answered like an empty suggestion.
        }
        if (text.length() < MIN) {
            answer.addProperty("ok", false);
            answer.addProperty("status", "too_short");
        } else {
            received.add(new Suggestion(author, text));
            answer.addProperty("ok", true);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
