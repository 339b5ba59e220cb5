/*
 * Tests ModuleManager and Module. Enabling passes an enable guard and is reported to toggle
 * listeners, and a module's handlers receive events only while it is on. An exception in a handler
 * disables just that module and is reported once. Names are unique ignoring case. A lazy payload
 * module builds its real module on first enable. Enable hooks can be deferred and run later only
 * for modules still on. Ticker is the module used throughout.
 */
package nz.telnevio.module;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import nz.telnevio.event.EventBus;
import nz.telnevio.event.TickEvent;
import nz.telnevio.setting.KeybindSetting;

class ModuleManagerTest {

    /** A module that counts ticks, or throws on them when {@code fails}. */
    static final class Ticker extends Module {
        final KeybindSetting key = add(new KeybindSetting("Boost key", 66));
        /**
         * ticks counts handled TickEvents and enables counts onEnable calls; the deferred-hook
         * test reads enables.
         */
        int ticks;
        int enables;

        Ticker(String name, boolean fails) {
            super(name, Category.MOVEMENT, "test");
            // The handler is declared once here; the tick counts show it receives events only
            // while the module is enabled.
            on(TickEvent.class, event -> {
                if (fails) throw new IllegalStateException("broken " + name);
                ticks++;
            });
        }

        @Override
        protected void onEnable() { enables++; }
    }

    @Test
    void togglesThroughTheGuardAndListeners() {
        ModuleManager modules = new ModuleManager(new EventBus());
        Ticker fly = modules.register(new Ticker("Fly", false));
        Ticker blocked = modules.register(new Ticker("Blocked", false));
        // The guard vetoes Blocked, so its toggle leaves it off and no toggle listener hears of
        // it.
        modules.setEnableGuard(module -> !module.name().equals("Blocked"));
        List<String> toggled = new ArrayList<>();
        modules.addToggleListener(module -> toggled.add(module.name() + "=" + module.isEnabled()));

        fly.toggle();
        blocked.toggle();
        modules.bus().post(TickEvent.INSTANCE);
        fly.toggle();
        // Fly was on for the first post only, so it counts one tick; with both modules off, no
        // TickEvent listeners remain.
        modules.bus().post(TickEvent.INSTANCE);

        assertFalse(blocked.isEnabled());
        assertEquals(List.of("Fly=true", "Fly=false"), toggled);
        assertEquals(1, fly.ticks);
        assertEquals(0, blocked.ticks);
        assertFalse(modules.bus().hasListeners(TickEvent.class));
    }

    @Test
    void aFailingHandlerDisablesOnlyItsModule() {
        ModuleManager modules = new ModuleManager(new EventBus());
        Ticker broken = modules.register(new Ticker("Broken", true));
        Ticker fine = modules.register(new Ticker("Fine", false));
        List<String> errors = new ArrayList<>();
        modules.addErrorListener((module, error) ->
                errors.add(module.name() + (module.isEnabled() ? " on: " : " off: ") + error.getMessage()));
        broken.setEnabled(true);
        fine.setEnabled(true);

        modules.bus().post(TickEvent.INSTANCE);
        // The second post gives no second error, so Broken no longer receives ticks, while Fine
        // ticks on both posts.
        modules.bus().post(TickEvent.INSTANCE);

        assertEquals(List.of("Broken off: broken Broken"), errors);
        assertEquals(2, fine.ticks);
    }

    @Test
    void namesAreUniqueIgnoringCase() {
        ModuleManager modules = new ModuleManager(new EventBus());
        modules.register(new Ticker("Fly", false));
        assertThrows(IllegalArgumentException.class, () -> modules.register(new Ticker("fly", false)));
        // byName also ignores case and returns the very instance registered.
        assertSame(modules.all().getFirst(), modules.byName("FLY"));
    }

    @Test
    void aLazyModuleShowsItsSchemaAndIsBuiltOnFirstEnable() {
        ModuleManager modules = new ModuleManager(new EventBus());
        List<Ticker> built = new ArrayList<>();
        var descriptor = new PayloadModuleDescriptor("Lazy", Category.MOVEMENT, "test")
                .withSettings(SettingsSchema.of(new Ticker("Lazy", false)));
        LazyPayloadModule lazy = modules.register(new LazyPayloadModule(descriptor, () -> {
            built.add(new Ticker("Lazy", false));
            return built.getLast();
        }));
        ((KeybindSetting) lazy.setting("Boost key")).set(70);
        // Reading and changing settings doesn't build the module.
        assertTrue(built.isEmpty());

        lazy.setEnabled(true);
        // Enabling builds the module exactly once, and the built module handles the tick.
        modules.bus().post(TickEvent.INSTANCE);

        assertEquals(1, built.size());
        assertEquals(70, built.getFirst().key.get());
        assertEquals(1, built.getFirst().ticks);
    }

    @Test
    void deferredEnableHooksRunOnlyForModulesStillOn() {
        Ticker kept = new Ticker("Kept", false);
        Ticker dropped = new Ticker("Dropped", false);
        // While hooks are deferred, setEnabled changes the flag without calling onEnable.
        Module.deferHooks();
        kept.setEnabled(true);
        dropped.setEnabled(true);
        dropped.setEnabled(false);
        assertEquals(0, kept.enables);

        // Only modules still enabled get onEnable: Kept once, and Dropped never, since it was
        // turned off before the run.
        Module.runDeferredHooks(List.of(kept, dropped));

        assertEquals(1, kept.enables);
        assertEquals(0, dropped.enables);
    }
}
