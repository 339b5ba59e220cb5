// Stand-in for the host's start (Minecraft with Fabric): not the game. A short example that does the host's part
// and no more: it loads the mod that fabric.mod.json names, shows the title screen, joins a small stand-in world
// and runs the game loop at 20 ticks a second. Each line on stdin is typed into chat; the chat lines and
// notifications the mod shows are printed. The end of input stops the game.
package nz.telnevio.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import nz.telnevio.client.TempleNzClient;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Run: {@code java nz.telnevio.standin.HostExample [gameDir]} (./run by default), then type chat lines,
 * e.g. {@code .help} or {@code .wp list}.
 */
public final class HostExample {
    private static final long TICK_MILLIS = 50;
    private static int shownChat;

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        FreeServer free = start(Path.of(args.length > 0 ? args[0] : "run"));
        Minecraft mc = Minecraft.getInstance();
        TempleNzClient.notifications().setRedirect((title, detail, kind) -> {
            System.out.println("[" + kind + "] " + title + ": " + detail);
            return false;
        });
        mc.gui.setScreen(new TitleScreen());
        tick(mc);
        joinWorld(mc);

        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line;
                    mc.execute(() -> chat(mc, typed));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mc.execute(mc::stop);
        }, "stdin");
        input.setDaemon(true);
        input.start();

        long next = System.currentTimeMillis();
        while (mc.running) {
            tick(mc);
            printChat(mc);
            next += TICK_MILLIS;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        free.stop();
    }

    /**
     * The host's start: the game directory, development mode with the Free stand-in server on a free
     * port of this machine, the client entrypoints that fabric.mod.json names, then CLIENT_STARTED.
     */
    public static FreeServer start(Path gameDir) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        // In development the Free client calls its stand-in server on this machine.
        loader.setDevelopmentEnvironment(true);
        FreeServer free = FreeServer.start(0);
        System.setProperty("temple.free.port", String.valueOf(free.port()));
        initializeClients();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(Minecraft.getInstance());
        return free;
    }

    /** Prints the chat lines shown since the last call, without their colour codes. */
    private static void printChat(Minecraft mc) {
        if (mc.player == null) return;
        var messages = mc.player.systemMessages;
        for (; shownChat < messages.size(); shownChat++)
            System.out.println(messages.get(shownChat).getString().replaceAll("\u00a7.", ""));
    }

    /** Creates each client entrypoint that fabric.mod.json names and initializes it. */
    private static void initializeClients() throws Exception {
        JsonObject mod;
        try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IOException("fabric.mod.json is not on the classpath");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement name : mod.getAsJsonObject("entrypoints").getAsJsonArray("client"))
            ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
    }

    /** A small world on a server on this machine: the local player on a floor of stone, with a few entities and blocks around. */
    public static void joinWorld(Minecraft mc) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        for (int x = -16; x < 16; x++)
            for (int z = -16; z < 16; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState());
        for (int y = 64; y < 67; y++) level.setBlock(new BlockPos(5, y, -3), Blocks.STONE.defaultBlockState());
        ClientPacketListener connection = new ClientPacketListener();
        LocalPlayer player = new LocalPlayer(level, mc.getGameProfile(), connection);
        player.snapTo(0.5, 64, 0.5, 0, 0);
        RemotePlayer steve = new RemotePlayer(level, new GameProfile(UUID.nameUUIDFromBytes("Steve".getBytes()), "Steve"));
        steve.snapTo(3.5, 64, 6.5, 180, 0);
        for (Player p : List.of(player, steve)) {
            level.addEntity(p);
            connection.addPlayerInfo(new PlayerInfo(p.getGameProfile(), 20, GameType.SURVIVAL));
        }
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.LOAD);
        villager.snapTo(-4.5, 64, 2.5, 90, 0);
        level.addEntity(villager);
        level.addEntity(new ItemEntity(level, 1.5, 64, -2.5, new ItemStack(Items.TOTEM_OF_UNDYING)));
        mc.level = level;
        mc.player = player;
        mc.connection = connection;
        mc.currentServer = new ServerData("Stand-in", "localhost", ServerData.Type.OTHER);
        mc.gameMode = new MultiPlayerGameMode(mc);
        mc.gui.setScreen(null);
        for (int x = -1; x < 1; x++)
            for (int z = -1; z < 1; z++) ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, level.getChunk(x, z));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, mc);
    }

    /** What the player types into chat: commands start with a slash, anything the mod lets through is sent. */
    private static void chat(Minecraft mc, String line) {
        boolean sent = line.startsWith("/")
                ? ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(line.substring(1))
                : ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
        printChat(mc);
        if (sent && !line.startsWith("/") && mc.player != null)
            System.out.println("<" + mc.player.getName().getString() + "> " + line);
    }

    /** One game-loop pass: queued tasks, the tick, then the frame (the level, HUD layers, then the screen). */
    public static void tick(Minecraft mc) {
        mc.runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(mc);
        if (mc.level != null) {
            mc.gameMode.tick();
            mc.level.tick();
        }
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.tick();
            ScreenEvents.afterTick(screen).invoker().afterTick(screen);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);

        var window = mc.getWindow();
        if (mc.level != null) renderLevel(mc, window.getWidth() / (float) window.getHeight());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (mc.level != null) HudElementRegistry.extractRenderState(graphics, mc.getDeltaTracker());
        screen = mc.gui.screen();
        if (screen != null) {
            screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, 0);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, 0, 0, 0);
        }
    }

    /** The level's frame, seen from the player's eyes: each stage the mod listens to, in the host's order. */
    private static void renderLevel(Minecraft mc, float aspect) {
        Camera camera = mc.gameRenderer.mainCamera();
        camera.setup(mc.level, mc.player, false, false, 1);
        LevelRenderContext context = new LevelRenderContext(new PoseStack(), new LevelRenderContext.LevelState());
        CameraRenderState state = context.levelState().cameraRenderState;
        state.pos = camera.position();
        state.yRot = mc.player.getYRot();
        state.xRot = mc.player.getXRot();
        // Yaw 0 faces +z, while the view looks down its own -z.
        state.orientation.rotationYXZ((float) Math.toRadians(180 - state.yRot), (float) Math.toRadians(-state.xRot), 0);
        state.viewRotationMatrix = new Matrix4f().rotation(state.orientation.conjugate(new Quaternionf()));
        state.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(mc.gameRenderer.getFov(camera, 1, true)), aspect, 0.05f, 1024);
        camera.viewRotationProjection.set(state.projectionMatrix).mul(state.viewRotationMatrix);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(context);
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.invoker().afterTranslucentTerrain(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().afterTranslucentFeatures(context);
        LevelRenderEvents.END_MAIN.invoker().endMain(context);
    }
}
