package nz.telnevio.client;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.Setting;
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

    /**
     * Points the client's module lookup, which its hooks read (the packet and knockback mixins, the
     * tick and screen listeners), at a manager with no guard set, as when Free access is granted.
     */
    public static void useModules(ModuleManager manager) {
        try {
            var field = TempleNzClient.class.getDeclaredField("modules");
            field.setAccessible(true);
            field.set(null, manager);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets one of a module's settings by its name. */
    @SuppressWarnings("unchecked")
    public static <T> void set(Module module, String setting, T value) {
        ((Setting<T>) module.setting(setting)).set(value);
    }
}
