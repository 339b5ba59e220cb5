package nz.telnevio.client.util;

import com.google.common.collect.ImmutableMultimap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import nz.telnevio.client.TempleNzClient;

/**
 * A record of every player the user has seen, kept between sessions. Each player accumulates gear,
 * held items, skins, health, and a short trail of sightings, all saved as a flat JSON list.
 */
public final class PlayerHistory {

    /** Milliseconds of absence after which a second sighting counts as a new encounter, not a long stay. */
    private static final long ENCOUNTER_GAP = 5 * 60 * 1000L;

    /** Most sightings kept per player; older ones drop off the front. */
    private static final int MAX_SIGHTINGS = 16;

    /** Most held items remembered per player. */
    private static final int MAX_HELD = 36;

    /**
     * Default Gson builds each Record and Item through its no-arg constructor, so fields missing
     * from the file keep their initial values.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /** One stack as it was seen: enough to render the icon without re-resolving it. */
    public static final class Item {
        public String id;
        public int count;
        public String name;
        public boolean enchanted;
        /** Damage taken and the item's max damage, so the tooltip can show wear. */
        public int damage;
        public int maxDamage;
        /** Enchantments as {@code Sharpness V} lines, for the tooltip. */
        public List<String> enchantments = new ArrayList<>();

        /** The whole stack encoded as JSON, so the persisted copy keeps its components, not just the id and name. */
        public String full;
    }

    public static final class Sighting {
        public long time;
        public String server;
        public String dimension;
        public int x, y, z;
    }

    public static final class Record {
        public String uuid;
        public String name;
        /** Older names, oldest first, so renames stay searchable. */
        public List<String> otherNames = new ArrayList<>();
        /** The skin texture value and signature, enough to draw the skin again offline. */
        public String skin;
        public String skinSignature;

        public long firstSeen;
        public long lastSeen;
        public int encounters;
        /** Total milliseconds observed, summed across encounters (gaps are not counted). */
        public long millisNear;
        public double closest = Double.MAX_VALUE;
        public float health;
        public float absorption;
        public float maxHealth;
        public int ping;
        public String gameMode;
        /** Totem pops observed, and known deaths, across whatever this client watched. */
        public int totemPops;
        public int deathsSeen;
        public Set<String> servers = new LinkedHashSet<>();

        /** Current worn armour and hands, slot order head/chest/legs/feet/mainhand/offhand. Nulls when empty. */
        public List<Item> gear = new ArrayList<>();
        public long gearTime;
        /** Recently held items, newest first. */
        public List<Item> held = new ArrayList<>();

        public List<Sighting> sightings = new ArrayList<>();

        /**
         * The newest sighting, or null before the first one is recorded.
         */
        public Sighting last() {
            return sightings.isEmpty() ? null : sightings.get(sightings.size() - 1);
        }

        /** The skin value, if any, as a profile the face renderer can use. */
        public GameProfile profile() {
            // A uuid that does not parse falls back to a stable UUID derived from the name, so the
            // same name always gets the same id.
            UUID id;
            try {
                id = UUID.fromString(uuid);
            } catch (IllegalArgumentException e) {
                id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
            }
            if (skin == null) return new GameProfile(id, name);
            // The signature is optional. An unsigned skin still makes a textures property.
            Property property = skinSignature == null
                    ? new Property("textures", skin)
                    : new Property("textures", skin, skinSignature);
            return new GameProfile(id, name, new PropertyMap(ImmutableMultimap.of("textures", property)));
        }
    }

    /**
     * Keyed by the uuid string. It is concurrent because the writer thread copies the values while
     * the client thread may add or remove entries.
     */
    private static final Map<String, Record> RECORDS = new ConcurrentHashMap<>();

    /** Per-entity memory between ticks, so deaths and totem pops are only counted once. */
    private static final Map<Integer, Integer> popsSeen = new HashMap<>();
    private static final Map<Integer, Boolean> deadSeen = new HashMap<>();

    private static boolean loaded;
    private static boolean dirty;
    private static long lastUpdate;
    private static long lastSave;

    private PlayerHistory() {
    }

    /**
     * Load before any tick can create records, or the loaded file would replace fresher entries
     * with the same uuid.
     */
    public static void register() {
        load();
        ClientTickEvents.END_CLIENT_TICK.register(PlayerHistory::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            popsSeen.clear();
            deadSeen.clear();
            saveNow();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> saveNow());
    }

    /** All records, in no particular order, for the browser. */
    public static List<Record> all() {
        // Loads only on the first call. Later calls just copy.
        load();
        return new ArrayList<>(RECORDS.values());
    }

    public static void forget(Record record) {
        if (RECORDS.remove(record.uuid) != null) {
            dirty = true;
            save();
        }
    }

