package nz.telnevio.free;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The words and buttons of "Temple.nz Free", in one place. */
public final class FreeTexts
{
	public static final String TITLE = "Temple.nz Free";

	public static final String NOTICE = "This version has minimal features since it's free, and is "
		+ "more of a feel for the client. The paid version has many more features.";

	public static final String UNREACHABLE = "Could not reach Temple.nz. "
		+ "Check your connection and try again.";

	public static final String SLOW_DOWN = "Too many sign-in attempts. Wait a minute and try again.";

	public static final String LINK_FAILED = "Could not start signing in. Try again in a moment.";

	public static final String LINK_EXPIRED = "The sign-in link expired. Start again.";

	public static final String SIGNED_OUT_BY_SERVER = "You were signed out. "
		+ "Sign in again to keep using Temple.nz Free.";

	public static final String CHECKING_HINT = "Checking...";

	public static final String RETRYING_HINT = "Could not reach Temple.nz. Trying again every minute.";

	/** What each button does. */
	public enum Action
	{
		SIGN_IN, OPEN_PAGE, CANCEL, CHECK, SIGN_OUT, JOIN, OPEN_MENU, BACK
	}

	public record Button(String label, Action action)
	{
	}

	/** English month names, whatever the system locale. */
	private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.ENGLISH);

	private FreeTexts()
	{
	}

	/** The tag a message names, or TMPL when none was given. */
	public static String tag(String tagText)
	{
		// A missing or blank tag falls back to TMPL. A given tag is trimmed.
		return FreeApi.present(tagText) ? tagText.trim() : "TMPL";
	}

	/** Formats epoch seconds as "d MMM yyyy, HH:mm" in the given zone. */
	public static String when(long epochSeconds, ZoneId zone)
	{
		return WHEN.format(Instant.ofEpochSecond(epochSeconds).atZone(zone));
	}

	/**
	 * What to tell the player in each state.
	 */
	public static String message(FreeGate.State state, String user, String tagText, Long lockedUntil, ZoneId zone)
	{
		String tag = tag(tagText);

		// A switch expression over the enum has no default, so a new State fails to compile until
		// it is handled here.
		return switch (state)
		{
			case SIGNED_OUT -> "Sign in with Discord to use Temple.nz Free. You need to wear the " + tag
				+ " server tag of the Temple.nz Discord server.";
			case SIGNING_IN -> "Finish signing in in your browser.";
			case CHECKING -> "Checking your sign-in with Temple.nz.";
			case NO_TAG -> "Wear the " + tag + " server tag to use Temple.nz Free."
				+ " In Discord, open your profile, choose Server Tag and pick Temple.nz.";
			case NOT_IN_SERVER -> "Join the Temple.nz Discord server and wear its " + tag
				+ " tag to use Temple.nz Free.";
			// lockedUntil is epoch seconds, passed straight to when.
			case LOCKED -> (lockedUntil == null ? "Temple.nz Free is locked."
				: "Temple.nz Free is locked until " + when(lockedUntil, zone) + ".")
				+ " It locks for 7 days after the " + tag + " tag is taken off.";
			case OFFLINE -> UNREACHABLE;
			case ALLOWED -> (FreeApi.present(user) ? "Signed in as " + user.trim() + "." : "Signed in.")
				+ " Temple.nz Free is unlocked.";
		};
	}

	/**
	 * The buttons the screen draws for a state. {@code canJoin} adds a Join
	 * button when the player is not in the server.
	 */
	public static List<Button> buttons(FreeGate.State state, boolean canJoin)
	{
		List<Button> buttons = new ArrayList<>();

		// This switch is a statement, so it is not checked for exhaustiveness. A state missing
		// here gives an empty list.
		switch (state)
		{
			case SIGNED_OUT -> {
				buttons.add(new Button("Sign in with Discord", Action.SIGN_IN));
				buttons.add(new Button("Back", Action.BACK));
			}
			case SIGNING_IN -> {
				buttons.add(new Button("Open the page again", Action.OPEN_PAGE));
				buttons.add(new Button("Cancel", Action.CANCEL));
			}
			case CHECKING -> buttons.add(new Button("Back", Action.BACK));
			case OFFLINE -> {
				buttons.add(new Button("Try again", Action.CHECK));
				buttons.add(new Button("Back", Action.BACK));
			}
			case NO_TAG, LOCKED -> {
				buttons.add(new Button("Check again", Action.CHECK));
				buttons.add(new Button("Sign out", Action.SIGN_OUT));
				buttons.add(new Button("Back", Action.BACK));
			}
			case NOT_IN_SERVER -> {
				// When Join is shown it comes first, so primary picks it over Check again.
				if (canJoin)
				{
					buttons.add(new Button("Join the server", Action.JOIN));
				}

				buttons.add(new Button("Check again", Action.CHECK));
				buttons.add(new Button("Sign out", Action.SIGN_OUT));
				buttons.add(new Button("Back", Action.BACK));
			}
			case ALLOWED -> {
				buttons.add(new Button("Open the menu", Action.OPEN_MENU));
				buttons.add(new Button("Sign out", Action.SIGN_OUT));
				buttons.add(new Button("Back", Action.BACK));
			}
		}

		return buttons;
	}

	/** The waiting line under the buttons: a failure's advice wins over the generic hint. */
	public static String hint(FreeGate.State state, String notice, boolean checking, boolean retrying)
	{
		// Any notice, such as a link failure or expiry, replaces the generic hints.
		if (FreeApi.present(notice))
		{
			return notice;
		}

		// SIGNING_IN and CHECKING already say they are waiting in their message, so the hint would
		// repeat it.
		if (checking && state != FreeGate.State.SIGNING_IN && state != FreeGate.State.CHECKING)
		{
			return CHECKING_HINT;
		}

		if (retrying)
		{
			return RETRYING_HINT;
		}

		return null;
	}

	/**
	 * The first button, unless it is Back; null when there is no such button.
	 */
	public static Button primary(List<Button> buttons)
	{
		// Back is never the primary button. CHECKING, whose only button is Back, gets null, as
		// does an empty list.
		if (buttons.isEmpty() || buttons.get(0).action() == Action.BACK)
		{
			return null;
		}

		return buttons.get(0);
	}

	/**
	 * Why a module cannot be turned on in the given state.
	 */
	public static String refusal(FreeGate.State state, String tagText, Long lockedUntil, ZoneId zone)
	{
		String tag = tag(tagText);

		return switch (state)
		{
			// While the browser sign-in is still open, modules are refused as if signed out.
			case SIGNED_OUT, SIGNING_IN -> "Sign in with Discord to turn modules on";
			case CHECKING -> "Checking your sign-in, try again in a moment";
			case NO_TAG -> "Wear the " + tag + " tag to turn modules on";
			case NOT_IN_SERVER -> "Join the Temple.nz Discord to turn modules on";
			case LOCKED -> lockedUntil == null ? "Locked for 7 days after the tag was taken off"
				: "Locked until " + when(lockedUntil, zone);
			case OFFLINE -> "Could not reach Temple.nz";
			case ALLOWED -> "Unlocked";
		};
	}
}
