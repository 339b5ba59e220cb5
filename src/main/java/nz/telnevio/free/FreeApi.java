package nz.telnevio.free;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The Temple.nz Free server: JSON posted to {@code base + action}, JSON back.
 * A transport failure or an answer that is not a JSON object throws.
 */
public final class FreeApi
{
	private static final String PRODUCTION = "https://free.example/api/free/";

	/** The port of the development server on this machine. */
	public static final String PORT_PROPERTY = "temple.free.port";
	private static final int DEVELOPMENT_PORT = 8787;

	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	private final String base;
	private final HttpClient http;

	/** A sign-in link: the page the player confirms on and the secret the poll proves itself with. */
	public record Link(String status, String code, String poll, String url, Long interval, Long expiresIn)
	{
		public boolean usable()
		{
			return "ok".equals(status) && present(code) && present(poll) && present(url);
		}
	}

	public record Poll(String status, String token, String user)
	{
		public boolean done()
		{
			return "done".equals(status) && present(token);
		}

		public boolean expired()
		{
			return "expired".equals(status);
		}
	}

	/** The access answer; {@code next} is when to check again, in seconds. */
	public record Check(String status, String user, String tag, Long lockedUntil, String invite, Long next)
	{
		public boolean signedOut()
		{
			return "signed_out".equals(status);
		}
	}

	public FreeApi(String base, HttpClient http)
	{
		this.base = base;
		this.http = http;
	}

	/** The server's address; in development, this machine on the port {@link #PORT_PROPERTY} names. */
	public static String baseUrl(boolean development)
	{
		return development ? "http://127.0.0.1:" + Integer.getInteger(PORT_PROPERTY, DEVELOPMENT_PORT) + "/" : PRODUCTION;
	}

	public static HttpClient http()
	{
		return HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
	}

	/** Starts a sign-in; {@code token} is the session it replaces, or null. */
	public Link link(String token) throws IOException
	{
		JsonObject json = post("link", token, new JsonObject());

		return new Link(string(json, "status"), string(json, "code"), string(json, "poll"),
			string(json, "url"), number(json, "interval"), number(json, "expires_in"));
	}

	public Poll poll(String code, String poll) throws IOException
	{
		JsonObject body = new JsonObject();

		body.addProperty("code", code);
		body.addProperty("poll", poll);

		JsonObject json = post("poll", null, body);
		return new Poll(string(json, "status"), string(json, "token"), string(json, "user"));
	}

	public Check check(String token) throws IOException
	{
		JsonObject json = post("check", token, new JsonObject());

		return new Check(string(json, "status"), string(json, "user"), string(json, "tag"),
			number(json, "locked_until"), string(json, "invite"), number(json, "next"));
	}

	/** Ends the session on the server; {@code false} when it could not be told. */
	public boolean signOut(String token)
	{
		try
		{
			post("signout", token, new JsonObject());
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	private JsonObject post(String action, String token, JsonObject body) throws IOException
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + action))
			.timeout(TIMEOUT)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(body.toString()));

		if (token != null)
		{
			request.header("Authorization", "Bearer " + token);
		}

		HttpResponse<String> response;

		try
		{
			response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("interrupted");
		}

		try
		{
			JsonElement read = JsonParser.parseString(response.body());

			if (read.isJsonObject())
			{
				return read.getAsJsonObject();
			}
		}
		catch (RuntimeException ignored)
		{
		}

		throw new IOException("unreadable answer from " + action + ", HTTP " + response.statusCode());
	}

	/** Not null and not blank. */
	static boolean present(String text)
	{
		return text != null && !text.isBlank();
	}

	/** The field as text, or null when it is absent, null or not a value. */
	static String string(JsonObject json, String field)
	{
		JsonElement value = json.get(field);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
	}

	private static Long number(JsonObject json, String field)
	{
		JsonElement value = json.get(field);
		return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsLong() : null;
	}
}
