// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;

/**
 * The one client. The host sets its public fields (player, level, connection, ...) as the game goes,
 * queues work with {@link #execute} and drains it once a game-loop pass with {@link #runTasks}.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The shift keys' scancodes. */
    private static final int LEFT_SHIFT = 225;
    private static final int RIGHT_SHIFT = 229;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public Entity cameraEntity;
    public ClientPacketListener connection;
    public ServerData currentServer;
    public IntegratedServer singleplayerServer;
    public boolean paused;
    public boolean windowActive = true;
    public boolean running = true;
    public int fps;
    public final Options options = new Options();
    public final Gui gui;
    public final Font font;
    public final Window window;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final LevelExtractor levelExtractor = new LevelExtractor();
    public final DeltaTracker deltaTracker = new DeltaTracker();
    public final TextureManager textureManager = new TextureManager();
    public final SoundManager soundManager = new SoundManager();
    public final LevelStorageSource levelSource;
    public User user = new User("Player", UUID.nameUUIDFromBytes("Player".getBytes()));
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final TextInputManager textInput = new TextInputManager();
    private final WorldOpenFlows worldOpenFlows = new WorldOpenFlows();
    private final AtlasManager atlasManager = new AtlasManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();

    protected Minecraft() {
        this.window = new Window();
        gameRenderer.mainRenderTarget = new com.mojang.blaze3d.pipeline.TextureTarget("Main", window.getWidth(), window.getHeight(),
                com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM, com.mojang.renderpearl.api.GpuFormat.D32_FLOAT);
        this.font = new Font();
        this.gui = new Gui(this);
        this.levelSource = new LevelStorageSource(net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("saves"));
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queues a task for the game loop. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; the host's game loop calls this once a pass. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public Window getWindow() { return window; }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return currentServer; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public TextureManager getTextureManager() { return textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public LevelStorageSource getLevelSource() { return levelSource; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    /** Milliseconds per game tick at the given tick rate (ticks per second). */
    public float getTickTargetMillis(float tickRate) { return 1000.0F / tickRate; }

    public User getUser() { return user; }

    public GameProfile getGameProfile() { return new GameProfile(user.getProfileId(), user.getName()); }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public int getFps() { return fps; }

    public boolean isPaused() { return paused; }

    public boolean isWindowActive() { return windowActive; }

    public boolean allowsMultiplayer() { return true; }

    public boolean hasShiftDown() {
        return com.mojang.blaze3d.platform.InputConstants.isKeyDown(LEFT_SHIFT)
                || com.mojang.blaze3d.platform.InputConstants.isKeyDown(RIGHT_SHIFT);
    }

    /** Stops the client: the host's loop ends when running turns false. */
    public void stop() { running = false; }

    /** Leaves the world: drops the level, player and connection. */
    public void disconnectFromWorld(Component reason) {
        level = null;
        player = null;
        connection = null;
        gameMode = null;
        currentServer = null;
        singleplayerServer = null;
    }

    public TextInputManager textInputManager() { return textInput; }

    public WorldOpenFlows createWorldOpenFlows() { return worldOpenFlows; }

    public SkinManager getSkinManager() { return new SkinManager(); }

    public ResourceManager getResourceManager() { return new ResourceManager(); }

    public MapRenderer getMapRenderer() { return new MapRenderer(); }

    public AtlasManager getAtlasManager() { return atlasManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** The clipboard, kept in memory. */
    public static final class KeyboardHandler {
        private String clipboard = "";

        public String getClipboard() { return clipboard; }

        public void setClipboard(String text) { clipboard = text; }
    }

    /** Rebuilds chunk meshes; the stand-in has none, so it counts the requests. */
    public static final class LevelExtractor {
        public int rebuilds;

        public void allChanged() { rebuilds++; }
    }

    /** Text input (IME); remembers who asked for it. */
    public static final class TextInputManager {
        public Object target;

        public void startTextInput(Object target) { this.target = target; }
    }

    /** Opening a saved world; the stand-in has no server, so it remembers which world was asked for. */
    public static final class WorldOpenFlows {
        public String lastOpened;

        public void openWorld(String levelId, Runnable onCancel) { lastOpened = levelId; }
    }

    /** Skins come from a sign-in service the stand-in has not got: lookups find none. */
    public static final class SkinManager {
        public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) { return () -> null; }
    }

    /** Reads game resources from the classpath, at assets/NAMESPACE/PATH. */
    public static final class ResourceManager {
        public InputStream open(Identifier id) throws IOException {
            String path = "assets/" + id.getNamespace() + "/" + id.getPath();
            InputStream in = Minecraft.class.getClassLoader().getResourceAsStream(path);
            if (in == null) throw new FileNotFoundException(path);
            return in;
        }
    }

    /** Map drawing; the stand-in draws no map pictures. */
    public static final class MapRenderer {
        public void extractRenderState(MapId id, MapItemSavedData data, MapRenderState state) { }
    }

    /** The texture atlases by name, made on first use. */
    public static final class AtlasManager {
        private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

        public TextureAtlas getAtlasOrThrow(Identifier id) {
            return atlases.computeIfAbsent(id, TextureAtlas::new);
        }
    }

    /** The languages; the stand-in has only its one, untranslated. */
    public static final class LanguageManager {
    }

    /** The entity models, baked from resources; the stand-in has none to hand out. */
    public static final class EntityModelSet {
    }

    /** Finds an entity's renderer; the stand-in has one for all. */
    public static final class EntityRenderDispatcher {
        private final EntityRenderer renderer = new EntityRenderer();

        public EntityRenderer getRenderer(Entity entity) { return renderer; }
    }

    /** The running single-player server: its world folder and name. */
    public static final class IntegratedServer {
        private final Path worldDir;
        private final WorldData worldData;

        public IntegratedServer(Path worldDir, String levelName) {
            this.worldDir = worldDir;
            this.worldData = new WorldData(levelName);
        }

        public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()); }

        public WorldData getWorldData() { return worldData; }

        public record WorldData(String getLevelName) { }
    }
}
