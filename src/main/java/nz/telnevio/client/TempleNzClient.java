package nz.telnevio.client;

import java.lang.reflect.Modifier;
import java.util.function.Predicate;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerSkin;

import nz.telnevio.client.compat.Input;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.free.FreeClient;
import nz.telnevio.client.gui.SimpleScreen;
import nz.telnevio.client.gui.SuggestionReminder;
import nz.telnevio.client.gui.TempleScreen;
import nz.telnevio.client.hud.HudOverlay;
import nz.telnevio.client.hud.Notifications;
import nz.telnevio.client.hud.TargetInfo;
import nz.telnevio.client.input.KeybindPoller;
import nz.telnevio.client.map.MapStore;
import nz.telnevio.client.modules.client.DiscordStatus;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.modules.client.MenuModule;
import nz.telnevio.client.modules.client.Privacy;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.modules.combat.AutoBlock;
import nz.telnevio.client.modules.combat.BowAimbot;
import nz.telnevio.client.modules.combat.Criticals;
import nz.telnevio.client.modules.combat.KillAura;
import nz.telnevio.client.modules.combat.Reach;
import nz.telnevio.client.modules.combat.ShieldBreaker;
import nz.telnevio.client.modules.combat.Velocity;
import nz.telnevio.client.modules.cosmetic.Look;
import nz.telnevio.client.modules.movement.Blink;
import nz.telnevio.client.modules.movement.BoatFly;
import nz.telnevio.client.modules.movement.Fly;
import nz.telnevio.client.modules.movement.Glide;
import nz.telnevio.client.modules.movement.HighJump;
import nz.telnevio.client.modules.movement.Jesus;
import nz.telnevio.client.modules.movement.NoFall;
import nz.telnevio.client.modules.movement.Parkour;
import nz.telnevio.client.modules.movement.Speed;
import nz.telnevio.client.modules.movement.Spider;
import nz.telnevio.client.modules.movement.Step;
import nz.telnevio.client.modules.movement.Timer;
import nz.telnevio.client.modules.player.AutoEat;
import nz.telnevio.client.modules.player.AutoReconnect;
import nz.telnevio.client.modules.player.AutoRelog;
import nz.telnevio.client.modules.player.DeathRecovery;
import nz.telnevio.client.modules.player.FakePlayer;
import nz.telnevio.client.modules.player.InventoryTweaks;
import nz.telnevio.client.modules.player.MiddleClickFriend;
import nz.telnevio.client.modules.player.Notifier;
import nz.telnevio.client.modules.render.BetterTooltips;
import nz.telnevio.client.modules.render.BlockESP;
import nz.telnevio.client.modules.render.BlockHighlight;
import nz.telnevio.client.modules.render.ChatAnimations;
import nz.telnevio.client.modules.render.CleanView;
import nz.telnevio.client.modules.render.Crosshair;
import nz.telnevio.client.modules.render.Esp;
import nz.telnevio.client.modules.render.Freecam;
import nz.telnevio.client.modules.render.Freelook;
import nz.telnevio.client.modules.render.Fullbright;
import nz.telnevio.client.modules.render.GlintColor;
import nz.telnevio.client.modules.render.HitSounds;
import nz.telnevio.client.modules.render.ItemESP;
import nz.telnevio.client.modules.render.LogoutSpots;
import nz.telnevio.client.modules.render.Nametags;
import nz.telnevio.client.modules.render.OreESP;
import nz.telnevio.client.modules.render.SmoothHotbar;
import nz.telnevio.client.modules.render.StorageESP;
import nz.telnevio.client.modules.render.Tracers;
import nz.telnevio.client.modules.render.Trajectories;
import nz.telnevio.client.modules.render.WaypointsModule;
import nz.telnevio.client.modules.render.WorldMap;
import nz.telnevio.client.modules.render.Xray;
import nz.telnevio.client.modules.render.Zoom;
import nz.telnevio.client.modules.world.Flatten;
import nz.telnevio.client.modules.world.NoBlockInteract;
import nz.telnevio.client.modules.world.Nuker;
import nz.telnevio.client.modules.world.SpeedMine;
import nz.telnevio.client.render.Fx;
import nz.telnevio.client.render.GlassRenderer;
import nz.telnevio.client.render.GlowBuffer;
import nz.telnevio.client.render.Meshes;
import nz.telnevio.client.render.Projection;
import nz.telnevio.client.render.SceneCopy;
import nz.telnevio.client.render.ShaderSupport;
import nz.telnevio.client.render.Ui;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.client.util.ClientCommands;
import nz.telnevio.client.util.DeathLog;
import nz.telnevio.client.util.DetachedCamera;
import nz.telnevio.client.util.Friends;
import nz.telnevio.client.util.Keys;
import nz.telnevio.client.util.MovementProfiles;
import nz.telnevio.client.util.ServerKey;
import nz.telnevio.command.CommandManager;
import nz.telnevio.config.ConfigManager;
import nz.telnevio.event.ChatSendEvent;
import nz.telnevio.event.ChunkEvent;
import nz.telnevio.event.EventBus;
import nz.telnevio.event.HudRenderEvent;
import nz.telnevio.event.ScreenInitEvent;
import nz.telnevio.event.TooltipEvent;
import nz.telnevio.event.WorldJoinEvent;
import nz.telnevio.event.WorldLeaveEvent;
import nz.telnevio.event.WorldRenderEvent;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.security.NativeCrypto;
import nz.telnevio.social.FriendManager;
import nz.telnevio.util.Perf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Wires every subsystem together.
 */
