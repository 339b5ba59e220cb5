package nz.telnevio.module;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.FileSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NamespaceListSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.Setting;
import nz.telnevio.setting.TextSetting;

/**
 * A module's settings written down as plain data: the titled groups they sit in, then the ones
 * that belong to no group. It can be turned into JSON and back, and each entry can build the live
 * setting it describes.
 */
public record SettingsSchema(List<Group> groups, List<Entry> extra)
{
    public SettingsSchema
    {
        // List.copyOf rejects null lists and elements, and later changes to the caller's lists do
        // not reach the record.
        groups = List.copyOf(groups);
        extra = List.copyOf(extra);
    }

    /** One group of settings, as the module declared it; the title may be {@code null}. */
    public record Group(String title, List<Entry> settings)
    {
        public Group
        {
            settings = List.copyOf(settings);
        }
    }

    /** One setting, held as the JSON object it was written in, which must have a name and a kind. */
    public record Entry(JsonObject json)
    {
        public Entry(JsonObject json)
        {
            Objects.requireNonNull(json, "json");

            // Only presence is checked, not that the values are strings.
            if (!json.has("name") || !json.has("kind")) throw new IllegalArgumentException("setting entry needs a name and a kind: " + json);

            // The object is held without copying; fromJson and toJson deep-copy on the way in and
            // out.
            this.json = json;
        }

        public String name()
        {
            return json.get("name").getAsString();
        }

        /** What the setting is stored under; {@link #name()} when no key was written. */
        public String key()
        {
            return json.has("key") ? json.get("key").getAsString() : name();
        }

        /** {@code bool} {@code number} {@code mode} {@code color} {@code text} {@code entities} {@code namespaces} {@code file} or {@code keybind}. */
        public String kind()
        {
            return json.get("kind").getAsString();
        }

        /** Writes one live setting down, or {@code null} for a kind that cannot be expressed here. */
        public static Entry of(Setting<?> setting)
        {
            JsonObject json = new JsonObject();

            json.addProperty("name", setting.name());
            // The key is written only when it differs, and key() treats its absence as the name.
            if (!setting.key().equals(setting.name())) json.addProperty("key", setting.key());

            if (setting instanceof BoolSetting bool)
            {
                json.addProperty("kind", "bool");
                json.addProperty("default", bool.defaultValue());
            }
            else if (setting instanceof NumberSetting number)
            {
                json.addProperty("kind", "number");
                json.addProperty("default", number.defaultValue());
                json.addProperty("min", number.min());
                json.addProperty("max", number.max());
                json.addProperty("step", number.step());
                json.addProperty("unit", number.unit());
            }
            else if (setting instanceof ModeSetting mode)
            {
                json.addProperty("kind", "mode");
                json.addProperty("default", mode.defaultValue());
                json.add("options", strings(mode.options()));
                // Flags such as open, items, blocks and internal are written only when true;
                // bool() reads their absence as false.
                if (mode.isOpen()) json.addProperty("open", true);
            }
            else if (setting instanceof ColorSetting color)
            {
                json.addProperty("kind", "color");
                // Eight uppercase hex digits, alpha first: 0x8000FF00 becomes "#8000FF00", which
                // color() reads back unchanged.
                json.addProperty("default", String.format(Locale.ROOT, "#%08X", color.defaultValue()));
                if (color.themeRole() != 0) json.addProperty("theme", color.themeRole());
            }
            else if (setting instanceof TextSetting text)
            {
                json.addProperty("kind", "text");
                json.addProperty("default", text.defaultValue());
                json.addProperty("maxLength", text.maxLength());
                json.addProperty("placeholder", text.placeholder());
            }
            else if (setting instanceof EntitySelection entities)
            {
                json.addProperty("kind", "entities");
                json.add("default", strings(entities.defaultValue()));
                if (entities.isItems()) json.addProperty("items", true);
                if (entities.isBlocks()) json.addProperty("blocks", true);
            }
            else if (setting instanceof NamespaceListSetting namespaces)
            {
                json.addProperty("kind", "namespaces");
                json.add("default", strings(namespaces.defaultValue()));
            }
            else if (setting instanceof FileSetting file)
            {
                json.addProperty("kind", "file");
                json.add("extensions", strings(file.extensions()));
            }
            else if (setting instanceof KeybindSetting bind)
            {
                json.addProperty("kind", "keybind");
                json.addProperty("default", bind.defaultValue());
            }
            else
            {
                // of(Module) drops these null entries.
                return null;
            }

            if (setting.isInternal()) json.addProperty("internal", true);

            return new Entry(json);
        }

