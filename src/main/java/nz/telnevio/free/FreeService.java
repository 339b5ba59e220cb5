package nz.telnevio.free;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * The whole of "Temple.nz Free": the sign-in, the check, the advice, and the
 * retry.
 *
 * <h2>Where it runs</h2>
 * <ul>
 *   <li>the waiting and the network calls, on the {@link Scheduler};</li>
 *   <li>the session file's save and delete, also on the {@link Scheduler};</li>
 *   <li>the state changes, posted back through the {@link Executor} given here.</li>
 * </ul>
 *
 * <h2>Generations</h2>
 * Every check and poll belongs to the generation that asked for it. A result
 * that lands after the generation has moved on is dropped instead of applied.
 */
public final class FreeService
{
	/** A manual check is allowed at most this often. */
	public static final long MANUAL_CHECK_GAP_MILLIS = 3000L;

	private final FreeApi api;
	private final Path sessionFile;
	private final Scheduler background;
	private final Executor main;
	private final java.util.function.LongSupplier clock;
	private final Consumer<String> browser;

	private final FreeGate gate = new FreeGate();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	/** Bumped on every change; scheduled work from an older generation is dropped. */
	private volatile int generation;

	private String token;
	private Pending pending;
	private String notice;

	/** True while we are waiting on the network, so the screen can say so. */
	private boolean busy;
	private boolean started;

	/** When the last manual check was allowed, so repeated clicks do not hammer the server. */
	private boolean manualChecked;
	private long manualCheckAt;

	/** Runs a task after a delay in milliseconds. */
	public interface Scheduler
	{
		void schedule(Runnable task, long delayMillis);
	}

	private record Pending(String code, String poll, String url,
						   long intervalMillis, long deadline)
	{
	}

	public FreeService(FreeApi api, Path sessionFile, Scheduler background,
					   Executor main, LongSupplier clock, Consumer<String> browser)
	{
		this.api = api;
		this.sessionFile = sessionFile;
		this.background = background;
		this.main = main;
		this.clock = clock;
		this.browser = browser;
	}

