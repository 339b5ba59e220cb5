package nz.telnevio.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import nz.telnevio.module.Module;
import nz.telnevio.setting.Setting;

/**
 * Upgrade path for stored configs.
 *
 * <p>Each {@link Step} carries a version number and the changes that bring an older config up
 * to it. {@link #migrate} runs every step newer than the config's version, in order:
 *
 * <pre>
 *   2   Ambience became Air Effects, Animations became Hand Tweaks
 *   3   Legit Everywhere became All Legit, and Realistic Water, Wet Ground and Waving Foliage
 *       became sections of Realistic World
 * </pre>
 */
public final class ConfigMigrations {
    /** One edit to a stored config. */
    public sealed interface Change permits ModuleRenamed, SettingRenamed, Rewrite {}

    /** A module (and its whole {@code settings} block) moves to a new key. */
    public record ModuleRenamed(String from, String to) implements Change {
    }

    /** A setting inside a module's {@code settings} block moves to a new key. */
    public record SettingRenamed(String module, String from, String to) implements Change {
    }

    /** Anything a rename cannot express, run against the raw JSON. */
    public record Rewrite(String what, Consumer<JsonObject> apply) implements Change {
    }

    /** The changes that bring a config saved before {@code version} up to {@code version}. */
    public record Step(int version, List<Change> changes) {
    }

    /**
     * Steps must stay in ascending version order. latestVersion reads the last one, migrate
     * applies them in list order, and the reverse walks stop at the first step at or below the
     * target version.
     */
    private static final List<Step> STEPS = List.of(
            new Step(2, List.of(
                    new ModuleRenamed("Ambience", "Air Effects"),
                    new ModuleRenamed("Animations", "Hand Tweaks"))),
            new Step(3, List.of(
                    new ModuleRenamed("Legit Everywhere", "All Legit"),
                    new Rewrite("Realistic Water, Wet Ground and Waving Foliage became sections "
                            + "of Realistic World", ConfigMigrations::gatherRealisticWorld))));

    private ConfigMigrations() {
    }

    /** The schema version written by the current build. */
    public static int latestVersion() {
        // List.getLast throws on an empty list, so STEPS needs at least one step.
        return STEPS.getLast().version();
    }

    public static List<Step> steps() {
        return STEPS;
    }

    /** Runs, in order, every step newer than {@code fromVersion} against {@code root}. */
    public static void migrate(JsonObject root, int fromVersion) {
        for (Step step : STEPS) {
            // A config already at or past a step's version skips it. A fromVersion above the
            // latest runs nothing.
            if (step.version() <= fromVersion)
                continue;
            for (Change change : step.changes()) {
                switch (change) {
                    case ModuleRenamed rename -> move(root, rename.from(), rename.to());

                    case SettingRenamed rename -> {
                        JsonElement module = root.get(rename.module());
                        // A missing module, or one that is not a JSON object, is left as it is.
                        if (module != null && module.isJsonObject()) {
                            JsonElement settings = module.getAsJsonObject().get("settings");
                            if (settings != null && settings.isJsonObject())
                                move(settings.getAsJsonObject(), rename.from(), rename.to());
                        }
                    }

                    // The rewrite edits root in place and runs after the earlier changes in the
                    // same step.
                    case Rewrite rewrite -> rewrite.apply().accept(root);
                }
            }
        }
    }

    private static void move(JsonObject into, String from, String to) {
        // Never overwrites an existing target. If both keys are present, the old key stays where
        // it is; if the old key is absent, nothing happens.
        if (into.has(from) && !into.has(to))
            into.add(to, into.remove(from));
    }

    /**
     * Reverses every module rename in the steps newer than {@code version}, newest first,
     * mapping the current modules back to the names that config used.
     */
    public static Map<String, Module> moduleNamesAt(Collection<? extends Module> modules, int version) {
        // Keeps the modules in their iteration order; renamed entries move to the end.
        Map<String, Module> names = new LinkedHashMap<>();
        for (Module module : modules)
            names.put(module.name(), module);

        for (int i = STEPS.size() - 1; i >= 0; i--) {
            Step step = STEPS.get(i);
            if (step.version() <= version)
                break;
            List<Change> changes = step.changes();
            for (int c = changes.size() - 1; c >= 0; c--) {
                if (changes.get(c) instanceof ModuleRenamed rename) {
                    Module module = names.remove(rename.to());
                    // Drops any current module that still carries the old name, so the old name
                    // maps only to the renamed module. If no module has the new name, the old name
                    // ends up unmapped.
                    names.remove(rename.from());
                    if (module != null)
                        names.put(rename.from(), module);
                }
            }
        }
        return names;
    }

