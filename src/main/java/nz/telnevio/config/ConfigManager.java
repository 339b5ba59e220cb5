/*
 * Keeps module state in "config.json" and exchanges it as share codes. Module change listeners
 * call markDirty, and a periodic tick saves once changes have been quiet for a while. Load parses
 * the file, migrates it to the current version and applies it with dirty marking suppressed.
 * Entries this build does not recognise are held and written back on save, so round trips keep
 * them. Export packs changed settings into a binary code keyed by name hashes. Import decodes a
 * code fully before resetting and applying anything.
 */
package nz.telnevio.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.zip.DataFormatException;

import nz.telnevio.module.LazyPayloadModule;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.FileSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.NameHash;
import nz.telnevio.setting.Setting;

public final class ConfigManager {

    /**
     * Quiet period after the last change before tick saves; each markDirty restarts it, so a burst
     * of edits is written once.
     */
    public static final long SAVE_DELAY_MS = 500L;
    /**
     * After a failed save, tick waits this long before trying again.
     */
    public static final long SAVE_RETRY_MS = 5_000L;

    /**
     * Written into saved files and share codes; files or codes at a lower version are read through
     * ConfigMigrations.
     */
    public static final int CONFIG_VERSION = ConfigMigrations.latestVersion();

    public static final String CODE_PREFIX = "TR2";
    private static final String LEGACY_PREFIX = "TEMPLE1-";
    /**
     * Leading byte of codes written here; readCode also accepts formats 2 and 3, and rejects
     * higher formats as coming from a newer build.
     */
    private static final int CODE_VERSION = 4;

    /**
     * MISSING when no file exists, CORRUPT when it cannot be read or its root is not a JSON
     * object, LOADED otherwise.
     */
    public enum LoadResult {LOADED, MISSING, CORRUPT}

    /**
     * modules counts the modules the code matched; error is set only on failure.
     */
    public record ImportResult(boolean ok, int modules, String error) {
        static ImportResult failed(String error) {
            return new ImportResult(false, 0, error);
        }
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Path dir;
    private final ModuleManager modules;
    private final LongSupplier clockMillis;
    /**
     * Raw JSON last loaded for each current module, by name; save starts from a copy so keys this
     * build does not write survive.
     */
    private final java.util.Map<String, JsonObject> keptEntries = new java.util.HashMap<>();
    /**
     * Modules by 24-bit name hash, filled once in the constructor; indexHashes refuses any clash
     * so decoding is unambiguous.
     */
    private final java.util.Map<Integer, Module> byHash = new java.util.HashMap<>();
    private boolean dirty;
    /**
     * True while load applies values, so setters firing change listeners do not mark the config
     * dirty.
     */
    private boolean applying;
    private long lastChange;
    private long retryAfter;
    /**
     * Lets the failure listener fire once per run of failed saves; the next successful save clears
     * it.
     */
    private boolean saveFailing;
    private Consumer<Exception> saveFailureListener = e -> {
    };
    /**
     * Modules that save records as enabled even while off; by default none.
     */
    private Predicate<Module> heldOn = m -> false;

    public ConfigManager(Path dir, ModuleManager modules, LongSupplier clockMillis) {
        this.dir = dir;
        this.modules = modules;
        this.clockMillis = clockMillis;
        for (Module module : modules.all()) {
            // Each module's changes feed markDirty, which drives the debounced save in tick.
            module.addChangeListener(this::markDirty);
        }
        // Throws IllegalStateException on any module or setting hash clash, so a manager cannot be
        // built with ambiguous codes.
        indexHashes();
    }

    public Path file() {
        return dir.resolve("config.json");
    }

    public void holdOn(Predicate<Module> heldOn) {
        // Null restores the default that holds nothing on.
        this.heldOn = heldOn == null ? m -> false : heldOn;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        // Ignored during load so applying saved values does not schedule a save of what was just
        // read.
        if (applying) {
            return;
        }
        dirty = true;
        lastChange = clockMillis.getAsLong();
    }

