/*
 * Tests FreeGate, which turns answers from the access check into a state, with every time passed
 * in as milliseconds. The tests cover which answers move the gate, how an answer holds through an
 * outage for its next-check time plus a grace period, and how the static helpers derive check and
 * poll delays.
 */
package nz.telnevio.free;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FreeGateTest {

    /** Built here only: no server or stand-in grants access. */
    private static FreeApi.Check allowed(Long next) {
        // The last argument is the seconds until the next check; 60 becomes 60,000 ms in the
        // gate's timing.
        return new FreeApi.Check("allowed", "Player", "TMPL", null, null, next);
    }

    @Test
    void onlyAKnownAnswerMovesTheGate() {
        FreeGate gate = new FreeGate();
        gate.checking("Player");

        // A null answer or an unknown status word returns false and leaves the gate CHECKING.
        assertFalse(gate.answer(null, 0));
        assertFalse(gate.answer(new FreeApi.Check("maybe", null, null, null, null, null), 0));
        assertEquals(FreeGate.State.CHECKING, gate.state(0));

        // A locked answer is taken: the tag is trimmed, an empty invite reads as null, and a null
        // user in the answer keeps the name given to checking.
        assertTrue(gate.answer(new FreeApi.Check("locked", null, " ABC ", 1_700_000_000L, "", null), 0));
        assertEquals(FreeGate.State.LOCKED, gate.state(0));
        assertEquals("Player", gate.user());
        assertEquals("ABC", gate.tag());
        assertEquals(1_700_000_000L, gate.lockedUntil());
        assertNull(gate.invite());
        assertFalse(gate.allowed(0));

        // Signing out clears the user and the lock time.
        gate.signedOut();
        assertEquals(FreeGate.State.SIGNED_OUT, gate.state(0));
        assertNull(gate.user());
        assertNull(gate.lockedUntil());
    }

    @Test
    void anAnswerHoldsThroughAnOutageUntilItRunsOut() {
        FreeGate gate = new FreeGate();
        gate.checking(null);
        assertTrue(gate.answer(allowed(60L), 0));
        // The answer holds for its 60 s plus GRACE_MILLIS; allowed stays true up to one
        // millisecond before that end.
        long end = 60_000 + FreeGate.GRACE_MILLIS;

        // While the server can't be reached, unreachable returns the retry delay and the last
        // answer still counts.
        assertEquals(FreeGate.RETRY_MILLIS, gate.unreachable(1000));
        assertTrue(gate.retrying(1000));
        assertTrue(gate.allowed(end - 1));
        assertEquals(FreeGate.State.OFFLINE, gate.state(end));
        assertFalse(gate.allowed(end));

        // A fresh answer at the end time restores access and stops the retrying.
        assertTrue(gate.answer(allowed(60L), end));
        assertFalse(gate.retrying(end));
        assertTrue(gate.allowed(end));
    }

    @Test
    void anOutageBeforeAnyAnswerIsOffline() {
        FreeGate gate = new FreeGate();
        gate.checking("Player");
        // With no answer to fall back on, an outage is OFFLINE at once.
        gate.unreachable(0);
        assertEquals(FreeGate.State.OFFLINE, gate.state(0));
        assertTrue(gate.retrying(0));
    }

    @Test
    void timingsFallBackAndKeepTheirFloor() {
        // A missing time falls back to CHECK_MILLIS, 1 s is raised to MIN_CHECK_MILLIS, and 120 s
        // becomes 120,000 ms.
        assertEquals(FreeGate.CHECK_MILLIS, FreeGate.nextCheckMillis(null));
        assertEquals(FreeGate.MIN_CHECK_MILLIS, FreeGate.nextCheckMillis(1L));
        assertEquals(120_000L, FreeGate.nextCheckMillis(120L));
        // A zero poll interval falls back to POLL_MILLIS.
        assertEquals(FreeGate.POLL_MILLIS, FreeGate.pollMillis(0L));
    }
}
