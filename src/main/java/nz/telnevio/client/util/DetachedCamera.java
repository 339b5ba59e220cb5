package nz.telnevio.client.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.compat.Input;
import nz.telnevio.client.modules.render.CleanView;

/**
 * The camera, detached and floating.
 *
 * <p>Freecam and free look both want the view to roam away from the player. This
 * holds the shared state: which module drives the detachment, the camera's
 * position and rotation, and the options that shape it.
 */
public final class DetachedCamera {

    private DetachedCamera() {}

    private static nz.telnevio.module.Module owner;
    private static LocalPlayer player;
    private static boolean free;
    private static Vec3 position = Vec3.ZERO;
    private static Vec3 previous = Vec3.ZERO;
    private static float yaw;
    private static float pitch;

    /**
     * Detaches the camera at the player's eyes. A different module that held the
     * detachment before is switched off.
     */
    public static void begin(nz.telnevio.module.Module owner, boolean free) {
        // The previous owner is switched off before the new one takes over.
        if (DetachedCamera.owner != null && DetachedCamera.owner != owner)
            DetachedCamera.owner.setEnabled(false);
        player = Minecraft.getInstance().player;
        if (player == null) {
            // With no player, the requester is turned off and the earlier state is left as it was.
            owner.setEnabled(false);
            return;
        }
        DetachedCamera.owner = owner;
        DetachedCamera.free = free;
        // previous equals position, so the first interpolated frame does not slide.
        position = previous = player.getEyePosition();
        yaw = player.getYRot();
        pitch = player.getXRot();
        // The smoothed view starts at the target, so enabling does not sweep the camera.
        viewYaw = yaw;
        viewPitch = pitch;
        following = false;
    }

    /** Hands control back, if {@code module} holds it. */
    public static void end(nz.telnevio.module.Module module) {
        if (owner != module) return;
        owner = null;
        player = null;
    }

    /** True while the detachment is live and the same player is still in the same world. */
    public static boolean active() {
        Minecraft client = Minecraft.getInstance();
        // The player is captured in begin(). A respawn or world change brings a different player
        // object, so this turns false and the next tick disables the module.
        return owner != null
            && owner.isEnabled()
            && player != null
            && client.player == player
            && client.level == player.level()
            && player.isAlive();
    }

    private static boolean cameraNoclip;
    private static float distance = 4F;

    public static void configure(boolean cameraNoclip, float distance) {
        DetachedCamera.cameraNoclip = cameraNoclip;
        DetachedCamera.distance = distance;
    }

    /** Whether the camera may pass through blocks. */
    public static boolean cameraNoclip() {
        return cameraNoclip;
    }

