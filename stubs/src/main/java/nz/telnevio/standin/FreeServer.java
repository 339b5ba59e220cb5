// Stand-in for the Temple.nz Free sign-in and access server: not the real service. It runs the sign-in
// (link, the confirmation page, poll) and sign-out on this machine; its check never grants access.
package nz.telnevio.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Run: {@code java nz.telnevio.standin.FreeServer [port]} (8787 by default, the port
 * {@code FreeApi.baseUrl(true)} calls unless {@code -Dtemple.free.port} names another).
 * Opening a link's page confirms the sign-in as the player {@code Player}.
 */
public final class FreeServer
{
	private static final long LINK_SECONDS = 600;

	private record Pending(String poll, long expires, String user)
	{
	}

	private final HttpServer server;
	private final Map<String, Pending> pending = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();

	private FreeServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static FreeServer start(int port) throws IOException
	{
		return new FreeServer(port);
	}

	public static void main(String[] args) throws IOException
	{
		FreeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
		System.out.println("Temple.nz Free stand-in on http://127.0.0.1:" + server.port() + "/");
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String action = exchange.getRequestURI().getPath().substring(1);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
		long now = System.currentTimeMillis() / 1000;
		JsonObject answer = new JsonObject();

		switch (action)
		{
			case "link" -> {
				String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
				String poll = UUID.randomUUID().toString();
				pending.put(code, new Pending(poll, now + LINK_SECONDS, null));
				answer.addProperty("status", "ok");
				answer.addProperty("code", code);
				answer.addProperty("poll", poll);
				answer.addProperty("url", "http://127.0.0.1:" + port() + "/confirm?code=" + code);
				answer.addProperty("interval", 2);
				answer.addProperty("expires_in", LINK_SECONDS);
			}
			case "confirm" -> {
				// The page the browser opens: the player confirms here.
				String query = exchange.getRequestURI().getQuery();
				String code = query != null && query.startsWith("code=") ? query.substring(5) : "";
				Pending waiting = pending.get(code);
				boolean done = waiting != null && waiting.expires() > now;
				if (done)
				{
					pending.put(code, new Pending(waiting.poll(), waiting.expires(), "Player"));
				}
				send(exchange, done ? 200 : 404, "text/plain", done ? "Signed in. You can close this page." : "This link expired.");
				return;
			}
			case "poll" -> {
				JsonObject body = body(exchange);
				String code = body.has("code") ? body.get("code").getAsString() : "";
				Pending waiting = pending.get(code);
				if (waiting == null || waiting.expires() <= now
					|| !body.has("poll") || !waiting.poll().equals(body.get("poll").getAsString()))
				{
					pending.remove(code);
					answer.addProperty("status", "expired");
				}
				else if (waiting.user() == null)
				{
					answer.addProperty("status", "pending");
				}
				else
				{
					pending.remove(code);
					String issued = UUID.randomUUID().toString();
					sessions.put(issued, waiting.user());
					answer.addProperty("status", "done");
					answer.addProperty("token", issued);
					answer.addProperty("user", waiting.user());
				}
			}
			case "check" -> {
				String user = token == null ? null : sessions.get(token);
				if (user == null)
				{
					answer.addProperty("status", "signed_out");
				}
				else
				{
					// The stand-in can't see Discord, so access is never granted.
					answer.addProperty("status", "no_tag");
					answer.addProperty("user", user);
					answer.addProperty("tag", "TMPL");
					answer.addProperty("next", 600);
				}
			}
			case "signout" -> {
				if (token != null)
				{
					sessions.remove(token);
				}
				answer.addProperty("status", "ok");
			}
			default -> {
				send(exchange, 404, "application/json", "{\"status\":\"unknown\"}");
				return;
			}
		}

		send(exchange, 200, "application/json", answer.toString());
	}

	private static JsonObject body(HttpExchange exchange) throws IOException
	{
		try
		{
			return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			return new JsonObject();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