    // -- persistence --------------------------------------------------------

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("templenz").resolve("players.json");
    }

    private static void load() {
        // The flag is set before reading, so an unreadable file is logged once and not retried.
        // The map starts empty, and the next write replaces that file.
        if (loaded) return;
        loaded = true;
        Path path = file();
        if (!Files.exists(path)) return;
        try {
            List<Record> list = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                    new TypeToken<List<Record>>() {}.getType());
            if (list != null) {
                for (Record record : list) {
                    // Entries without a uuid or name are dropped. A later entry with the same uuid
                    // replaces an earlier one.
                    if (record != null && record.uuid != null && record.name != null) RECORDS.put(record.uuid, record);
                }
            }
        } catch (IOException | RuntimeException e) {
            TempleNzClient.LOGGER.warn("Could not read {}", path, e);
        }
    }

    /**
     * Queues a write on the worker thread if anything changed and no write is already queued. If the
     * worker refuses the task, the write happens on the calling thread instead.
     */
    public static void save() {
        // Only one task is queued at a time. While one waits, later calls return and leave dirty
        // set.
        if (!dirty) return;
        if (!QUEUED.compareAndSet(false, true)) return;
        // Cleared before the task runs, so changes made during the write set it again and go out
        // with the next save.
        dirty = false;
        lastSave = System.currentTimeMillis();
        try {
            WRITER.execute(() -> {
                // Holding the lock keeps this write from overlapping saveNow or a tick's updates.
                WRITING.lock();
                try {
                    write();
                } finally {
                    WRITING.unlock();
                    // Reset in finally, so a failed write does not block later saves.
                    QUEUED.set(false);
                }
            });
        } catch (RejectedExecutionException shuttingDown) {
            // The worker is shut down. Dirty is restored because saveNow returns early when
            // neither dirty nor queued is set.
            QUEUED.set(false);
            dirty = true;
            saveNow();
        }
    }

    /** One write in flight at a time, whether on the worker or the client thread. */
    private static final ReentrantLock WRITING = new ReentrantLock();
    private static final AtomicBoolean QUEUED = new AtomicBoolean();

    /**
     * Daemon, so it never holds the JVM open. A write still queued at exit is covered by saveNow
     * on CLIENT_STOPPING.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Temple player history");
        thread.setDaemon(true);
        return thread;
    });

    /** Saves now, on the calling thread, for shutdown and disconnect when there is no tick left to do it. */
    public static void saveNow() {
        // Also writes when a queued task has not finished yet, so shutdown does not depend on the
        // worker. If the worker holds the lock, this waits for it.
        if (!dirty && !QUEUED.get()) return;
        WRITING.lock();
        try {
            dirty = false;
            lastSave = System.currentTimeMillis();
            write();
        } finally {
            WRITING.unlock();
        }
    }

    /**
     * Writes a temporary file and then moves it over the old one, so a crash mid-write leaves the
     * previous file whole. A failed move is only logged.
     */
    private static void write() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            Path temporary = path.resolveSibling("players.json.tmp");
            // The list is a fresh copy, but the records inside are shared. Holding WRITING is what
            // keeps update() from changing them mid-serialisation.
            Files.writeString(temporary, GSON.toJson(new ArrayList<>(RECORDS.values())), StandardCharsets.UTF_8);
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            TempleNzClient.LOGGER.warn("Could not write {}", path, e);
        }
    }

    // -- recording ----------------------------------------------------------

    private static void tick(Minecraft client) {
        if (client.level == null || client.player == null || client.getConnection() == null) return;
        // Record nearby players every 10 ticks.
        if (client.player.tickCount % 10 != 0) return;

        // Skip this round while a write holds the lock rather than waiting for it.
        if (!WRITING.tryLock()) return;
        // The update loop runs only while holding WRITING, so a write never serialises a
        // half-updated record.
        try {
            long now = System.currentTimeMillis();
            // Milliseconds credited to each player this round. The first round counts as 500 (10
            // ticks at 20 per second). Later rounds are capped at 2000, so a pause adds at most 2
            // s.
            long elapsed = lastUpdate == 0 ? 500 : Math.min(2000, now - lastUpdate);
            lastUpdate = now;
            String server = ServerKey.current();
            String dimension = ServerKey.dimension();

            // Only players in the loaded level who also have a tab-list entry are recorded.
            for (Player player : client.level.players()) {
                if (player == client.player) continue;
                PlayerInfo info = client.getConnection().getPlayerInfo(player.getUUID());
                if (info == null) continue;
                update(client, player, info, now, elapsed, server, dimension);
            }
        } finally {
            WRITING.unlock();
        }

        // While dirty, saves at most about every 30 s. This happens after unlocking, because the
        // queued write takes the same lock.
        if (dirty && System.currentTimeMillis() - lastSave > 30_000) save();
    }

    private static void update(Minecraft client, Player player, PlayerInfo info, long now, long elapsed, String server, String dimension) {
        String uuid = player.getUUID().toString();
        // A fresh record has lastSeen 0, so its first update always counts as a new encounter.
        Record record = RECORDS.computeIfAbsent(uuid, id -> {
            Record fresh = new Record();
            fresh.uuid = id;
            fresh.firstSeen = now;
            return fresh;
        });

        String name = player.getGameProfile().name();
        // On a rename, the previous name is added once to otherNames.
        if (record.name != null && !record.name.equals(name) && !record.otherNames.contains(record.name)) {
            record.otherNames.add(record.name);
        }
        record.name = name;

        // The last textures property wins. With none, the earlier skin is kept.
        for (Property texture : info.getProfile().properties().get("textures")) {
            record.skin = texture.value();
            record.skinSignature = texture.signature();
        }

        // Example: seen 4 minutes after the last sighting, the elapsed time is added. After 6
        // minutes, encounters goes up and that round adds no time.
        boolean newEncounter = now - record.lastSeen > ENCOUNTER_GAP;
        if (newEncounter) record.encounters++;
        else record.millisNear += elapsed;
        record.lastSeen = now;

        record.closest = Math.min(record.closest, client.player.distanceTo(player));
        record.health = player.getHealth();
        record.absorption = player.getAbsorptionAmount();
        record.maxHealth = player.getMaxHealth();
        record.ping = info.getLatency();
        record.gameMode = info.getGameMode() == null ? null : info.getGameMode().getName();
        if (server != null) record.servers.add(server);

        // A sighting per encounter, and another whenever the player has moved far or changed place.
        Sighting last = record.last();
        // Moved means more than 24 blocks of x plus z distance (y is ignored), or a different
        // dimension or server. Example: 20 in x and 5 in z is 25, so a new sighting is made.
        boolean move = last == null
                || Math.abs(last.x - player.getBlockX()) + Math.abs(last.z - player.getBlockZ()) > 24
                || !Objects.equals(last.dimension, dimension)
                || !Objects.equals(last.server, server);
        // Otherwise the newest sighting is updated in place to the latest position. At most 16 are
        // kept, oldest dropped first.
        if (newEncounter || move) {
            last = new Sighting();
            record.sightings.add(last);
            while (record.sightings.size() > MAX_SIGHTINGS) record.sightings.remove(0);
        }
        last.time = now;
        last.server = server;
        last.dimension = dimension;
        last.x = player.getBlockX();
        last.y = player.getBlockY();
        last.z = player.getBlockZ();

        // This order fixes the gear indices: 4 is the main hand and 5 the offhand.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
        List<Item> gear = new ArrayList<>(slots.length);
        for (EquipmentSlot slot : slots) gear.add(item(client, player.getItemBySlot(slot)));
        record.gear = gear;
        record.gearTime = now;

        // Held items match on id plus display name. A match moves to the front. The offhand goes
        // in last, so it ends up first. The list holds at most 36.
        for (Item held : Arrays.asList(gear.get(4), gear.get(5))) {
            if (held == null) continue;
            record.held.removeIf(other -> other.id.equals(held.id) && Objects.equals(other.name, held.name));
            record.held.add(0, held);
            while (record.held.size() > MAX_HELD) record.held.remove(record.held.size() - 1);
        }

        // Totem pops and deaths are tallied from the change since the last tick.
        int pops = TotemTracker.count(player.getId());
        int seenPops = popsSeen.getOrDefault(player.getId(), 0);
        if (pops > seenPops) record.totemPops += pops - seenPops;
        popsSeen.put(player.getId(), pops);

        boolean dead = player.isDeadOrDying();
        // Counted only on the change from alive to dead, not on every round spent dead.
        if (dead && !deadSeen.getOrDefault(player.getId(), false)) record.deathsSeen++;
        deadSeen.put(player.getId(), dead);

        dirty = true;
    }

    private static Item item(Minecraft client, ItemStack stack) {
        // Empty slots become null, as gear documents.
        if (stack.isEmpty()) return null;
        Item item = new Item();
        item.id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        item.count = stack.getCount();
        item.name = stack.getHoverName().getString();
        item.enchanted = stack.hasFoil();
        item.damage = stack.getDamageValue();
        item.maxDamage = stack.getMaxDamage();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getEnchantments().entrySet()) {
            item.enchantments.add(Enchantment.getFullname(entry.getKey(), entry.getIntValue()).getString());
        }
        // The whole stack, not just enough to redraw it.
        try {
            // The codec needs registry access to encode components. A failed or empty result
            // leaves full null, and stack() then uses id and count.
            var ops = client.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            var encoded = ItemStack.CODEC.encodeStart(ops, stack).result();
            item.full = encoded.isPresent() ? encoded.get().toString() : null;
        } catch (RuntimeException e) {
            // The stack could not be encoded; keep the icon-level description.
            item.full = null;
        }
        return item;
    }

    /**
     * A live stack for an item the history remembers. Prefers the full encoding and falls back to the
     * bare id and count.
     */
    public static ItemStack stack(Item item) {
        if (item == null) return ItemStack.EMPTY;
        Minecraft client = Minecraft.getInstance();
        // Decoding needs the level's registries. Without a level, full is ignored.
        if (item.full != null && client.level != null) {
            try {
                var ops = client.level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
                var parsed = ItemStack.CODEC
                        .parse(ops, JsonParser.parseString(item.full)).result();
                if (parsed.isPresent()) return parsed.get();
            } catch (RuntimeException ignored) {
            }
        }
        var id = Identifier.tryParse(item.id);
        var built = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        // Unknown ids give EMPTY. The count is raised to at least 1, because a zero count makes an
        // empty stack.
        return built == null ? ItemStack.EMPTY : new ItemStack(built, Math.max(1, item.count));
    }
}
