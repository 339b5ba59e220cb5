package nz.telnevio.client.modules.movement;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.mixin.MovePacketAccessor;
import nz.telnevio.client.util.Hotbar;
import nz.telnevio.client.util.Place;
import nz.telnevio.client.util.Rotations;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

public final class NoFall extends Module {

    private final BoolSetting legit;

    private static final double SAFE_FALL = 3.0;

    private final ModeSetting mode;
    private final NumberSetting trigger;
    private final BoolSetting silentLook;
    private final BoolSetting pickUp;

    public NoFall() {
        super("No Fall", Category.MOVEMENT,
                "Prevents fall damage. Packet tells the server you landed; Water bucket places water under you.");
        this.legit = add(new BoolSetting("Legit", false)
                .describe("Uses a water bucket and turns your camera down to place it, like Water bucket mode with Silent look off."));
        this.mode = add(new ModeSetting("Mode", List.of("Packet", "Water bucket"), "Packet")
                .describe("Packet marks your normal movement packets as on the ground, so the fall is not counted. " +
                          "It sends no extra packets, so it works with TP Aura, Blink, Criticals and flight. " +
                          "Water bucket places water from your hotbar just before you land, then picks it back up."));
        this.trigger = add(new NumberSetting("Trigger fall", 2.0, 1.0, 2.9, 0.1, " m")
                .describe("Minimum fall distance before it acts. Short drops are left alone so jump crits still work.")
                        .visibleWhen(() -> mode.is("Packet")));
        this.silentLook = add(new BoolSetting("Silent look", false)
                .describe("Aims the bucket server-side only and leaves your camera alone. Off turns your view down.")
                        .visibleWhen(() -> mode.is("Water bucket")));
        this.pickUp = add(new BoolSetting("Pick water up", true)
                .describe("Picks the water back up after landing.").visibleWhen(this::bucket));

        hideWhenLegit(legit, mode, trigger, silentLook);
        on(TickEvent.class, x -> tick());
    }

    @Override
    protected void onDisable() {
        LocalPlayer p = Minecraft.getInstance().player;
        finish(p);
        if (p != null && !Float.isNaN(previousPitch)) Rotations.setPitch(p, previousPitch, true);
        previousPitch = Float.NaN;
        restoreTicks = 0;
    }

    // ---- packet mode ------------------------------------------------------------------

    private static double lastSentY = Double.NaN;

    /** Server's view of how far we have fallen. */
    private static double serverFall;

    /** While set, outgoing packets are left untouched. */
    private static boolean bypass;

    public static void worldLeft() {
        serverFall = 0;
        lastSentY = Double.NaN;
    }

    /** Runs <em>module</em> so that the packets it sends are not touched here. */
    public static void untouched(Runnable module) {
        bypass = true;
        try {
            module.run();
        } finally {
            bypass = false;
        }
    }

    /**
     * Mark outgoing move packets as on-ground so the server forgets the fall distance.
     * Works by setting the on-ground flag on packets we already send.
     */
    public static void outgoing(Packet<?> packet) {
        if (!(packet instanceof ServerboundMovePlayerPacket move)) return;
        double deltaY = 0;
        if (move.hasPosition()) {
            double y = move.getY(0);
            deltaY = Double.isNaN(lastSentY) ? 0 : Math.max(0, lastSentY - y);
            lastSentY = y;
        }
        NoFall me = TempleNzClient.module(NoFall.class);
        LocalPlayer p = Minecraft.getInstance().player;
        // Already on the ground needs no help.
        if (!move.isOnGround() && !bypass
                && me != null && me.isEnabled() && me.mode.is("Packet") && !me.legit.get()
                && p != null && p.isAlive() && !p.isFallFlying()
                && !p.getAbilities().flying && !p.isSpectator()
                && serverFall + deltaY > me.trigger.get()) {
            ((MovePacketAccessor) move).temple$setOnGround(true);
        }
        // Track how far the server thinks we have fallen. In water and gliding do not count.
        if (move.isOnGround() || (p != null && (p.isInWater() || p.isFallFlying()))) serverFall = 0;
        else serverFall += deltaY;
    }

    // ---- water bucket mode --------------------------------------------------------------

    private BlockPos water;
    private int waterTicks;

    private Hotbar.Swap held;

    /** Pitch we turned away from, for gradual return. NaN if we do not hold it. */
    private float previousPitch = Float.NaN;

    /** Ticks left to ease the pitch back. */
    private int restoreTicks;

    /** Whether the water bucket logic runs: Legit or Water bucket mode. */
    private boolean bucket() {
        return legit.get() || mode.is("Water bucket");
    }