    /** {@link #moduleNamesAt} for the settings of one module. */
    public static Map<String, Setting<?>> settingKeysAt(Module module, int version) {
        Map<String, Setting<?>> keys = new LinkedHashMap<>();
        for (Setting<?> setting : module.allSettings())
            keys.put(setting.key(), setting);

        // The module's name as known at the step being reversed; it changes as the walk crosses
        // module renames.
        String owner = module.name();
        for (int i = STEPS.size() - 1; i >= 0; i--) {
            Step step = STEPS.get(i);
            if (step.version() <= version)
                break;
            List<Change> changes = step.changes();
            for (int c = changes.size() - 1; c >= 0; c--) {
                switch (changes.get(c)) {
                    case SettingRenamed rename -> {
                        if (rename.module().equals(owner)) {
                            Setting<?> setting = keys.remove(rename.to());
                            keys.remove(rename.from());
                            if (setting != null)
                                keys.put(rename.from(), setting);
                        }
                    }
                    // going backwards, earlier steps know the module by its older name
                    case ModuleRenamed rename -> {
                        if (rename.to().equals(owner))
                            owner = rename.from();
                    }
                    // Rewrites are not reversed, so keys moved by gatherRealisticWorld are not
                    // mapped back.
                    case Rewrite ignored -> {
                    }
                }
            }
        }
        return keys;
    }

    /**
     * The JSON stored for {@code setting}, found under its key, or under its name when the
     * key holds nothing and differs from the name.
     */
    public static JsonElement savedValue(JsonObject settings, Setting<?> setting) {
        if (settings == null)
            return null;
        JsonElement value = settings.get(setting.key());
        // An explicit JSON null is a JsonNull, not Java null, so only an absent key falls back to
        // the name.
        if (value == null && !setting.key().equals(setting.name()))
            value = settings.get(setting.name());
        return value;
    }

    /**
     * Each pair is the old root module key, then the section name used inside Realistic World.
     */
    private static final String[][] REALISTIC_PARTS = {
            {"Realistic Water", "Water"},
            {"Wet Ground", "Wet ground"},
            {"Waving Foliage", "Foliage"}
    };

    /**
     * Folds the three old modules into a {@code Realistic World} block: each module's enabled
     * flag becomes a section switch, its settings move under {@code "<Section>: "} keys, and
     * the block is enabled if any of them was.
     */
    private static void gatherRealisticWorld(JsonObject root) {
        // Once the block exists, the old modules are left untouched, so running this twice does
        // nothing.
        if (root.has("Realistic World"))
            return;

        JsonObject settings = new JsonObject();
        boolean enabled = false;
        boolean any = false;
        for (String[] part : REALISTIC_PARTS) {
            JsonElement module = root.get(part[0]);
            // Entries that are not objects are neither merged nor removed.
            if (module == null || !module.isJsonObject())
                continue;
            any = true;

            JsonObject object = module.getAsJsonObject();
            // Only a JSON boolean true counts as on; a string "true" or a missing flag counts as
            // off.
            boolean masterOn = object.has("enabled") && object.get("enabled").isJsonPrimitive()
                    && object.get("enabled").getAsJsonPrimitive().isBoolean()
                    && object.get("enabled").getAsBoolean();
            enabled |= masterOn;
            settings.addProperty(part[1], masterOn);

            if (object.has("settings") && object.get("settings").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("settings").entrySet())
                    settings.add(part[1] + ": " + entry.getKey(), entry.getValue());
            }
            // Removed only after its flag and settings are copied.
            root.remove(part[0]);
        }
        // With none of the three modules present, root gets no Realistic World block.
        if (!any)
            return;

        // Sections that had no old module start off.
        settings.addProperty("Grass", false);
        settings.addProperty("Lighting", false);

        JsonObject realisticWorld = new JsonObject();
        realisticWorld.addProperty("enabled", enabled);
        realisticWorld.add("settings", settings);
        root.add("Realistic World", realisticWorld);
    }
}
