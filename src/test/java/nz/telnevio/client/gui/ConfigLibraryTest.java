/*
 * Runs the ConfigLibrary calls against a local ConfigServer. The server's URL is passed through
 * temple.showcase.configs, with temple.showcase set. publish returns a code, and browse, vote,
 * comment, get and delete are then checked in turn on that one entry. Every call returns a future
 * of a Reply that holds either a value or an error. Without those properties the library replies
 * with an error and reaches no server.
 */
package nz.telnevio.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nz.telnevio.standin.ConfigServer;

class ConfigLibraryTest {

    @Test
    void publishesBrowsesVotesCommentsAndLoadsAgainstTheLibrary() throws Exception {
        ConfigServer server = ConfigServer.start(0);
        System.setProperty("temple.showcase", "true");
        System.setProperty("temple.showcase.configs", server.url());
        try {
            String code = ConfigLibrary.publish("PvP setup", "Fast and light", "config-data", 4).get().value();

            ConfigLibrary.Page page = ConfigLibrary.browse("pvp", "top", 0, true).get().value();
            assertEquals(1, page.entries().size());
            assertTrue(page.entries().get(0).hasCode(code));
            // Browse entries carry no config data; only get returns it, as checked below.
            assertNull(page.entries().get(0).data());
            // A search that matches nothing gives an empty page, not an error.
            assertTrue(ConfigLibrary.browse("nothing like it", "new", 0, false).get().value().entries().isEmpty());

            assertEquals(new ConfigLibrary.Vote(1, 1), ConfigLibrary.vote(code, 1).get().value());
            ConfigComment comment = ConfigLibrary.comment(code, "Works well").get().value();
            assertEquals("Works well", comment.text());
            assertTrue(comment.mine());

            ConfigEntry loaded = ConfigLibrary.get(code, true).get().value();
            assertEquals("config-data", loaded.data());
            // After this get with true, the entry reports one download alongside the vote and the
            // comment.
            assertEquals(1, loaded.score());
            assertEquals(1, loaded.downloads());
            assertEquals(1, loaded.commentList().size());

            assertTrue(ConfigLibrary.delete(code).get().ok());
            ConfigLibrary.Reply<ConfigEntry> gone = ConfigLibrary.get(code, false).get();
            assertFalse(gone.ok());
            // Once deleted, the code gives a readable error instead of an entry.
            assertEquals("That config is no longer in the library.", gone.error());
        } finally {
            // Clearing the properties in finally means the second test runs without a session,
            // whatever order the tests run in.
            System.clearProperty("temple.showcase");
            System.clearProperty("temple.showcase.configs");
            server.stop();
        }
    }

    @Test
    void withoutASessionTheLibraryIsThePaidVersions() throws Exception {
        ConfigLibrary.Reply<ConfigLibrary.Page> reply = ConfigLibrary.browse("", "top", 0, false).get();
        assertFalse(reply.ok());
        assertEquals("The config library is part of the paid version.", reply.error());
    }
}