        /** The live setting this describes. Throws for an unknown kind or a missing number. */
        public Setting<?> instantiate()
        {
            String name = name();

            Setting<?> setting = switch (kind())
            {
                case "bool" -> new BoolSetting(name, bool("default"));
                // Throws when default, min, max or step is missing or not a number; unit falls
                // back to "".
                case "number" -> new NumberSetting(name, number("default"), number("min"), number("max"), number("step"),
                        string("unit", ""));
                case "mode" ->
                {
                    List<String> options = stringList("options");
                    // A missing or non-string default falls back to the first option, or to ""
                    // when there are none.
                    String def = string("default", options.isEmpty() ? "" : options.get(0));

                    yield bool("open") ? ModeSetting.open(name, options, def) : new ModeSetting(name, options, def);
                }
                case "color" ->
                {
                    // A missing default is opaque white.
                    ColorSetting color = new ColorSetting(name, color(string("default", "#FFFFFFFF")));

                    // A theme of 0, a missing theme, or any value other than 1 or 2 gives a fixed
                    // colour; of() writes theme only when non-zero.
                    switch (integer("theme", 0))
                    {
                        case 1 -> color.themed();
                        case 2 -> color.themedSecondary();
                        default -> color.fixed();
                    }

                    yield color;
                }
                // maxLength falls back to 64.
                case "text" -> new TextSetting(name, string("default", ""), integer("maxLength", 64),
                        string("placeholder", ""));
                case "entities" ->
                {
                    EntitySelection entities = new EntitySelection(name, stringList("default"));

                    if (bool("items")) entities.items();
                    if (bool("blocks")) entities.blocks(List::of);

                    yield entities;
                }
                case "namespaces" -> new NamespaceListSetting(name, stringList("default"));
                case "file" -> new FileSetting(name, stringList("extensions"));
                // A missing default gives -1.
                case "keybind" -> new KeybindSetting(name, integer("default", -1));
                default -> throw new IllegalArgumentException("unknown setting kind: " + kind());
            };

            // Applied after construction, only when a distinct key was written.
            if (!key().equals(name)) setting.keyAs(key());
            if (bool("internal")) setting.internal();

            return setting;
        }

        private boolean bool(String field)
        {
            JsonElement value = json.get(field);

            // True only for a JSON boolean true; "true" as a string, or 1, reads as false, as does
            // a missing field.
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
        }

        private double number(String field)
        {
            JsonElement value = json.get(field);

            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) return value.getAsDouble();

            throw new IllegalArgumentException(name() + " has no number " + field);
        }

        /** The field as an int, or the fallback when it is missing or not a number. */
        private int integer(String field, int otherwise)
        {
            JsonElement value = json.get(field);

            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : otherwise;
        }

        private String string(String field, String otherwise)
        {
            JsonElement value = json.get(field);

            // Numbers and booleans fall back rather than being converted to text.
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : otherwise;
        }

        private List<String> stringList(String field)
        {
            JsonElement value = json.get(field);
            List<String> strings = new ArrayList<>();

            if (value != null && value.isJsonArray())
            {
                for (JsonElement element : value.getAsJsonArray())
                {
                    // Elements that are not strings are dropped; a missing or non-array field
                    // gives an empty list. Each call returns a new list.
                    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) strings.add(element.getAsString());
                }
            }

