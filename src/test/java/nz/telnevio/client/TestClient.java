package nz.telnevio.client;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import nz.telnevio.standin.HostExample;

/**
 * Starts the client on the stand-in host as the host example does, in a game directory of its own.
 * Surefire gives each test class a JVM of its own, so each class starts it once.
 */
public final class TestClient {
    private TestClient() {}

    public static Minecraft start() {
        if (TempleNzClient.modules() == null) {
            try {
                HostExample.start(Files.createTempDirectory("templenz-game"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return Minecraft.getInstance();
    }
}