    public void onSaveFailure(Consumer<Exception> listener) {
        this.saveFailureListener = listener;
    }

    public void tick() {
        long now = clockMillis.getAsLong();
        // Example: a change at 1000 ms makes a tick at 1300 return (300 < 500), and a tick at 1500
        // saves; if that save fails, nothing is tried before 6500.
        if (!dirty || now - lastChange < SAVE_DELAY_MS || now < retryAfter) {
            return;
        }
        try {
            save();
        } catch (RuntimeException e) {
            retryAfter = now + SAVE_RETRY_MS;
            // Only the first of consecutive failures is reported; retries continue without calling
            // the listener.
            if (!saveFailing) {
                saveFailing = true;
                saveFailureListener.accept(e);
            }
        }
    }

    /**
     * extras holds numeric values under "extras"; keptRoot holds other top-level keys of the
     * loaded file; keptModules holds entries for names no current module has. save writes all
     * three back.
     */
    private JsonObject extras = new JsonObject();
    private JsonObject keptRoot = new JsonObject();
    private JsonObject keptModules = new JsonObject();

    /**
     * Falls back when the key is absent or its value is not a JSON number, for example the string
     * "2".
     */
    public double getExtra(String key, double fallback) {
        JsonElement e = extras.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? e.getAsDouble() : fallback;
    }

    public void putExtra(String key, double value) {
        extras.addProperty(key, value);
        markDirty();
    }

