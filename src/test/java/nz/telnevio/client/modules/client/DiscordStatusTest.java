package nz.telnevio.client.modules.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import nz.telnevio.event.EventBus;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.DiscordPipe;

class DiscordStatusTest {

    @Test
    void turnedOnShowsTheStatusAndTurnedOffClearsIt() throws Exception {
        // /tmp is where DiscordStatus looks last, whatever the environment names.
        DiscordPipe pipe = DiscordPipe.start(Path.of("/tmp"));
        try {
            DiscordStatus status = new ModuleManager(new EventBus()).register(new DiscordStatus());

            status.toggle();
            assertTrue(within(() -> pipe.activity() != null));
            assertTrue(pipe.activity().contains("\"details\":\"Using client.example\""));

            status.toggle();
            // The worker looks again every 4 seconds.
            assertTrue(within(() -> pipe.activity() == null));
        } finally {
            pipe.stop();
        }
    }

    private static boolean within(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        return condition.getAsBoolean();
    }
}
