package nz.telnevio.free;

/**
 * Who may use Temple.nz Free, as the last answer of the server says. Only an
 * answer from the server moves the gate to {@link State#ALLOWED}; an answer
 * holds until its next check is due, plus a grace for a slow or failed check.
 *
 * <p>Times are the caller's clock in milliseconds; the server sends seconds.
 */
public final class FreeGate
{
	/** "Trying again every minute" while Temple.nz can't be reached. */
	static final long RETRY_MILLIS = 60_000L;

	/** How long an answer outlives its next check, so a short outage changes nothing. */
	static final long GRACE_MILLIS = 5 * 60_000L;

	static final long CHECK_MILLIS = 10 * 60_000L;
	static final long MIN_CHECK_MILLIS = 30_000L;
	static final long POLL_MILLIS = 5_000L;
	static final long LINK_MILLIS = 10 * 60_000L;

	public enum State
	{
		SIGNED_OUT, SIGNING_IN, CHECKING, NO_TAG, NOT_IN_SERVER, LOCKED, OFFLINE, ALLOWED
	}

	private State state = State.SIGNED_OUT;
	/** When the last answer stops counting; only read in the answered states. */
	private long heldUntil;
	private boolean unreachable;

	private String user;
	private String tagText;
	private Long lockedUntil;
	private String invite;

	/** The state at {@code now}: an answer past its hold reads as offline. */
	public State state(long now)
	{
		boolean answered = state == State.NO_TAG || state == State.NOT_IN_SERVER
			|| state == State.LOCKED || state == State.ALLOWED;

		return answered && now >= heldUntil ? State.OFFLINE : state;
	}

	public boolean allowed(long now)
	{
		return state(now) == State.ALLOWED;
	}

	/** True from a failed check until the next answer. */
	public boolean retrying(long now)
	{
		return unreachable;
	}

	public String user()
	{
		return user;
	}

	/** The tag the messages name. */
	public String tag()
	{
		return FreeTexts.tag(tagText);
	}

	/** The tag as the server sent it, or null. */
	public String tagText()
	{
		return tagText;
	}

	/** Epoch seconds, or null when not locked or not said. */
	public Long lockedUntil()
	{
		return lockedUntil;
	}

	public String invite()
	{
		return invite;
	}

	public void signedOut()
	{
		set(State.SIGNED_OUT, null);
	}

	public void signingIn()
	{
		set(State.SIGNING_IN, null);
	}

	/** Signed in, waiting for the first answer. */
	public void checking(String user)
	{
		set(State.CHECKING, FreeApi.present(user) ? user : null);
	}

	/**
	 * Takes the server's answer. False, and nothing changes, for no answer or
	 * one the gate does not know.
	 */
	public boolean answer(FreeApi.Check check, long now)
	{
		if (check == null || check.status() == null)
		{
			return false;
		}

		State next = switch (check.status())
		{
			case "allowed" -> State.ALLOWED;
			case "no_tag" -> State.NO_TAG;
			case "not_in_server" -> State.NOT_IN_SERVER;
			case "locked" -> State.LOCKED;
			default -> null;
		};

		if (next == null)
		{
			return false;
		}

		set(next, FreeApi.present(check.user()) ? check.user() : user);
		tagText = check.tag();
		lockedUntil = check.lockedUntil();
		invite = FreeApi.present(check.invite()) ? check.invite() : null;
		heldUntil = now + nextCheckMillis(check.next()) + GRACE_MILLIS;
		return true;
	}

	/**
	 * A check failed. Before any answer the gate goes offline; an answer keeps
	 * holding until it runs out. Returns the delay before the next check.
	 */
	public long unreachable(long now)
	{
		unreachable = true;

		if (state == State.CHECKING)
		{
			state = State.OFFLINE;
		}

		return RETRY_MILLIS;
	}

	/** The delay before the next check, from the server's seconds. */
	public static long nextCheckMillis(Long seconds)
	{
		return millis(seconds, CHECK_MILLIS, MIN_CHECK_MILLIS);
	}

	/** The delay between polls, from the server's seconds. */
	public static long pollMillis(Long seconds)
	{
		return millis(seconds, POLL_MILLIS, 0);
	}

	/** How long a sign-in link lasts, from the server's seconds. */
	public static long linkMillis(Long seconds)
	{
		return millis(seconds, LINK_MILLIS, 0);
	}

	private static long millis(Long seconds, long fallback, long floor)
	{
		return seconds == null || seconds <= 0 ? fallback : Math.max(floor, seconds * 1000L);
	}

	private void set(State state, String user)
	{
		this.state = state;
		this.user = user;
		unreachable = false;
		tagText = null;
		lockedUntil = null;
		invite = null;
	}
}