    /**
     * Builds the whole document, then writes it with AtomicFiles; a write failure throws
     * UncheckedIOException, which tick catches, and leaves dirty set.
     */
    public void save() {
        JsonObject root = new JsonObject();
        root.addProperty("version", CONFIG_VERSION);
        JsonObject modulesJson = new JsonObject();
        for (Module module : modules.all()) {
            JsonObject known = keptEntries.get(module.name());
            // Copied so that keptEntries keeps the loaded entry unchanged between saves.
            JsonObject m = known == null ? new JsonObject() : known.deepCopy();
            // Modules held on are saved as enabled even when currently off.
            m.addProperty("enabled", module.isEnabled() || heldOn.test(module));
            m.add("bind", module.keybind().toJson());
            m.add("disableOnKeyRelease", module.disableOnKeyRelease().toJson());
            m.add("visible", module.visible().toJson());
            // Existing saved settings are copied and the current values are laid over them, so
            // keys of settings no longer declared are kept.
            JsonObject s = objectOrEmpty(m.get("settings")).deepCopy();
            // Lazy payload modules supply their whole settings object instead of one value per
            // setting.
            JsonObject fresh = module instanceof LazyPayloadModule lazy
                    ? lazy.savedSettings()
                    : new JsonObject();
            if (!(module instanceof LazyPayloadModule)) {
                for (Setting<?> setting : module.allSettings()) {
                    fresh.add(setting.key(), setting.toJson());
                }
            }
            for (java.util.Map.Entry<String, JsonElement> f : fresh.entrySet()) {
                s.add(f.getKey(), f.getValue());
            }
            m.add("settings", s);
            modulesJson.add(module.name(), m);
        }
        // Entries for unknown modules are appended after the live ones and never replace a live
        // module's entry.
        for (java.util.Map.Entry<String, JsonElement> entry : keptModules.entrySet()) {
            if (!modulesJson.has(entry.getKey())) {
                modulesJson.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        root.add("modules", modulesJson);
        root.add("extras", extras);
        // Unknown top-level keys are restored, but they never override version, modules or extras.
        for (java.util.Map.Entry<String, JsonElement> entry : keptRoot.entrySet()) {
            if (!root.has(entry.getKey())) {
                root.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        try {
            AtomicFiles.writeString(file(), gson.toJson(root));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + file(), e);
        }
        // Reached only after the write succeeded.
        dirty = false;
        saveFailing = false;
    }

    /**
     * A missing file leaves all state untouched. A read or parse failure, or a root that is not an
     * object (getAsJsonObject throws IllegalStateException), moves the file aside and returns
     * CORRUPT.
     */
    public LoadResult load() {
        Path path = file();
        if (!Files.exists(path)) {
            return LoadResult.MISSING;
        }
        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            backUpBroken(path);
            return LoadResult.CORRUPT;
        }
        // Migrates a copy of the modules object from the file's version to the current one before
        // anything is applied.
        JsonObject modulesJson = objectOrEmpty(root.get("modules")).deepCopy();
        ConfigMigrations.migrate(modulesJson, readVersion(root));
        // Stays set for the whole apply phase; the finally block clears it even if applying
        // throws.
        applying = true;
        try {
            java.util.Set<String> configured = new java.util.HashSet<>();
            for (Module module : modules.all()) {
                configured.add(module.name());
            }
            // Held data is rebuilt from this file alone, dropping whatever an earlier load kept.
            keptModules = new JsonObject();
            keptEntries.clear();
            for (java.util.Map.Entry<String, JsonElement> entry : modulesJson.entrySet()) {
                if (!configured.contains(entry.getKey())) {
                    keptModules.add(entry.getKey(), entry.getValue());
                }
            }
            for (Module module : modules.all()) {
                JsonElement e = modulesJson.get(module.name());
                if (e != null && e.isJsonObject()) {
                    // apply may remove old-name setting keys from this same object, so later saves
                    // no longer carry them.
                    keptEntries.put(module.name(), e.getAsJsonObject());
                    apply(module, e.getAsJsonObject());
                }
            }
            extras = objectOrEmpty(root.get("extras"));
            keptRoot = new JsonObject();
            for (java.util.Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (!entry.getKey().equals("version") && !entry.getKey().equals("modules")
                        && !entry.getKey().equals("extras")) {
                    keptRoot.add(entry.getKey(), entry.getValue());
                }
            }
        } finally {
            applying = false;
        }
        // Also drops any change pending before the load, since the loaded values now stand.
        dirty = false;
        return LoadResult.LOADED;
    }

    /**
     * A missing or non-primitive version counts as 1; numbers and numeric strings are read and
     * clamped up to 1 (0 gives 1, "3" gives 3); other values give 1.
     */
    static int readVersion(JsonObject root) {
        JsonElement e = root.get("version");
        if (e == null || !e.isJsonPrimitive()) {
            return 1;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        try {
            if (p.isNumber() || p.isString()) {
                return Math.max(1, p.getAsInt());
            }
        } catch (NumberFormatException ignored) {
        }
        return 1;
    }

    private static JsonObject objectOrEmpty(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /**
     * Restores bind, release and visibility, then settings, and applies the enabled flag last,
     * after the settings are in place.
     */
    private void apply(Module module, JsonObject m) {
        if (m.has("bind")) {
            module.keybind().fromJson(m.get("bind"));
        }
        if (m.has("disableOnKeyRelease")) {
            module.disableOnKeyRelease().fromJson(m.get("disableOnKeyRelease"));
        }
        if (m.has("visible")) {
            module.visible().fromJson(m.get("visible"));
        }
        if (m.has("settings") && m.get("settings").isJsonObject()) {
            JsonObject settings = m.getAsJsonObject("settings");
            if (module instanceof LazyPayloadModule lazy) {
                lazy.restoreSettings(settings);
            } else {
                for (Setting<?> setting : module.allSettings()) {
                    // A null value means nothing is stored for this setting, so it keeps its
                    // current value.
                    JsonElement value = ConfigMigrations.savedValue(settings, setting);
                    if (value == null) {
                        continue;
                    }
                    // A stored value the setting rejects is skipped and the setting keeps its
                    // current value.
                    try {
                        setting.fromJson(value);
                    } catch (RuntimeException bad) {
                    }
                    // The value was found without the current key, so an entry under the setting's
                    // name is dropped from the kept object and not written again.
                    if (!settings.has(setting.key())) {
                        settings.remove(setting.name());
                    }
                }
            }
        }
        // Only a JSON boolean changes the enabled state; any other value leaves it as it is.
        JsonElement enabled = m.get("enabled");
        if (enabled != null && enabled.isJsonPrimitive() && enabled.getAsJsonPrimitive().isBoolean()) {
            module.setEnabled(enabled.getAsBoolean());
        }
    }

    /**
     * Layout: format byte, varint config version, then for each module with changes a 3-byte name
     * hash, enabled byte and varint count, each setting as a 2-byte key hash, varint length and
     * compact payload. The length prefix lets a reader skip settings it cannot map.
     */
    public String exportCode() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(CODE_VERSION);
            Setting.writeVarInt(out, CONFIG_VERSION);
            for (Module module : modules.all()) {
                java.util.List<Setting<?>> changed = new java.util.ArrayList<>();
                for (Setting<?> setting : module.allSettings()) {
                    if (shareable(setting) && !setting.isDefaultValue()) {
                        changed.add(setting);
                    }
                }
                // Always-on modules are written as disabled, so a module with no changed settings
                // is left out entirely.
                boolean enabled = !module.isAlwaysOn() && module.isEnabled();
                if (!enabled && changed.isEmpty()) {
                    continue;
                }
                int hash = NameHash.bits24(module.name());
                // writeByte keeps the low 8 bits and writeShort the low 16, so hash 0xABCDEF is
                // written as AB then CDEF.
                out.writeByte(hash >> 16);
                out.writeShort(hash);
                out.writeByte(enabled ? 1 : 0);
                Setting.writeVarInt(out, changed.size());
                for (Setting<?> setting : changed) {
                    out.writeShort(NameHash.bits16(setting.key()));
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    try (DataOutputStream o = new DataOutputStream(one)) {
                        setting.writeCompact(o);
                    }
                    Setting.writeVarInt(out, one.size());
                    one.writeTo(out);
                }
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return ShareCode.encode(bytes.toByteArray());
    }

    /**
     * Blank or undecodable input returns a failure with nothing changed. Otherwise every shareable
     * setting is reset before the claims apply, so settings absent from the code end at their
     * defaults.
     */
    public ImportResult importCode(String code) {
        if (code == null || code.isBlank()) {
            return ImportResult.failed("Nothing to import.");
        }
        java.util.Map<Module, Shared> claims;
        try {
            // The legacy prefix anywhere in the text selects the JSON format.
            claims = code.contains(LEGACY_PREFIX) ? readLegacy(code) : readCode(code);
        } catch (IllegalArgumentException bad) {
            return ImportResult.failed(bad.getMessage());
        }
        // Decoding has already finished, so a damaged code never leaves the config half changed.
        for (Module module : modules.all()) {
            Shared claim = claims.get(module);
            for (Setting<?> setting : module.allSettings()) {
                if (shareable(setting)) {
                    setting.reset();
                }
            }
            if (claim != null) {
                claim.apply.forEach(Runnable::run);
            }
            if (module.isAlwaysOn()) {
                continue;
            }
            boolean wanted = claim != null && claim.enabled;
            // Modules with a disable warning can be switched on by an import but are never
            // switched off by one.
            if (wanted || module.disableWarning() == null) {
                module.setEnabled(wanted);
            }
        }
        // applying is false here, so this schedules a save through tick.
        markDirty();
        return new ImportResult(true, claims.size(), null);
    }

    public static boolean looksLikeCode(String text) {
        return text != null && (text.contains(LEGACY_PREFIX) || ShareCode.looksLike(text));
    }

    /**
     * One module's decoded state; apply holds setting writes that run only once the whole code has
     * decoded.
     */
    private static final class Shared {
        boolean enabled;
        final java.util.List<Runnable> apply = new java.util.ArrayList<>();
    }

    private java.util.Map<Module, Shared> readCode(String code) {
        if (!ShareCode.looksLike(code)) {
            throw new IllegalArgumentException("That isn't a Temple.nz config code.");
        }
        byte[] bytes = ShareCode.decode(code);
        java.util.Map<Module, Shared> claims = new java.util.LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int format = in.readUnsignedByte();
            // Older code formats imply the config version; newer ones store it explicitly.
            int codeVersion = switch (format) {
                case 4 -> Setting.readVarInt(in);
                case 3 -> 2;
                case 2 -> 1;
                default -> -1;
            };
            // Checked before the lower bound, so any format above 4 reports a newer build instead
            // of damage; formats 0 and 1 map to -1 and fail below as damaged.
            if (codeVersion > CONFIG_VERSION || format > CODE_VERSION) {
                throw new IllegalArgumentException("That code is from a newer Temple.nz. Update to load it.");
            }
            if (codeVersion < 1) {
                throw new IOException("bad version");
            }
            // Older codes are matched against module names as they were at that version, so
            // renamed modules still resolve.
            java.util.Map<Integer, Module> modulesByHash = codeVersion == CONFIG_VERSION
                    ? byHash
                    : hashed(ConfigMigrations.moduleNamesAt(modules.all(), codeVersion));
            // Formats before 4 encode setting values positionally.
            boolean positional = format < CODE_VERSION;
            // A record cut short hits end of input, and the resulting IOException becomes the
            // damaged-code message.
            while (in.available() > 0) {
                int hash = in.readUnsignedByte() << 16 | in.readUnsignedShort();
                Module module = modulesByHash.get(hash);
                boolean enabled = in.readUnsignedByte() != 0;
                int count = Setting.readVarInt(in);
                Shared claim = new Shared();
                claim.enabled = enabled;
                // Records for unknown modules are still read through, so the records after them
                // stay aligned.
                java.util.Map<Integer, Setting<?>> settingsByHash = module == null ? java.util.Map.of()
                        : settingHashes(module, codeVersion);
                for (int i = 0; i < count; i++) {
                    int shash = in.readUnsignedShort();
                    int length = Setting.readVarInt(in);
                    // The length is checked against the remaining bytes before the array is
                    // allocated, so a bad length cannot request a huge buffer.
                    if (length < 0 || length > in.available()) {
                        throw new IOException("bad length");
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    Setting<?> setting = settingsByHash.get(shash);
                    if (setting == null || !shareable(setting)) {
                        continue;
                    }
                    // The payload is parsed only when importCode runs the claims; a payload that
                    // fails to parse is ignored and leaves the setting at its reset default.
                    claim.apply.add(() -> {
                        try {
                            DataInputStream value = new DataInputStream(new ByteArrayInputStream(payload));
                            if (positional) {
                                setting.readCompactPositional(value);
                            } else {
                                setting.readCompact(value);
                            }
                        } catch (IOException bad) {
                        }
                    });
                }
                if (module != null) {
                    claims.put(module, claim);
                }
            }
        } catch (IOException damaged) {
            throw new IllegalArgumentException("The code is damaged or incomplete. Copy the whole thing again.");
        }
        return claims;
    }

    /**
     * Strips whitespace, reads the text after the prefix as URL-safe Base64 of compressed JSON,
     * and expects "m" to map version-1 module names to objects with "e" (enabled) and "s"
     * (settings by name).
     */
    private java.util.Map<Module, Shared> readLegacy(String code) {
        String clean = code.replaceAll("\\s+", "");
        String body = clean.substring(clean.indexOf(LEGACY_PREFIX) + LEGACY_PREFIX.length());
        JsonObject root;
        try {
            byte[] compressed = Base64.getUrlDecoder().decode(body);
            root = JsonParser.parseString(
                    new String(ShareCode.inflate(compressed), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException
                 | DataFormatException damaged) {
            throw new IllegalArgumentException("The code is damaged or incomplete. Copy the whole thing again.");
        }
        if (!root.has("m") || !root.get("m").isJsonObject()) {
            throw new IllegalArgumentException("The code has no settings in it.");
        }
        JsonObject legacyModules = root.getAsJsonObject("m");
        java.util.Map<Module, Shared> claims = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, Module> entry : ConfigMigrations.moduleNamesAt(
                modules.all(), 1).entrySet()) {
            Module module = entry.getValue();
            JsonElement saved = legacyModules.get(entry.getKey());
            if (saved == null || !saved.isJsonObject()) {
                continue;
            }
            JsonObject legacyModule = saved.getAsJsonObject();
            Shared claim = new Shared();
            claim.enabled = legacyModule.has("e") && legacyModule.get("e").isJsonPrimitive()
                    && legacyModule.get("e").getAsBoolean();
            JsonObject settings = legacyModule.has("s") && legacyModule.get("s").isJsonObject()
                    ? legacyModule.getAsJsonObject("s") : new JsonObject();
            for (Setting<?> setting : module.allSettings()) {
                if (shareable(setting) && settings.has(setting.name())) {
                    JsonElement value = settings.get(setting.name());
                    claim.apply.add(() -> setting.fromJson(value));
                }
            }
            claims.put(module, claim);
        }
        return claims;
    }

    /**
     * Keybind and file settings are never exported, reset by an import or read from a code.
     */
    private static boolean shareable(Setting<?> setting) {
        return !(setting instanceof KeybindSetting) && !(setting instanceof FileSetting);
    }

    /**
     * Hashes each name to 24 bits; if two names collide, the later entry wins.
     */
    private static java.util.Map<Integer, Module> hashed(
            java.util.Map<String, Module> names) {
        java.util.Map<Integer, Module> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, Module> entry : names.entrySet()) {
            out.put(NameHash.bits24(entry.getKey()), entry.getValue());
        }
        return out;
    }

    /**
     * Maps 16-bit key hashes to settings as keyed at the given version, keeping the first setting
     * for a repeated hash.
     */
    private static java.util.Map<Integer, Setting<?>> settingHashes(
            Module module, int codeVersion) {
        java.util.Map<Integer, Setting<?>> out = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, Setting<?>> entry
                : ConfigMigrations.settingKeysAt(module, codeVersion).entrySet()) {
            out.putIfAbsent(NameHash.bits16(entry.getKey()), entry.getValue());
        }
        return out;
    }

    /**
     * Fills byHash and checks every module's setting keys, failing on the first clash found.
     */
    private void indexHashes() {
        for (Module module : modules.all()) {
            Module clash = byHash.put(NameHash.bits24(module.name()), module);
            if (clash != null) {
                throw new IllegalStateException(
                        "Share-code hash clash: " + clash.name() + " / " + module.name());
            }
            String settingClash = settingHashClash(module);
            if (settingClash != null) {
                throw new IllegalStateException(
                        "Share-code hash clash in " + module.name() + ": " + settingClash);
            }
        }
    }

    /**
     * Returns "first / second" for the first two keys that share a 16-bit hash, or null; keys
     * equal ignoring case are not counted as a clash.
     */
    public static String settingHashClash(Module module) {
        java.util.Map<Integer, String> seen = new java.util.HashMap<>();
        for (Setting<?> setting : module.allSettings()) {
            String clash = seen.put(NameHash.bits16(setting.key()), setting.key());
            if (clash != null && !clash.equalsIgnoreCase(setting.key())) {
                return clash + " / " + setting.key();
            }
        }
        return null;
    }

    /**
     * Moves the file to "config.broken-<millis>.json"; if the move fails, the file stays in place
     * and a later save replaces it.
     */
    private void backUpBroken(Path path) {
        try {
            Files.move(path, dir.resolve("config.broken-" + clockMillis.getAsLong() + ".json"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }
}
