/*
 * Tests ConfigManager in a temp directory with a clock read from the now field. The tests cover
 * saving after a quiet spell, load results, moving a corrupt file aside, migrating an old file and
 * round trips through share codes. Each ConfigManager is built over a fresh ModuleManager holding
 * Look modules. A save from one manager followed by a load into another with like-named modules
 * stands for a restart.
 */
package nz.telnevio.config;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.telnevio.config.ConfigManager.ImportResult;
import nz.telnevio.config.ConfigManager.LoadResult;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.NumberSetting;

class ConfigManagerTest {

    @TempDir
    Path dir;
    /**
     * The clock the manager reads; tests move it by hand, so save timing doesn't depend on the
     * wall clock.
     */
    long now;

    /**
     * A module with one setting of each kind: a number from 0 to 10 defaulting to 2, a boolean
     * defaulting to false, and a key defaulting to 77.
     */
    static final class Look extends Module {
        final NumberSetting size = add(new NumberSetting("Size", 2, 0, 10, 1, ""));
        final BoolSetting glow = add(new BoolSetting("Glow", false));
        final KeybindSetting key = add(new KeybindSetting("Open key", 77));

        Look(String name) {
            super(name, Category.RENDER, "test");
        }
    }

    private ConfigManager config(Module... looks) {
        ModuleManager modules = new ModuleManager(new EventBus());
        for (Module look : looks) modules.register(look);
        return new ConfigManager(dir, modules, () -> now);
    }

    @Test
    void savesAfterAQuietSpellAndLoadsItBack() throws Exception {
        Look air = new Look("Air Effects");
        Look held = new Look("Held");
        ConfigManager config = config(air, held);
        // Held is never enabled here, yet held2 loads enabled, so modules matching the holdOn
        // predicate are written as on.
        config.holdOn(module -> module == held);
        air.size.set(7.0);
        air.keybind().set(70);
        air.setEnabled(true);

        // The changes were made at time 0; at 499 nothing is written yet, and at 500 the file is
        // saved, a 500 ms quiet spell.
        now = 499;
        config.tick();
        assertFalse(Files.exists(config.file()));
        now = 500;
        config.tick();
        // Saving leaves the manager clean again.
        assertFalse(config.isDirty());

        Look air2 = new Look("Air Effects");
        Look held2 = new Look("Held");
        ConfigManager again = config(air2, held2);
        assertEquals(LoadResult.LOADED, again.load());
        assertEquals(7.0, air2.size.get());
        assertEquals(70, air2.keybind().get());
        assertTrue(air2.isEnabled() && held2.isEnabled());
        // Loading leaves the manager clean, so only later changes count as unsaved.
        assertFalse(again.isDirty());
    }

    @Test
    void aCorruptFileIsMovedAsideAndDefaultsStay() throws Exception {
        Look air = new Look("Air Effects");
        ConfigManager config = config(air);
        assertEquals(LoadResult.MISSING, config.load());
        Files.writeString(config.file(), "{ broken");
        // The clock value names the moved-aside file, giving config.broken-42.json.
        now = 42;

        assertEquals(LoadResult.CORRUPT, config.load());

        // The broken text is kept unchanged under the new name, the original path is gone and Size
        // keeps its default of 2.
        assertEquals("{ broken", Files.readString(dir.resolve("config.broken-42.json")));
        assertFalse(Files.exists(config.file()));
        assertEquals(2.0, air.size.get());
    }