            return strings;
        }

        /** {@code #RRGGBB} or {@code #AARRGGBB} to an argb int, opaque when the alpha was left off. */
        private static int color(String text)
        {
            String hex = text.startsWith("#") ? text.substring(1) : text;

            try
            {
                long argb = Long.parseLong(hex, 16);

                // Up to six digits gain full alpha: "00FF00" gives 0xFF00FF00, and "FFF" gives
                // 0xFF000FFF, not a shorthand expansion. Longer text keeps its low 32 bits as
                // written: "8000FF00" gives 0x8000FF00.
                return hex.length() <= 6 ? (int) (argb | 0xFF000000L) : (int) argb;
            }
            catch (NumberFormatException failure)
            {
                // NumberFormatException is already an IllegalArgumentException; this one names the
                // text as written, including any '#'.
                throw new IllegalArgumentException("not a colour: " + text);
            }
        }

        private static JsonArray strings(Iterable<String> values)
        {
            JsonArray array = new JsonArray();

            values.forEach(array::add);

            return array;
        }
    }

    /**
     * Writes a module's settings down: its own groups first, in their order and with their titles,
     * then every setting it never gathered into one. Settings of a kind that cannot be expressed are
     * left out, and so is a group left empty by that.
     */
    public static SettingsSchema of(Module module)
    {
        List<Group> groups = new ArrayList<>();

        // Settings are matched by identity, not equals. A setting listed in two groups is written
        // in both.
        Set<Setting<?>> grouped = Collections.newSetFromMap(new IdentityHashMap<>());

        List<List<Setting<?>>> declared = module.groups();

        for (int i = 0; i < declared.size(); i++)
        {
            List<Entry> entries = new ArrayList<>();

            for (Setting<?> setting : declared.get(i))
            {
                // Marked even when it cannot be written, so it is not tried again among the
                // ungrouped ones.
                grouped.add(setting);

                Entry entry = Entry.of(setting);

                if (entry != null) entries.add(entry);
            }

            // The title is looked up by the declared index, so dropping an empty group does not
            // shift later titles.
            if (!entries.isEmpty()) groups.add(new Group(module.groupTitle(i), entries));
        }

        List<Entry> extra = new ArrayList<>();

        for (Setting<?> setting : module.allSettings())
        {
            // Skips settings already written inside a group, so none appears twice.
            if (grouped.contains(setting)) continue;

            Entry entry = Entry.of(setting);

            if (entry != null) extra.add(entry);
        }

        return new SettingsSchema(groups, extra);
    }

    /** Whether there is nothing at all to show. */
    public boolean isEmpty()
    {
        return groups.isEmpty() && extra.isEmpty();
    }

    /** The schema as JSON: a {@code groups} array, plus {@code extra} when there are ungrouped entries. */
    public JsonObject toJson()
    {
        JsonObject json = new JsonObject();
        JsonArray groups = new JsonArray();

        for (Group group : this.groups)
        {
            JsonObject it = new JsonObject();

            // A null title is omitted, and fromJson reads a missing title as null.
            if (group.title() != null) it.addProperty("title", group.title());

            JsonArray settings = new JsonArray();

            group.settings().forEach(entry -> settings.add(entry.json().deepCopy()));

            it.add("settings", settings);
            groups.add(it);
        }

        json.add("groups", groups);

        // extra is omitted when empty, and fromJson reads its absence as empty; groups is always
        // written.
        if (!extra.isEmpty())
        {
            JsonArray extra = new JsonArray();

            this.extra.forEach(entry -> extra.add(entry.json().deepCopy()));

            json.add("extra", extra);
        }

        return json;
    }

    /** Reads what {@link #toJson} wrote, skipping anything that is not an object with a name and a kind. */
    public static SettingsSchema fromJson(JsonElement root)
    {
        List<Group> groups = new ArrayList<>();
        List<Entry> extra = new ArrayList<>();

        if (root != null && root.isJsonObject())
        {
            JsonObject json = root.getAsJsonObject();

            if (json.has("groups") && json.get("groups").isJsonArray())
            {
                for (JsonElement element : json.getAsJsonArray("groups"))
                {
                    if (!element.isJsonObject()) continue;

                    JsonObject group = element.getAsJsonObject();

                    // A non-primitive or JSON null title becomes null; a number or boolean title
                    // is read as text.
                    String title = group.has("title") && group.get("title").isJsonPrimitive() ? group.get("title").getAsString() : null;

                    // A group whose settings are missing or not an array is kept as an empty
                    // group, unlike of(), which drops empty groups.
                    groups.add(new Group(title, entries(group.get("settings"))));
                }
            }

            extra.addAll(entries(json.get("extra")));
        }

        return new SettingsSchema(groups, extra);
    }

    private static List<Entry> entries(JsonElement array)
    {
        List<Entry> entries = new ArrayList<>();

        if (array == null || !array.isJsonArray()) return entries;

        for (JsonElement element : array.getAsJsonArray())
        {
            // Same test as the Entry constructor, so that constructor never throws here. Each
            // object is deep-copied so the entry does not share the parsed tree.
            if (element.isJsonObject() && element.getAsJsonObject().has("name") && element.getAsJsonObject().has("kind")) entries.add(new Entry(element.getAsJsonObject().deepCopy()));
        }

        return entries;
    }

    /** Reads a JSON object of schemas, each under its own name, keeping their order. */
    public static Map<String, SettingsSchema> readAll(Reader source)
    {
        // Malformed JSON throws from the Gson parser; a root that is not an object gives an empty
        // map.
        return fromJsonAll(JsonParser.parseReader(source));
    }

    /** {@link #readAll}, for JSON that is already parsed. */
    public static Map<String, SettingsSchema> fromJsonAll(JsonElement root)
    {
        // Keeps the order in which names appear in the JSON.
        Map<String, SettingsSchema> schemas = new LinkedHashMap<>();

        if (root != null && root.isJsonObject())
        {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) schemas.put(entry.getKey(), fromJson(entry.getValue()));
        }

        return schemas;
    }

    /** Every schema under its name, as {@link #readAll} reads it. */
    public static JsonObject toJsonAll(Map<String, SettingsSchema> schemas)
    {
        JsonObject root = new JsonObject();

        schemas.forEach((identifier, schema) -> root.add(identifier, schema.toJson()));

        return root;
    }
}
