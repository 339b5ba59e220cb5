package nz.telnevio.client.input;

import com.mojang.blaze3d.platform.Window;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;

/**
 * Polls the press state of every module keybind and toggles on the rising edge.
 */
public final class KeybindPoller {

    private final ModuleManager modules;
    private final Set<Integer> wasDown = new HashSet<>();

    /**
     * Keyed by module identity. Each value is the key the module was pressed with, so release is
     * checked against that key even if the bind changes meanwhile.
     */
    private final Map<Module, Integer> heldModules = new IdentityHashMap<>();

    private final Map<Module, Integer> ownKeys = new IdentityHashMap<>();

    public KeybindPoller(ModuleManager modules) {
        this.modules = modules;
    }

    /**
     * Polled once per client tick.
     */
    public void tick(Minecraft mc) {
        Window window = mc.getWindow();

        // The bound keys that are down this tick.
        Set<Integer> down = new HashSet<>();
        // Several modules may share one key. The key is added once, and every module bound to it
        // fires on the same edge.
        for (Module module : modules.all()) {
            if (module.keybind().isBound() && KeyNames.isDown(window, module.keybind().get())) {
                down.add(module.keybind().get());
            }
        }

        // Hold-modules ("disable when released"): a module bound in hold mode is ON while its
        // key is down and turns off once it is let go. Runs even while a screen is open.
        Iterator<Map.Entry<Module, Integer>> holds = heldModules.entrySet().iterator();
        // This runs before the screen check, so releasing a hold key inside a menu still turns the
        // module off.
        while (holds.hasNext()) {
            Map.Entry<Module, Integer> held = holds.next();
            if (!KeyNames.isDown(window, held.getValue())) {
                held.getKey().setEnabled(false);
                holds.remove();
            }
        }

        // Modules that own their key are told when the key they were pressed with is released.
        Iterator<Map.Entry<Module, Integer>> owned = ownKeys.entrySet().iterator();
        while (owned.hasNext()) {
            Map.Entry<Module, Integer> held = owned.next();
            if (!KeyNames.isDown(window, held.getValue())) {
                Module module = held.getKey();
                // The entry is removed before the callback, so each press produces exactly one
                // keyReleased().
                owned.remove();
                module.keyReleased();
            }
        }

        // Without a player or while a screen is open no module binding may fire.
        if (mc.player == null || mc.gui.screen() != null) {
            // wasDown is still refreshed here. A key pressed while a screen is open and held after
            // it closes therefore does not count as a new press.
            wasDown.clear();
            wasDown.addAll(down);
            return;
        }
        for (Module module : modules.all()) {
            int key = module.keybind().get();
            // Always-on modules ignore their bind. Modules with no bound key, or whose key is not
            // down, are skipped.
            if (module.isAlwaysOn() || !module.keybind().isBound() || !down.contains(key)) {
                continue;
            }

            // Fire exactly once per press: on the rising edge, against the previous tick's set.
            if (wasDown.contains(key)) {
                continue;
            }
            if (module.ownsKey()) {
                // The module handles the press itself and gets keyReleased() on release.
                ownKeys.put(module, key);
                module.keyPressed();
            } else if (module.disableOnKeyRelease().get()) {
                module.setEnabled(true);
                heldModules.put(module, key);
            } else {
                module.toggle();
            }
        }
        wasDown.clear();
        wasDown.addAll(down);
    }
}