    /**
     * Whether the third-person camera may pass through blocks: decided by the
     * detachment while it is active, otherwise by {@link CleanView} outside first person.
     */
    public static boolean throughWalls() {
        // Freecam always passes through walls; free look does so only when cameraNoclip is set.
        if (active()) return free || cameraNoclip;
        return CleanView.cameraNoclip()
            && !Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    private static boolean hideHand = true;

    // Keeps the body crouched while freecam is up.
    private static boolean staySneaking;

    public static void hideHand(boolean hideHand) {
        DetachedCamera.hideHand = hideHand;
    }

    /** Whether to hide the held item while detached. */
    public static boolean handHidden() {
        return active() && hideHand;
    }

    public static void staySneaking(boolean staySneaking) {
        DetachedCamera.staySneaking = staySneaking;
    }

    public static boolean bodySneaking() {
        return freecam() && staySneaking;
    }

    private static boolean allowMining = true;

    public static void allowMining(boolean allowMining) {
        DetachedCamera.allowMining = allowMining;
    }

    /** Whether mining is blocked while freecam is up. */
    public static boolean blocksMining() {
        return freecam() && !allowMining;
    }

    public static float distance() {
        return distance;
    }

    /** True for freecam, false for free look. */
    public static boolean freecam() {
        return active() && free;
    }

    public static float lookYaw() {
        return yaw;
    }

    /** The rendered yaw: the smoothed one while cinematic, else the target. */
    public static float yaw() {
        smooth();
        // yaw() and pitch() each call smooth(), so the second call in a frame sees a near-zero dt
        // and barely moves.
        return cinematic ? viewYaw : yaw;
    }

    public static float pitch() {
        smooth();
        return cinematic ? viewPitch : pitch;
    }

    // Cinematic view: the rendered view catches up to the target through an
    // exponential decay instead of arriving instantly.

    private static boolean cinematic;
    private static float smoothness = 6F;
    private static float viewYaw, viewPitch;
    private static long lastSmooth;

    public static void cinematic(boolean on, float smoothness) {
        if (on && !cinematic) {
            viewYaw = yaw;
            viewPitch = pitch;
        }
        cinematic = on;
        DetachedCamera.smoothness = smoothness;
    }

    /** True only while the smoothed view is what gets rendered - free look. */
    public static boolean cinematicOn() {
        // yaw() and pitch() smooth whenever cinematic is set, freecam included; this reports only
        // the free-look case.
        return cinematic && active() && !free;
    }

    private static void smooth() {
        long now = System.nanoTime();
        // Zero on the first call, so the view does not jump; capped at a tenth of a second.
        float dt = lastSmooth == 0 ? 0 : Math.min(0.1F, (now - lastSmooth) / 1e9F);
        lastSmooth = now;
        if (!cinematic || dt <= 0) {
            viewYaw = yaw;
            viewPitch = pitch;
            return;
        }
        // Smoothness below 1 counts as 1. At 6 the rate is about 2.67 per second; at 60 fps (dt
        // about 0.0167), k is about 0.043, so the view closes about 4% of the gap per frame.
        float k = 1 - (float) Math.exp(-(16F / Math.max(1F, smoothness)) * dt);
        // Yaw is wrapped so it turns the short way across ±180. Pitch is clamped, so it needs no
        // wrap.
        viewYaw += net.minecraft.util.Mth.wrapDegrees(yaw - viewYaw) * k;
        viewPitch += (pitch - viewPitch) * k;
    }

    /** Where the floating camera sits now - interpolated between the last two ticks. */
    public static Vec3 position(float partialTick) {
        // partialTick 0 gives the previous tick's position and 1 gives the current one.
        return previous.lerp(position, partialTick);
    }

    // Roblox-style turn: while free look is on and the follow mouse button is held,
    // the body is turned to the view.

    private static boolean robloxStyle;
    private static boolean following;

    public static void robloxStyle(boolean on) {
        robloxStyle = on;
    }

    /**
     * Whether the body should follow the view this frame. On the frame following
     * starts, the body is seated on the view's rotation.
     */
    public static boolean followsPlayer() {
        Minecraft client = Minecraft.getInstance();
        boolean wantFollow = robloxStyle
            && active()
            && !free
            // Not while a screen is open.
            && client.gui.screen() == null
            && Input.isMouseDown(client.getWindow(), 3);

        // Seat the body once per hold, on the frame it engages.
        if (wantFollow && !following) {
            // Keep the body's yaw continuous, adding only the wrapped difference to the view.
            float bodyYaw = player.getYRot() + net.minecraft.util.Mth.wrapDegrees(yaw - player.getYRot());
            player.setYRot(bodyYaw);
            player.setXRot(pitch);
            // Old and bob values too, so interpolation does not blend from the previous heading.
            player.yRotO = bodyYaw;
            player.xRotO = pitch;
            player.yBob = bodyYaw;
            player.xBob = pitch;
            player.yBobO = bodyYaw;
            player.xBobO = pitch;
        }
        following = wantFollow;
        return wantFollow;
    }

    /** Points the view where the player looks. */
    public static void followPlayer() {
        if (player == null) return;
        // Wrapped into -180..180 to match turn().
        yaw = net.minecraft.util.Mth.wrapDegrees(player.getYRot());
        pitch = net.minecraft.util.Mth.clamp(player.getXRot(), -90F, 90F);
    }

    /** Turns the view by a mouse delta, scaled by 0.15; pitch is clamped to straight up and down. */
    public static void turn(double dx, double dy) {
        // For example, a 100-pixel horizontal move turns 15 degrees.
        yaw = net.minecraft.util.Mth.wrapDegrees(yaw + (float) dx * 0.15F);
        pitch = net.minecraft.util.Mth.clamp(pitch + (float) dy * 0.15F, -90F, 90F);
    }

    /** Steps the controller. The caller supplies the module so a dead controller turns off. */
    public static void tick(nz.telnevio.module.Module module, double delta) {
        if (!active()) {
            module.setEnabled(false);
            return;
        }
        // previous advances even when the camera does not move, so interpolation settles onto
        // position.
        previous = position;
        Minecraft client = Minecraft.getInstance();
        // Only freecam moves, and not while a screen is open or the game is paused.
        if (!free || client.gui.screen() != null || client.isPaused()) return;
        // Opposite keys held together cancel to 0.
        double forward = (client.options.keyUp.isDown() ? 1 : 0)
            - (client.options.keyDown.isDown() ? 1 : 0);
        double side = (client.options.keyLeft.isDown() ? 1 : 0)
            - (client.options.keyRight.isDown() ? 1 : 0);
        double vertical = (client.options.keyJump.isDown() ? 1 : 0)
            - (client.options.keyShift.isDown() ? 1 : 0);

        Vec3 facing = Vec3.directionFromRotation(pitch, yaw);
        // Horizontal and pointing to the player's left, which matches the sign of side.
        Vec3 strafe = Vec3.directionFromRotation(0, yaw - 90);
        Vec3 motion = facing.scale(forward).add(strafe.scale(side)).add(0, vertical, 0);
        // Only scaled down, so diagonal input is not faster; for example, forward plus side gives
        // length √2, reduced to 1.
        if (motion.lengthSqr() > 1) motion = motion.normalize();
        // delta is the distance per tick; sprint triples it.
        position = position.add(motion.scale(delta * (client.options.keySprint.isDown() ? 3 : 1)));
    }
}