	/**
	 * A scheduler backed by one named daemon thread. Negative delays run at once.
	 */
	public static Scheduler daemon(String name)
	{
		// One thread runs every task in turn, so network calls and session-file writes never
		// overlap. The daemon flag keeps it from holding the JVM open.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable ->
		{
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
		// The returned Scheduler keeps no handle to the task, so a task can't be cancelled. Stale
		// tasks are stopped by the generation checks instead.
		return (task, delayMillis) -> scheduler.schedule(task, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
	}

	/**
	 * Loads the saved sign-in, once. A saved sign-in is never trusted past a
	 * check: it starts in the checking state and a check is scheduled at once.
	 */
	public void start()
	{
		// started is never cleared, so a second call does nothing.
		if (started)
		{
			return;
		}

		started = true;

		FreeSession session = FreeSession.load(sessionFile);

		if (session == null)
		{
			gate.signedOut();
		}
		else
		{
			token = session.token();
			gate.checking(session.user());
			// Busy stays set until the first check lands, which keeps checkNow from queuing a
			// second one.
			busy = true;
			scheduleCheck(0);
		}

		changed();
	}

	public void addListener(Runnable listener)
	{
		listeners.add(listener);
	}

	// -------------------------------------------------------------------------
	// What the screen shows.
	// -------------------------------------------------------------------------

	public FreeGate.State state()
	{
		return gate.state(clock.getAsLong());
	}

	public boolean allowed()
	{
		return gate.allowed(clock.getAsLong());
	}

	/** True while the answer is still "could not reach Temple.nz". */
	public boolean retrying()
	{
		return gate.retrying(clock.getAsLong());
	}

	public boolean signedIn()
	{
		return token != null;
	}

	public boolean busy()
	{
		return busy;
	}

	public String notice()
	{
		return notice;
	}

	public String user()
	{
		return gate.user();
	}

	public String tag()
	{
		return gate.tag();
	}

	public String tagText()
	{
		return gate.tagText();
	}

	public Long lockedUntil()
	{
		return gate.lockedUntil();
	}

	public String invite()
	{
		return gate.invite();
	}

	/** The confirmation page, while one is pending, for the screen to show. */
	public String pageUrl()
	{
		Pending current = pending;
		return current == null ? null : current.url();
	}

	// -------------------------------------------------------------------------
	// What the player does.
	// -------------------------------------------------------------------------

	/** Start signing in; the confirmation page opens once the link arrives. */
	public void signIn()
	{
		// Repeated clicks while signed in or already waiting start no second link request.
		if (token != null || gate.state(clock.getAsLong()) == FreeGate.State.SIGNING_IN)
		{
			return;
		}

		// This bump drops any check or poll still scheduled from before, so only this sign-in's
		// link result is applied.
		int current = ++generation;
		pending = null;
		notice = null;
		busy = true;
		gate.signingIn();

		background.schedule(() -> runLink(current), 0);
		changed();
	}

	/** Send the waiting player to the page again, when the browser ate the first one. */
	public void reopenPage()
	{
		Pending current = pending;

		if (current != null)
		{
			open(current.url());
			changed();
		}
	}

	/**
	 * Stop waiting. No request goes out.
	 */
	public void cancelSignIn()
	{
		if (gate.state(clock.getAsLong()) != FreeGate.State.SIGNING_IN)
		{
			return;
		}

		// A poll that has not started yet fails its generation check and returns without calling
		// the server.
		generation++;
		pending = null;
		busy = false;
		notice = null;
		gate.signedOut();
		changed();
	}

	/** "Check again": check now, at most once every {@link #MANUAL_CHECK_GAP_MILLIS}. */
	public void checkNow()
	{
		if (token == null)
		{
			return;
		}

		long now = clock.getAsLong();

		// The gap counts from the last allowed click: one at 10000 ms blocks clicks until 13000
		// ms. manualChecked stops the first click being measured against a zero manualCheckAt.
		if (busy || (manualChecked && now - manualCheckAt < MANUAL_CHECK_GAP_MILLIS))
		{
			return;
		}

		manualChecked = true;
		manualCheckAt = now;
		busy = true;
		notice = null;

		scheduleCheck(0);
		changed();
	}

	/** Forget the session here, then tell the server in the background. */
	public void signOut()
	{
		// The token is taken before forget clears it, so the background sign-out still has it.
		String old = token;

		forget(null);

		if (old != null)
		{
			background.schedule(() -> api.signOut(old), 0);
		}
	}

	/** Open the server's invite, if it sent one. */
	public void openInvite()
	{
		String invite = gate.invite();

		if (invite != null)
		{
			open(invite);
			changed();
		}
	}

	// -------------------------------------------------------------------------

	/** Anything the server sends us to open has to be an absolute URL first. */
	private void open(String url)
	{
		// Only http and https URLs pass. Null or any other scheme is ignored without a notice.
		if (url == null || (!url.startsWith("https://") && !url.startsWith("http://")))
		{
			return;
		}

		try
		{
			browser.accept(url);
		}
		catch (RuntimeException e)
		{
			// The URL goes into the notice so the player can open it by hand.
			notice = "Could not open your browser. Open " + url + " yourself.";
		}
	}

	/** Sign out locally and delete the session file in the background. */
	private void forget(String message)
	{
		// This bump drops results of the old session's scheduled checks and polls.
		generation++;
		token = null;
		pending = null;
		busy = false;
		gate.signedOut();
		notice = message;

		background.schedule(() -> FreeSession.delete(sessionFile), 0);
		changed();
	}

	// -------------------------------------------------------------------------
	// The checks: each answer schedules the next one.
	// -------------------------------------------------------------------------

	private void scheduleCheck(long delayMillis)
	{
		// Checks and polls share one counter, so only the most recently scheduled task's result is
		// ever applied.
		int current = ++generation;
		String held = token;

		background.schedule(() -> runCheck(current, held), delayMillis);
	}

	private void runCheck(int current, String held)
	{
		// Checked before the call so a stale task makes no request. checked() checks again,
		// because the generation can move while the call runs.
		if (current != generation)
		{
			return;
		}

		FreeApi.Check result;

		try
		{
			result = api.check(held);
		}
		catch (IOException | RuntimeException e)
		{
			// a failed check counts as an unreachable Temple.nz
			result = null;
		}

		FreeApi.Check landed = result;

		// State changes happen only on the main executor, never on the scheduler thread.
		main.execute(() -> checked(current, landed));
	}

	private void checked(int current, FreeApi.Check result)
	{
		if (current != generation)
		{
			return;
		}

		busy = false;

		if (result != null && result.signedOut())
		{
			forget(FreeTexts.SIGNED_OUT_BY_SERVER);
			return;
		}

		// the server's answer says when to check next; without one, the gate's retry delay applies
		long now = clock.getAsLong();
		long next;

		// result.next() is read only on this branch, so answer must return false for a null
		// result.
		if (gate.answer(result, now))
		{
			notice = null;
			next = FreeGate.nextCheckMillis(result.next());
		}
		else
		{
			next = gate.unreachable(now);
		}

		// Each answer schedules the next check, so checking goes on until a newer generation or
		// forget stops it.
		scheduleCheck(next);
		changed();
	}

	// -------------------------------------------------------------------------

	private void runLink(int current)
	{
		if (current != generation)
		{
			return;
		}

		FreeApi.Link result;

		try
		{
			result = api.link(null);
		}
		catch (IOException | RuntimeException e)
		{
			result = null;
		}

		FreeApi.Link landed = result;

		main.execute(() -> linked(current, landed));
	}

	private void linked(int current, FreeApi.Link result)
	{
		if (current != generation)
		{
			return;
		}

		busy = false;

		if (result == null || !result.usable())
		{
			generation++;
			gate.signedOut();

			// Only a "slow_down" status gets its own advice. A null or any other status gives
			// LINK_FAILED, and no result at all gives UNREACHABLE.
			notice = result == null ? FreeTexts.UNREACHABLE : result.status() == null ? FreeTexts.LINK_FAILED
				: "slow_down".equals(result.status()) ? FreeTexts.SLOW_DOWN : FreeTexts.LINK_FAILED;
			changed();
			return;
		}

		// the deadline starts now, not at the first poll
		long now = clock.getAsLong();

		pending = new Pending(result.code(),
			result.poll(),
			result.url(),
			FreeGate.pollMillis(result.interval()),
			now + FreeGate.linkMillis(result.expiresIn()));

		open(result.url());
		// schedulePoll captures pending, so pending must be set before this call.
		schedulePoll(pending.intervalMillis());
		changed();
	}

	private void schedulePoll(long delayMillis)
	{
		int current = ++generation;
		Pending held = pending;

		background.schedule(() -> runPoll(current, held), delayMillis);
	}

	private void runPoll(int current, Pending held)
	{
		if (current != generation)
		{
			return;
		}

		FreeApi.Poll result;

		try
		{
			result = api.poll(held.code(), held.poll());
		}
		catch (IOException | RuntimeException e)
		{
			result = null;
		}

		FreeApi.Poll landed = result;

		main.execute(() -> polled(current, landed));
	}

	private void polled(int current, FreeApi.Poll result)
	{
		// A null pending means the wait was cancelled or already ended.
		Pending held = pending;

		if (current != generation || held == null)
		{
			return;
		}

		// Done is tested before expiry, so a sign-in the server confirms at the deadline still
		// succeeds.
		if (result != null && result.done())
		{
			signedIn(result.token(), result.user());
			return;
		}

		// && binds tighter than ||. The wait ends when the server says expired, or when the local
		// deadline has passed even though the poll failed.
		boolean expired = result != null && result.expired() || clock.getAsLong() >= held.deadline();

		if (expired)
		{
			generation++;
			pending = null;
			gate.signedOut();
			notice = FreeTexts.LINK_EXPIRED;
			changed();
			return;
		}

		// nothing wrong, the player just hasn't clicked yet: wait and ask again
		schedulePoll(held.intervalMillis());
	}

	private void signedIn(String newToken, String user)
	{
		pending = null;
		token = newToken;
		notice = null;

		// A user that FreeApi.present rejects is saved as absent.
		FreeSession session = new FreeSession(newToken, FreeApi.present(user) ? user : null);
		background.schedule(() -> session.save(sessionFile), 0);

		gate.checking(user);
		busy = true;
		// A new token is not trusted yet: it goes through a check before the gate can allow
		// anything.
		scheduleCheck(0);
		changed();
	}

	private void changed()
	{
		// Listeners run on the calling thread. The copy-on-write list lets a listener add
		// listeners during this loop.
		for (Runnable listener : listeners)
		{
			listener.run();
		}
	}
}
