/*
 * Runs FreeService against a local FreeServer, with tasks sent to a queue the test drains by hand,
 * callbacks run on the calling thread, a clock fixed at 1000 and a recorder for opened pages. The
 * first test walks through sign-in: a link request opens the page, and polls wait until that page
 * is visited. The session is then saved and checked, and finally signed out. The second test uses
 * a port with nothing listening, so a saved session goes OFFLINE with a retry scheduled. FreeApi
 * takes the port from a system property when built, so the property is set before construction and
 * cleared afterwards.
 */
package nz.telnevio.free;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.telnevio.standin.FreeServer;

class FreeServiceTest {

    @Test
    void signsInThroughTheServerAndIsRefusedByTheCheck(@TempDir Path dir) throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        FreeServer server = FreeServer.start(0);
        try {
            System.setProperty(FreeApi.PORT_PROPERTY, String.valueOf(server.port()));
            FreeApi api = new FreeApi(FreeApi.baseUrl(true), FreeApi.http());
            Path file = dir.resolve(FreeSession.FILE_NAME);
            // The background work runs when the test says, one task at a time, whatever its delay.
            Deque<Runnable> tasks = new ArrayDeque<>();
            List<String> opened = new ArrayList<>();
            // The scheduler ignores each delay and only queues the task, so the test decides when
            // work runs, one task per poll.
            FreeService service = new FreeService(api, file, (task, delay) -> tasks.add(task),
                    Runnable::run, () -> 1000L, opened::add);

            service.start();
            assertEquals(FreeGate.State.SIGNED_OUT, service.state());
            service.signIn();
            assertEquals(FreeGate.State.SIGNING_IN, service.state());
            tasks.poll().run(); // link: the page opens
            assertEquals(List.of(service.pageUrl()), opened);
            tasks.poll().run(); // poll before the player confirms
            assertEquals(FreeGate.State.SIGNING_IN, service.state());

            // The player confirms on the page the browser opened.
            FreeApi.http().send(HttpRequest.newBuilder(URI.create(opened.get(0))).build(), HttpResponse.BodyHandlers.discarding());
            tasks.poll().run(); // poll: signed in, the check follows
            assertEquals(FreeGate.State.CHECKING, service.state());
            // CHECKING doesn't yet allow access.
            assertFalse(service.allowed());
            tasks.poll().run(); // the save
            tasks.poll().run(); // the check, which schedules the next
            // The server's answer for this player carries no tag, so the gate is NO_TAG and still
            // refuses access.
            assertEquals(FreeGate.State.NO_TAG, service.state());
            assertFalse(service.allowed());
            assertEquals("Player", service.user());
            // The token is read from the saved file so the server can be asked about it after
            // signing out.
            String token = FreeSession.load(file).token();

            service.signOut();
            while (!tasks.isEmpty()) tasks.poll().run();
            // After the sign-out work has run, the session file is gone and the server reports the
            // token as signed out.
            assertEquals(FreeGate.State.SIGNED_OUT, service.state());
            assertFalse(Files.exists(file));
            assertTrue(api.check(token).signedOut());
        } finally {
            server.stop();
            System.clearProperty(FreeApi.PORT_PROPERTY);
        }
    }

    @Test
    void aSavedSessionIsCheckedAndAnUnreachableServerGoesOffline(@TempDir Path dir) throws Exception {
        Path file = dir.resolve(FreeSession.FILE_NAME);
        // With a saved session, start goes straight to CHECKING instead of staying signed out.
        assertTrue(new FreeSession("old", "Player").save(file));
        // Nothing listens any more on the port a stopped server had.
        FreeServer stopped = FreeServer.start(0);
        int port = stopped.port();
        stopped.stop();
        System.setProperty(FreeApi.PORT_PROPERTY, String.valueOf(port));
        FreeApi api = new FreeApi(FreeApi.baseUrl(true), FreeApi.http());
        // Clearing the property right away leaves the api on the dead port, since it took the port
        // when it was built.
        System.clearProperty(FreeApi.PORT_PROPERTY);
        Deque<Runnable> tasks = new ArrayDeque<>();
        List<Long> delays = new ArrayList<>();
        // This scheduler also records each delay so the retry interval can be checked.
        FreeService service = new FreeService(api, file, (task, delay) -> {
            tasks.add(task);
            delays.add(delay);
        }, Runnable::run, () -> 1000L, url -> { });

        service.start();
        assertEquals(FreeGate.State.CHECKING, service.state());
        // The check can't connect, so the gate goes OFFLINE and a retry is queued with
        // RETRY_MILLIS as the latest delay.
        tasks.poll().run();
        assertEquals(FreeGate.State.OFFLINE, service.state());
        assertTrue(service.retrying());
        assertEquals(FreeGate.RETRY_MILLIS, delays.get(delays.size() - 1));
    }
}