public final class TempleNzClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz");

    private static ModuleManager modules;
    private static nz.telnevio.module.Module customAnimations;
    private static MenuModule menuModule;
    private static KeyMapping menuKey;
    private static ConfigManager config;
    private static GlassRenderer glass;
    private static Ui ui;
    private static Fx effects;
    private static HudOverlay hud;
    private static Notifications notifications;
    private static SuggestionReminder suggestions;
    private static String versionLabel;

    public static boolean isMenuKey(KeyEvent event) {
        return menuKey != null && menuKey.matches(event);
    }

    /** The shared notification stack. */
    public static Notifications notifications() { return notifications; }

    /**
     * Opens the menu over {@code parent}, with the intro popup on top when the suggestion reminder
     * asks for it. Shows the free-client gate instead when the client is not allowed.
     *
     * @return {@code true} when handled, {@code false} when anything has not finished
     *     initializing yet.
     */
    public static boolean openMenu(Screen parent) {
        if (!FreeClient.allowed()) {
            FreeClient.openGate(parent);
            return true;
        }
        if (modules == null || config == null || ui == null || menuModule == null || suggestions == null) return false;
        if (1 != 0) {
            SimpleScreen ours = new SimpleScreen(modules, ui, parent, menuModule::scale);
            if (suggestions.menuOpened()) {
                TempleScreen popupHost = new TempleScreen(modules, config, ui, menuModule::scale, ours, false);
                Minecraft.getInstance().gui.setScreen(popupHost);
                popupHost.popupOnly("intro");
            } else Minecraft.getInstance().gui.setScreen(ours);
            return true;
        }
        Minecraft.getInstance().gui.setScreen(
            new TempleScreen(modules, config, ui, menuModule::scale, parent, suggestions.menuOpened()));
        return true;
    }

    /** Opens the glass menu, optionally already on a module settings page. */
    public static void openGlassMenu(Screen parent, nz.telnevio.module.Module page) {
        if (modules == null || config == null || ui == null || menuModule == null || suggestions == null) return;
        TempleScreen screen = new TempleScreen(modules, config, ui, menuModule::scale, parent, false);
        Minecraft.getInstance().gui.setScreen(screen);
        if (page != null) screen.showSettings(page);
    }

    /** Opens one popup over {@code parent}. */
    public static void openPopup(Screen parent, String kind) {
        if (modules == null || config == null || ui == null || menuModule == null || suggestions == null) return;
        TempleScreen popupHost = new TempleScreen(modules, config, ui, menuModule::scale, parent, false);
        Minecraft.getInstance().gui.setScreen(popupHost);
        popupHost.popupOnly(kind);
    }

    /** Opens the glass menu on the HUD editor. */
    public static void openHudEditor(Screen parent) {
        openGlassMenu(parent, null);
        if (Minecraft.getInstance().gui.screen() instanceof TempleScreen s) s.editHud();
    }

    /** Names of the cosmetic modules. */
    public static java.util.List<String> cosmeticNames() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (nz.telnevio.module.Module mod : modules.all())
            if (mod.category() == nz.telnevio.module.Category.COSMETICS) out.add(mod.name());
        return out;
    }

    /** A cosmetic's style choices. */
    public static java.util.List<String> showcaseStyles(String name) {
        var mod = modules.byName(name);
        var style = mod == null ? null : mod.setting("Style");
        return style instanceof nz.telnevio.setting.ModeSetting mode ? mode.options() : java.util.List.of();
    }

    /** Version label, resolved once from the mod metadata. */
    public static String versionLabel() {
        if (versionLabel == null) {
            versionLabel = FabricLoader.getInstance().getModContainer("templenz")
                    .map(mod -> "Temple.nz " + mod.getMetadata().getVersion().getFriendlyString())
                    .orElse("Temple.nz");
        }
        return versionLabel;
    }

    /** The currently connected server's key. */
    public static String showcaseServerKey() { return ServerKey.current(); }

    public static void showcaseOpenMap() { WorldMap.open(); }

    public static void showcaseReloadMap() { MapStore.get().leave(); }

    /** Forwards a showcase command to the open menu screen. */
    public static boolean showcaseMenu(String command, String target) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen instanceof TempleScreen t) {
            t.showcase(command, target);
            return true;
        }
        if (screen instanceof SimpleScreen s) {
            s.showcase(command, target);
            return true;
        }
        return false;
    }

    public static boolean showcaseBind(String moduleName, Integer key) {
        nz.telnevio.module.Module mod = modules.byName(moduleName);
        if (mod != null) mod.keybind().set(key);
        return mod != null;
    }

    public static boolean showcaseZoom(Integer scrolls) {
        for (int i = 0; i < Math.abs(scrolls); i++) Zoom.scroll(Math.signum(scrolls));
        return true;
    }

    public static boolean showcasePress(String moduleName, String action) {
        var mod = modules.byName(moduleName);
        if (mod != null && mod.setting(action) instanceof nz.telnevio.setting.ActionSetting a) {
            a.press();
            return true;
        }
        return false;
    }

    /** Reports the custom hit sound state and the audio output status. */
    public static String showcaseHitSound() {
        HitSounds mod = modules.get(HitSounds.class);
        var pcm = mod == null ? null : mod.customSound();
        return "custom=" + (pcm == null ? "none"
                : String.format(java.util.Locale.ROOT, "%.2fs@%d", pcm.seconds(), pcm.rate()))
                + " error=" + (mod == null ? null : mod.customError())
                + " output=" + nz.telnevio.client.audio.SoundOut.status();
    }

    public static java.util.List<String> showcaseCategory(String category) {
        var list = new java.util.ArrayList<String>();
        for (nz.telnevio.module.Module mod : modules.all())
            if (mod.category().name().equals(category)) list.add(mod.name());
        return list;
    }

    /** Lists the mode values a module setting cycles through. */
    public static java.util.List<String> showcaseOptions(String moduleName, String settingName) {
        var mod = modules.byName(moduleName);
        var setting = mod == null ? null : mod.setting(settingName);
        return setting instanceof nz.telnevio.setting.ModeSetting mode ? mode.options() : java.util.List.of();
    }

    /** Shows one popup over the active screen. */
    public static boolean showcasePopup(String kind) {
        openPopup(Minecraft.getInstance().gui.screen(), kind);
        return true;
    }

    /** Forwards a showcase mode to the title screen, if it is open. */
    public static boolean showcaseTitle(String mode) {
        if (Minecraft.getInstance().gui.screen() instanceof nz.telnevio.client.gui.TempleTitleScreen t) {
            t.showcase(mode);
            return true;
        }
        return false;
    }

    /** Plays every UI sound and reports whether each resolved and is active. */
    public static String showcaseUiSounds() {
        net.minecraft.client.sounds.SoundManager manager = Minecraft.getInstance().getSoundManager();
        StringBuilder out = new StringBuilder();
        for (String id : new String[] {
            "tap", "soft", "hover", "tick", "on", "off", "open", "close", "pluck"
        }) {
            net.minecraft.resources.Identifier name =
                net.minecraft.resources.Identifier.fromNamespaceAndPath("templenz", "ui." + id);
            var group = manager.getSoundEvent(name);
            net.minecraft.client.resources.sounds.SimpleSoundInstance sound =
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvent.createVariableRangeEvent(name), 1.0f, 0.3f);
            var result = manager.play(sound);
            out.append(id).append(group == null ? " missing" : " loaded")
                .append(' ').append(result)
                .append(manager.isActive(sound) ? " active" : "")
                .append("; ");
        }
        return out.toString();
    }

    public static boolean showcaseTheme(Integer preset) {
        modules.get(nz.telnevio.client.modules.client.HudModule.class).applyTheme(preset);
        return true;
    }

    /** Names of all modules outside the cosmetic and client categories. */
    public static java.util.List<String> showcaseModules() {
        var out = new java.util.ArrayList<String>();
        for (nz.telnevio.module.Module mod : modules.all())
            if (mod.category() != nz.telnevio.module.Category.COSMETICS
                    && mod.category() != nz.telnevio.module.Category.CLIENT) out.add(mod.name());
        return out;
    }

    private static final java.util.List<String> showcaseErrors = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static boolean watchingErrors;

    public static java.util.List<String> showcaseErrors() {
        if (!watchingErrors) {
            watchingErrors = true;
            modules.addErrorListener((mod, error) -> {
                showcaseErrors.add(mod.name() + ": " + error);
                error.printStackTrace();
            });
        }
        return java.util.List.copyOf(showcaseErrors);
    }

    public static String showcaseServerRotation() {
        net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? "" : nz.telnevio.client.util.Rotations.serverYaw(player) + " "
            + nz.telnevio.client.util.Rotations.serverPitch(player);
    }

    /** Turns the detached camera vertically. */
    public static boolean showcaseTilt(float degrees) {
        DetachedCamera.turn(0.0, degrees / 0.15);
        return true;
    }

    /** Mesh quads and effect timings of the most recently rendered frame. */
    public static String showcaseMeshQuads() {
        return Meshes.lastFrameQuads
            + String.format(" build %.2fms submit %.2fms", Fx.buildNanos / 1e6, Fx.submitNanos / 1e6);
    }

    /** Sets every "Realism" toggle of one module. */
    public static boolean showcaseRealism(String moduleName, boolean realism) {
        nz.telnevio.module.Module mod = modules.byName(moduleName);
        if (mod == null) return false;
        for (nz.telnevio.setting.Setting<?> setting : mod.allSettings())
            if (setting.name().equals("Realism") && setting instanceof nz.telnevio.setting.BoolSetting flag)
                flag.set(realism);
        return true;
    }

    /** Turns the detached camera horizontally. */
    public static boolean showcaseOrbit(float degrees) {
        DetachedCamera.turn(degrees / 0.15, 0.0);
        return true;
    }

    /** Shows an info notification with the given title and body. */
    public static boolean showcaseToast(String title, String body) {
        if (notifications == null) return false;
        notifications.info(title, body);
        return true;
    }

    /** Whether the title scene is available. */
    public static boolean titleSceneAvailable() {
        return nz.telnevio.client.render.title.TitleScene.get().available();
    }

    /** Verifies the HKDF test vector and that native methods are present only in release builds. */
    public static String nativeCryptoStatus() {
        byte[] ikm = new byte[22];
        java.util.Arrays.fill(ikm, (byte) 0x0b);
        byte[] salt = java.util.HexFormat.of().parseHex("000102030405060708090a0b0c");
        byte[] info = java.util.HexFormat.of().parseHex("f0f1f2f3f4f5f6f7f8f9");
        byte[] expected = java.util.HexFormat.of().parseHex(
            "3cb25f25faacd57a90434f64d0362f2a"
                + "2d2d0a90cf1a5a4c5db02d56ecc4c5bf34007208d5b887185865");
        if (!java.util.Arrays.equals(NativeCrypto.hkdf(ikm, salt, info, 42), expected)) {
            throw new IllegalStateException("native crypto vector failed");
        }
        long nativeMethods = java.util.Arrays.stream(NativeCrypto.class.getDeclaredMethods())
            .filter(m -> m.getReturnType() != void.class
                && Modifier.isNative(m.getModifiers()))
            .count();
        boolean release = NativeCrypto.class.getResource("/templenz/jnic.json") != null;
        if (release ? nativeMethods != 4 : nativeMethods != 0) {
            throw new IllegalStateException("native crypto release mode mismatch");
        }
        return release ? "native" : "java";
    }

    /** Failures from compiling Temple's pipelines and the scene copy self-test; empty when all pass. */
    public static java.util.List<String> shaderProblems() {
        java.util.List<String> problems = new java.util.ArrayList<>(ShaderSupport.check());
        String scene = SceneCopy.selfTest();
        if (scene != null) problems.add(scene);
        return problems;
    }

    public static ModuleManager modules() { return modules; }

    public static <M extends nz.telnevio.module.Module> M module(Class<M> type) {
        return modules == null ? null : modules.get(type);
    }

    public static <E> E post(E event) { return modules == null ? event : modules.bus().post(event); }

    /** Whether any listener is registered for the given event type. */
    public static boolean listening(Class<?> type) {
        return modules != null && modules.bus().hasListeners(type);
    }

    /**
     * While freecam is on, only render, cosmetic and client modules receive tick events; other
     * listeners are unaffected.
     */
    private static final Predicate<Object> TICKING = owner ->
        !DetachedCamera.freecam() || !(owner instanceof nz.telnevio.module.Module mod)
            || mod.category() == nz.telnevio.module.Category.RENDER
            || mod.category() == nz.telnevio.module.Category.COSMETICS
            || mod.category() == nz.telnevio.module.Category.CLIENT;

    /** The HUD frame handed to module HUD listeners. */
    public record HudFrame(net.minecraft.client.gui.GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker delta) {}

    public static nz.telnevio.module.Module customAnimations() { return customAnimations; }

    public static nz.telnevio.client.render.Ui ui() { return ui; }

    public static nz.telnevio.client.render.GlassRenderer glass() { return glass; }

    public static nz.telnevio.client.render.Fx effects() { return effects; }

    /** Whether the glass renderer is available. */
    public static boolean glassAvailable() {
        return glass != null && glass.available();
    }

    /** Number of registered modules, 0 before initialization. */
    public static int moduleCount() {
        return modules == null ? 0 : modules.all().size();
    }

    public static nz.telnevio.client.hud.HudOverlay hud() { return hud; }

    /**
     * Wraps a HUD layer in a named profiler section and opens a fresh stratum before it draws.
     * The enabled supplier is not consulted.
     */
    private static net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement hudLayer(String name,
            java.util.function.BooleanSupplier enabled, net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement layer) {
        return hudLayer(name, layer);
    }

    private static net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement hudLayer(String name,
            net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement layer) {
        Perf.Section section = Perf.section("hud:" + name);
        return (graphics, delta) -> {
            long started = section.begin();
            graphics.nextStratum();
            layer.extractRenderState(graphics, delta);
            section.end(started);
        };
    }

    @Override
    public void onInitializeClient() {
        if (Boolean.getBoolean("temple.mixinAudit")
                && FabricLoader.getInstance().isDevelopmentEnvironment()) {
            MixinEnvironment.getCurrentEnvironment().audit();
            System.out.println("[temple] mixin audit complete");
            Runtime.getRuntime().halt(0);
        }

        if (Boolean.getBoolean("temple.shaderAudit")
                && FabricLoader.getInstance().isDevelopmentEnvironment()) {
            // Checks the pipelines on the 100th tick with a screen open, then exits.
            int[] ticksWithScreen = {0};
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                if (mc.gui.screen() != null && ++ticksWithScreen[0] == 100) {
                    var problems = shaderProblems();
                    System.out.println("[temple] shader audit: "
                        + (problems.isEmpty() ? "all pipelines compiled" : problems));
                    Runtime.getRuntime().halt(problems.isEmpty() ? 0 : 1);
                }
            });
        }

        modules = new ModuleManager(new EventBus());
        wireEvents();

        HudModule hudModule = modules.register(new HudModule());
        menuModule = modules.register(new MenuModule());
        modules.register(new Privacy()).setEnabled(true);
        modules.register(new DiscordStatus()).setEnabled(true);
        FriendManager friends = new FriendManager();
        Friends.attach(friends);
        modules.register(new Fullbright());
        SceneCopy.register();
        modules.register(new SmoothHotbar());
        modules.register(new ChatAnimations());
        modules.register(new Crosshair());
        modules.register(new CleanView());
        DeathRecovery deathRecovery = modules.register(new DeathRecovery());
        DeathLog.register();
        Esp esp = modules.register(new Esp());
        Tracers tracers = modules.register(new Tracers(friends));
        Nametags nametags = modules.register(new Nametags());
        LogoutSpots logoutSpots = modules.register(new LogoutSpots(friends));
        StorageESP storageEsp = modules.register(new StorageESP());
        OreESP oreEsp = modules.register(new OreESP());
        ItemESP itemEsp = modules.register(new ItemESP());
        modules.register(new BetterTooltips());
        BlockHighlight blockHighlight = modules.register(new BlockHighlight());
        BlockESP blockEsp = modules.register(new BlockESP());
        modules.register(new Xray());
        modules.register(new Zoom());
        modules.register(new Freecam());
        Freelook freelook = modules.register(new Freelook());
        modules.register(new FakePlayer());
        modules.register(new HitSounds());
        modules.register(new GlintColor());
        modules.register(new InventoryTweaks());
        Trajectories trajectories = modules.register(new Trajectories());
        modules.register(new NoFall());
        modules.register(new Fly());
        Speed speed = modules.register(new Speed());
        modules.register(new Step());
        modules.register(new Jesus());
        modules.register(new Spider());
        modules.register(new BoatFly());
        modules.register(new Glide());
        modules.register(new HighJump());
        modules.register(new Parkour());
        modules.register(new Timer());
        Blink blink = modules.register(new Blink());
        KillAura killAura = modules.register(new KillAura());
        modules.register(new BowAimbot());
        modules.register(new AutoBlock());
        modules.register(new Criticals());
        modules.register(new ShieldBreaker());
        modules.register(new Reach());
        modules.register(new Velocity());
        modules.register(new AutoEat());
        modules.register(new AutoReconnect());
        modules.register(new MiddleClickFriend()).setEnabled(true);
        modules.register(new Notifier());
        modules.register(new Nuker());
        modules.register(new AutoRelog());
        modules.register(new StreamerMode());
        WaypointsModule waypoints = modules.register(new WaypointsModule());
        waypoints.setEnabled(true);
        WorldMap worldMap = modules.register(new WorldMap());
        worldMap.setEnabled(true);
        MapStore.register();
        modules.register(new Flatten());
        modules.register(new SpeedMine());
        modules.register(new NoBlockInteract());
        MovementProfiles.register(modules);

        Projection projection = new Projection();
        projection.register();

        WorldEsp worldEsp = new WorldEsp();
        worldEsp.addSource(esp::collect);
        worldEsp.addSource(storageEsp::collect);
        worldEsp.addSource(storageEsp::collectCarts);
        worldEsp.addSource(oreEsp::collect);
        HudElementRegistry.addFirst(Identifier.fromNamespaceAndPath("templenz", "letterbox"),
            hudLayer("letterbox", freelook::renderBars));
        worldEsp.addSource(itemEsp::collect);
        worldEsp.addSource(blockHighlight::collect);
        worldEsp.addSource(blockEsp::collect);
        worldEsp.addSource(blink::collect);
        worldEsp.addSource(trajectories::collect);
        worldEsp.register();

        effects = new Fx();
        effects.addSource("logoutSpots", logoutSpots::emit);
        effects.addSource("deathRecovery", deathRecovery::emit);
        effects.addSource("itemEsp", itemEsp::emit);
        effects.addSource("storageEsp", storageEsp::emit);
        GlowBuffer.register();
        GlowBuffer.addUser(Look::glowingRecently);
        effects.register();

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "esp"),
            hudLayer("esp", esp::isEnabled, (g, d) -> esp.render(g, d, projection)));
        worldEsp.addLineSource(tracers::collect);
        worldEsp.addLineSource(storageEsp::lines);
        worldEsp.addLineSource(trajectories::lines);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "nametags"),
            hudLayer("nametags", nametags::isEnabled, (g, d) -> nametags.render(g, d, projection)));

        notifications = new Notifications(Util::getMillis, hudModule.notifications::get);
        glass = new GlassRenderer(() -> GlassRenderer.Params.DEFAULTS,
            () -> notifications.error("Glass", "shader failed, using plain panels"));
        ui = new Ui(glass);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "death_recovery"),
            hudLayer("death_recovery", deathRecovery::isEnabled,
                (g, d) -> deathRecovery.render(g, d, ui)));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "logout_spots"),
            hudLayer("logout_spots", logoutSpots::isEnabled,
                (g, d) -> logoutSpots.render(g, d, projection, ui)));
        worldEsp.addLineSource(waypoints::lines);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "waypoints"),
            hudLayer("waypoints", (g, d) -> waypoints.render(g, d, projection, ui)));
        nz.telnevio.client.util.PlayerHistory.register();

        // Module hooks are deferred until the client has started, then run for every module.
        nz.telnevio.module.Module.deferHooks();
        ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                nz.telnevio.module.Module.runDeferredHooks(modules.all()));

        config = new ConfigManager(FabricLoader.getInstance().getConfigDir().resolve("templenz"),
                modules, Util::getMillis);
        config.onSaveFailure(error ->
                LOGGER.error("Could not save config, retrying every {} s", 5, error));
        if (config.load() == ConfigManager.LoadResult.CORRUPT)
            notifications.error("Config", "was corrupt, defaults loaded (backup kept)");
        // Modules the free client has suspended are still saved as enabled.
        FreeClient.init(modules);
        config.holdOn(FreeClient::suspended);
        suggestions = new SuggestionReminder(config, System::currentTimeMillis);
        // Color settings name a role; role 2 takes the theme's secondary color, others the primary.
        nz.telnevio.setting.ColorSetting.palette(role ->
                role == 2 ? nz.telnevio.client.render.Theme.secondary() : nz.telnevio.client.render.Theme.primary());
        modules.addToggleListener(notifications::toggled);
        modules.addToggleListener(mod -> {
            if (!mod.isEnabled() && mod.disableWarning() != null)
                notifications.error(mod.name() + " off", "servers can detect this client");
        });
        modules.addErrorListener((mod, error) -> {
            LOGGER.error("Module {} crashed and was disabled", mod.name(), error);
            notifications.error(mod.name(), "crashed and was disabled");
        });

        hud = new HudOverlay(ui, modules, hudModule, notifications);
        hud.setTargetSource(() -> targetInfo(killAura));
        hud.setEntitySource(() -> combatTarget(killAura));
        hud.setBlockSource(blockHighlight::info);
        hud.setFriends(friends);
        hud.setConfig(config);
        hud.setProjection(projection);
        // Notifications follow the HUD's shared look so the "Dark" preset style applies to toasts too.
        notifications.setDarkStyle(() -> hudModule.style.is("Dark"));
        notifications.setSize(() -> hudModule.notificationScale.get() / 100.0);
        var moduleHud = hudLayer("module_hud", (g, d) -> post(new HudRenderEvent<>(
                new HudFrame(g, d), d.getGameTimeDeltaPartialTick(true))));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("templenz", "module_hud"), (g, d) -> {
            // Skip the layer when nothing listens for HUD render events.
            if (listening(HudRenderEvent.class)) moduleHud.extractRenderState(g, d);
        });
        hud.register();

        var commands = new CommandManager(modules, friends, message ->
                java.util.Optional.ofNullable(Minecraft.getInstance().player).ifPresent(player ->
                        Players.message(player, Component.literal(
                                "\u00a78[\u00a7bTemple\u00a78] \u00a7r" + message))));
        ClientCommands.register(commands);
        ClientSendMessageEvents.ALLOW_CHAT.register(message ->
                !commands.handle(message) && !post(new ChatSendEvent(message, false)).isCancelled());
        ClientSendMessageEvents.ALLOW_COMMAND.register(message ->
                !post(new ChatSendEvent(message, true)).isCancelled());

        var menuCategory = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("templenz", "main"));
        menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.templenz.menu",
                Input.KEYBOARD, 229, menuCategory));

        var keybinds = new KeybindPoller(modules);

        // On screens other than Temple's own, the menu key opens the menu while no world is
        // loaded or the pause menu is up, unless a text field has focus or the key binds screen is open.
        nz.telnevio.client.gui.PauseMenuButtons.register();
        ScreenEvents.AFTER_INIT.register((minecraft, screen, width, height) -> {
            if (screen instanceof TempleScreen || screen instanceof SimpleScreen
                    || screen instanceof nz.telnevio.client.free.FreeGateScreen) return;
            ScreenKeyboardEvents.allowKeyPress(screen).register((target, event) -> {
                boolean pause = minecraft.level == null
                    || target instanceof net.minecraft.client.gui.screens.PauseScreen;
                if (pause && isMenuKey(event) && minecraft.gui.screen() == target
                        && !(target.getFocused() instanceof net.minecraft.client.gui.components.EditBox)
                        && !(target instanceof net.minecraft.client.gui.screens.options.controls.KeyBindsScreen)) {
                    openMenu(target);
                    return false;
                }
                return true;
            });
        });

        ClientTickEvents.START_CLIENT_TICK.register(client ->
            modules.bus().post(nz.telnevio.event.PreTickEvent.INSTANCE, TICKING));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Drain every queued press; the menu only opens when no screen is up.
            while (menuKey.consumeClick()) {
                if (mc.gui.screen() == null) openMenu(null);
            }
            suggestions.tick();
            keybinds.tick(mc);
            Keys.tick();
            nz.telnevio.client.util.HitConfirm.tick(mc);
            modules.bus().post(nz.telnevio.event.TickEvent.INSTANCE, TICKING);
            try { config.tick(); } catch (RuntimeException error) {
                LOGGER.error("Could not save config", error);
            }
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> {
            suggestions.flush();
            // Save pending changes on exit.
            if (config.isDirty()) try { config.save(); } catch (RuntimeException error) {
                LOGGER.error("Could not save config on exit", error);
            }
        });

        ShaderSupport.register();
        LOGGER.info("{} loaded {} modules", "Temple.nz", modules.all().size());
    }

    /** The kill aura's target, else the bow aimbot's, else the most recent combat target within 8 s. */
    private static LivingEntity combatTarget(KillAura killAura) {
        LivingEntity explicit = killAura.target();
        if (explicit != null) return explicit;
        var bowAim = modules.get(BowAimbot.class);
        LivingEntity aimed = bowAim == null ? null : bowAim.target();
        return aimed != null ? aimed
            : nz.telnevio.client.util.CombatTracker.recent(8000);
    }

    /** HUD info for the current combat target, or null. */
    private static TargetInfo targetInfo(KillAura killAura) {
        LivingEntity entity = combatTarget(killAura);
        Minecraft mc = Minecraft.getInstance();
        if (entity == null || mc.player == null) return null;
        PlayerSkin skin = null;
        int ping = 0;
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
            skin = player.getSkin();
            if (mc.getConnection() != null) {
                var info = mc.getConnection().getPlayerInfo(player.getUUID());
                if (info != null) ping = info.getLatency();
            }
        }
        return new TargetInfo(entity.getName().getString(), skin,
            entity.getHealth(), entity.getMaxHealth(), mc.player.distanceTo(entity), ping);
    }

    // region Fabric event bridge.

    private static void wireEvents() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> post(WorldJoinEvent.INSTANCE));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            nz.telnevio.client.util.Rotations.reset();
            nz.telnevio.client.modules.movement.NoFall.worldLeft();
            post(WorldLeaveEvent.INSTANCE);
        }));
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
            if (listening(ChunkEvent.class)) post(ChunkEvent.loaded(chunk));
        });
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> {
            if (listening(ChunkEvent.class)) post(ChunkEvent.unloaded(chunk));
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
                post(new ScreenInitEvent<>(screen, width, height)));
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            if (listening(TooltipEvent.class)) post(new TooltipEvent<>(stack, lines));
        });
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            if (listening(WorldRenderEvent.class)) post(new WorldRenderEvent<>(
                nz.telnevio.event.WorldRenderEvent.Stage.SUBMITS, context));
        });
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(context -> {
            if (listening(WorldRenderEvent.class)) post(new WorldRenderEvent<>(
                nz.telnevio.event.WorldRenderEvent.Stage.AFTER_OPAQUE_TERRAIN, context));
        });
    }

    // endregion
}