    @Test
    void anOldFileIsMigratedAndWhatIsUnknownKept() throws Exception {
        // A version 1 file uses old names: Ambience loads into Air Effects, and Wet Ground becomes
        // part of Realistic World with its Depth setting renamed. Gone and the top-level theme
        // mean nothing to this manager but must be kept.
        Files.writeString(dir.resolve("config.json"), """
                {"version": 1, "theme": "dark", "modules": {
                  "Ambience": {"enabled": true, "settings": {"Size": 5}},
                  "Wet Ground": {"enabled": true, "settings": {"Depth": 3}},
                  "Gone": {"enabled": true}}}""");
        Look air = new Look("Air Effects");
        ConfigManager config = config(air);

        assertEquals(LoadResult.LOADED, config.load());
        assertTrue(air.isEnabled());
        assertEquals(5.0, air.size.get());

        config.save();
        // The saved file is read as raw JSON because Realistic World and Gone have no module here;
        // only the file can show them.
        JsonObject saved = JsonParser.parseString(Files.readString(config.file())).getAsJsonObject();
        JsonObject modules = saved.getAsJsonObject("modules");
        assertEquals(ConfigMigrations.latestVersion(), saved.get("version").getAsInt());
        assertEquals("dark", saved.get("theme").getAsString());
        assertTrue(modules.has("Gone") && !modules.has("Ambience"));
        JsonObject world = modules.getAsJsonObject("Realistic World");
        assertTrue(world.get("enabled").getAsBoolean());
        assertEquals(3, world.getAsJsonObject("settings").get("Wet ground: Depth").getAsInt());
    }

    @Test
    void aShareCodeCarriesShareableSettingsAndReplacesTheRest() {
        Look air = new Look("Air Effects");
        // Tracers is registered on the exporting side in its defaults, disabled with glow off, so
        // the code carries that state.
        ConfigManager from = config(air, new Look("Tracers"));
        air.size.set(7.0);
        // Key bindings are not carried by a code: the receiver keeps its 77 rather than 80.
        air.key.set(80);
        air.setEnabled(true);
        String code = from.exportCode();

        Look air2 = new Look("Air Effects");
        Look tracers2 = new Look("Tracers");
        // Tracers is changed on the receiving side so the import can be seen replacing it with the
        // code's state, disabled with glow off.
        tracers2.glow.set(true);
        tracers2.setEnabled(true);
        ConfigManager to = config(air2, tracers2);
        // A paste may come wrapped and with text around it.
        ImportResult result = to.importCode("Mine: " + code.substring(0, 12) + "\n" + code.substring(12));

        assertEquals(new ImportResult(true, 1, null), result);
        assertTrue(air2.isEnabled());
        assertEquals(7.0, air2.size.get());
        assertEquals(77, air2.key.get());
        assertFalse(tracers2.isEnabled() || tracers2.glow.get());
        // An import leaves unsaved changes behind.
        assertTrue(to.isDirty());
    }

    @Test
    void damagedAndForeignCodesAreRefusedWithoutChanges() {
        Look air = new Look("Air Effects");
        ConfigManager config = config(air);
        air.size.set(7.0);
        String code = config.exportCode();
        int at = code.length() / 2;
        // Swaps the middle character for x, or y if it already was x, so a one-character change
        // has to be caught.
        String damaged = code.substring(0, at) + (code.charAt(at) == 'x' ? 'y' : 'x') + code.substring(at + 1);
        // Changing Size after the export lets the last check show that the refused imports changed
        // nothing.
        air.size.set(4.0);

        assertFalse(config.importCode(damaged).ok());
        assertEquals("That isn't a Temple.nz config code.", config.importCode("hello").error());
        // Blank input is refused as well.
        assertFalse(config.importCode(" ").ok());
        assertEquals(4.0, air.size.get());
    }

    @Test
    void aLegacyCodeUsesTheOldModuleNames() {
        Look air = new Look("Air Effects");
        ConfigManager config = config(air);
        // A legacy code is TEMPLE1- followed by URL-safe Base64 of deflated JSON with short keys
        // m, e and s. It names modules by old names such as Ambience.
        byte[] json = "{\"m\":{\"Ambience\":{\"e\":true,\"s\":{\"Size\":4}}}}".getBytes(StandardCharsets.UTF_8);
        String code = "TEMPLE1-" + Base64.getUrlEncoder().encodeToString(ShareCode.deflate(json));

        assertTrue(config.importCode(code).ok());
        assertTrue(air.isEnabled());
        assertEquals(4.0, air.size.get());
    }
}
