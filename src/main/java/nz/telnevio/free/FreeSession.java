package nz.telnevio.free;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import nz.telnevio.config.AtomicFiles;

/**
 * The saved sign-in: the token and, when known, the user name. The file is
 * made owner-only where the file system allows it, since the token is a secret.
 */
public record FreeSession(String token, String user)
{
	public static final String FILE_NAME = "free-session";

	/** Null when there is no readable session: signed out, just as far as the gate is concerned. */
	public static FreeSession load(Path path)
	{
		try
		{
			// A missing file or a directory counts as signed out, not as an error.
			if (!Files.isRegularFile(path))
			{
				return null;
			}

			JsonElement read = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));

			if (read == null || !read.isJsonObject())
			{
				return null;
			}

			JsonObject object = read.getAsJsonObject();
			String bearer = FreeApi.string(object, "token");

			// Without a token there is no session. The user name may be absent.
			if (!FreeApi.present(bearer))
			{
				return null;
			}

			return new FreeSession(bearer, FreeApi.string(object, "user"));
		}
		catch (IOException | RuntimeException e)
		{
			// a file that can't be read is a signed-out client, and the next sign-in fixes it
			return null;
		}
	}

	/** {@code false} when the disk refused. */
	public boolean save(Path path)
	{
		JsonObject object = new JsonObject();

		object.addProperty("token", token);

		// A null user is left out of the file rather than written.
		if (user != null)
		{
			object.addProperty("user", user);
		}

		try
		{
			AtomicFiles.writeString(path, object.toString());
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}

		// best effort: not every file system supports POSIX permissions
		ownerOnly(path);
		return true;
	}

	private static boolean ownerOnly(Path path)
	{
		try
		{
			Files.setPosixFilePermissions(path, EnumSet.of(
				PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
			return true;
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	/** Deletes the file and any leftover temporary copy of it. */
	public static boolean delete(Path path)
	{
		try
		{
			// The temporary sibling goes first: "free-session" also clears "free-session.tmp".
			Files.deleteIfExists(path.resolveSibling(path.getFileName() + ".tmp"));
			return Files.deleteIfExists(path);
		}
		catch (IOException | RuntimeException e)
		{
			return false;
		}
	}

	/** Leaves the token out, so logs and crash reports never hold it. */
	@Override
	public String toString()
	{
		return "FreeSession[user=" + user + "]";
	}
}