    /** Aim only server-side; Legit always turns the camera. */
    private boolean silent() {
        return silentLook.get() && !legit.get();
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.gameMode == null) return;

        if (!bucket()) return; // Packet mode is the packet, not the loop.

        if (water != null) {
            collect(mc, p);
            return;
        }

        // Nothing in flight. Ease the camera back.
        if (restoreTicks > 0) easeBack(p);

        // Only act while moving down and above solid ground.
        boolean falling = !p.onGround() && !p.isInWater() && !p.isInLava() && !p.isFallFlying()
                && !p.getAbilities().flying && !p.onClimbable() && !(p.getDeltaMovement().y > -0.2)
                && mc.gui.screen() == null;
        if (!falling) {
            if (restoreTicks == 0 && (!Float.isNaN(previousPitch) || held != null)) finish(p);
            return;
        }

        double reach = p.blockInteractionRange();
        Vec3 eye = p.getEyePosition();
        BlockHitResult ground = mc.level.clip(new ClipContext(eye, eye.add(0, -(reach + 12), 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        if (ground.getType() != HitResult.Type.BLOCK) return;
        if (mc.level.getFluidState(ground.getBlockPos()).is(FluidTags.WATER)) return;

        double drop = p.getY() - ground.getLocation().y;
        if (p.fallDistance + drop <= 3.5) return;

        InteractionHand hand = bucketHand(p);
        if (hand == null) return;

        // Aim straight down so the use hits the block.
        if (!silent()) {
            if (Float.isNaN(previousPitch)) previousPitch = p.getXRot();
            Rotations.setPitch(p, Mth.approach(p.getXRot(), 90f, 30f), true);
        }

        if (eye.distanceTo(ground.getLocation()) > reach - 0.2) return; // not quite reachable yet

        if (!silent() && p.getXRot() < 80f) return; // still turning

        if (use(mc, p, hand, 90f)) {
            water = ground.getBlockPos().relative(ground.getDirection());
            waterTicks = 0;
        }
    }

    private void collect(Minecraft mc, LocalPlayer p) {
        waterTicks++;
        // Give up if we never land in it.
        if (waterTicks > 60 || (!p.onGround() && !p.isInWater() && waterTicks > 30)) {
            finish(p);
            return;
        }
        if (!p.onGround() && !p.isInWater()) return; // still falling into it

        // Let physics run at least one tick before picking the source back up.
        if (waterTicks < 2) return;

        if (pickUp.get() && mc.level.getFluidState(water).isSource()) {
            InteractionHand hand = emptyBucketHand(p);
            if (hand != null) {
                if (!silent()) Rotations.setPitch(p, 90f, true);
                use(mc, p, hand, 90f);
            }
        }
        finish(p);
    }

    /** Uses an item with the camera at <em>pitch</em>, restoring it when aiming silently. */
    private boolean use(Minecraft mc, LocalPlayer p, InteractionHand hand, float pitch) {
        float rememberX = p.getXRot();
        p.setXRot(pitch);
        boolean placed = mc.gameMode.useItem(p, hand).consumesAction();
        if (silent()) p.setXRot(rememberX);
        if (placed) Players.swing(p, hand);
        return placed;
    }

    private InteractionHand bucketHand(LocalPlayer p) {
        return handFor(p, "water_bucket");
    }

    private InteractionHand emptyBucketHand(LocalPlayer p) {
        return handFor(p, "bucket");
    }

    private InteractionHand handFor(LocalPlayer p, String name) {
        Predicate<ItemStack> want = Place.item(name);
        if (want.test(p.getOffhandItem())) return InteractionHand.OFF_HAND;
        if (want.test(p.getMainHandItem())) return InteractionHand.MAIN_HAND;
        int slot = Hotbar.find(p, want);
        if (slot < 0) return null;
        held = Hotbar.swap(p, held, slot);
        return InteractionHand.MAIN_HAND;
    }

    private void finish(LocalPlayer p) {
        water = null;
        waterTicks = 0;
        Hotbar.restore(held);
        held = null;
        // Settle back over a few ticks rather than snapping.
        restoreTicks = Float.isNaN(previousPitch) ? 0 : 6;
    }

    private void easeBack(LocalPlayer p) {
        if (Float.isNaN(previousPitch) || --restoreTicks <= 0) {
            if (!Float.isNaN(previousPitch)) Rotations.setPitch(p, previousPitch, true);
            previousPitch = Float.NaN;
            restoreTicks = 0;
            return;
        }
        Rotations.setPitch(p, Mth.approach(p.getXRot(), previousPitch, 20f), true);
    }
}
