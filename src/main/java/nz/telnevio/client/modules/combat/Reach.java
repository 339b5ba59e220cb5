package nz.telnevio.client.modules.combat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.modules.movement.NoFall;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.NumberSetting;

/**
 * Hits entities from further away than vanilla allows.
 *
 * <p>The {@code entity_interaction_range} attribute is raised to the configured
 * reach. Hits beyond the server limit are paperclipped: position packets move the
 * player next to the target on the server before the hit, and a return route is
 * sent afterwards to bring the player back to the original position.
 */
public final class Reach extends Module {

    /** The vanilla interaction range. */
    private static final double VANILLA = 3.0;
    /** Hits within this distance are sent normally, without paperclipping. */
    private static final double SERVER_LIMIT = 5.8;
    /** Furthest distance from the target at which a standing spot is searched. */
    private static final double HIT_FROM = 2.5;
    /** Distance between collision probes while choosing a route. */
    private static final double SAMPLE = 0.30;

    private static volatile Reach instance;

    private final NumberSetting range;
    private final BoolSetting infinite;
    private final NumberSetting maxDistance;
    private final NumberSetting step;

    /** The planned return route, sent after the swing. */
    private List<Vec3> back;

    public Reach() {
        super("Reach", Category.COMBAT,
                "Increases how far you can hit entities. Hits past 6 blocks are "
                        + "paperclipped: you are moved to the target and back on the server for "
                        + "the hit only.");
        instance = this;
        range = add(new NumberSetting("Range", 3.6, 1.0, 10.0, 0.1, " m")
                .describe("Entity reach distance. Vanilla is 3 blocks. Past 6 blocks hits are "
                        + "paperclipped."));
        infinite = add(new BoolSetting("Infinite", false)
                .describe("Hits anything you can see up to Max distance, paperclipping every "
                        + "hit past 6 blocks."));
        maxDistance = add(new NumberSetting("Max distance", 64.0, 10.0, 200.0, 1.0, " m")
                .describe("Furthest hit in Infinite mode.")
                .visibleWhen(infinite::get));
        step = add(new NumberSetting("Step", 9.0, 2.0, 9.9, 0.1, " m")
                .describe("Distance moved per packet when paperclipping. Servers reject steps of "
                        + "10 blocks or more; lower is safer but sends more packets."));

        range.addListener(this::apply);
        infinite.addListener(this::apply);
        maxDistance.addListener(this::apply);
        on(TickEvent.class, e -> apply());
    }

    public static Reach instance() {
        return instance;
    }

    private double reach() {
        return infinite.get() ? maxDistance.get() : range.get();
    }

    private void apply() {
        AttributeInstance a = attribute();
        if (a != null && isEnabled()) {
            a.setBaseValue(reach());
        }
    }

    @Override
    protected void onDisable() {
        AttributeInstance a = attribute();
        if (a != null) {
            a.setBaseValue(VANILLA);
        }
    }

    private static AttributeInstance attribute() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : player.getAttribute(Attributes.ENTITY_INTERACTION_RANGE);
    }

    /**
     * Called before the attack. Sends the approach packets and leaves a return
     * route to be sent by {@link #afterAttack}.
     *
     * @return whether packets were sent and {@link #afterAttack} must follow
     */
    public boolean beforeAttack(LocalPlayer player, Entity target) {
        back = null;
        if (!isEnabled()) {
            return false;
        }
        Vec3 eye = player.getEyePosition();
        double gap = Math.sqrt(target.getBoundingBox().distanceToSqr(eye));
        if (gap <= SERVER_LIMIT || gap > reach() + 1.0) {
            return false;
        }
        List<Vec3> route = path(player, target);
        if (route == null) {
            return false;
        }
        send(player, route);
        List<Vec3> retreat = new ArrayList<>(route.size());
        for (int i = route.size() - 2; i >= 0; i--) {
            retreat.add(route.get(i));
        }
        retreat.add(player.position());
        back = retreat;
        return true;
    }

    /** Called after the attack: sends the return route, if one is pending. */
    public void afterAttack(LocalPlayer player) {
        if (back != null) {
            List<Vec3> route = back;
            back = null;
            send(player, route);
        }
    }

    private static void send(LocalPlayer player, List<Vec3> route) {
        boolean collision = player.horizontalCollision;
        NoFall.untouched(() -> {
            for (Vec3 pos : route) {
                player.connection.send(new ServerboundMovePlayerPacket.Pos(
                        pos.x, pos.y, pos.z, false, collision));
            }
        });
    }

    /** Plans a reachable route: direct if clear, otherwise over the top, otherwise null. */
    private List<Vec3> path(LocalPlayer player, Entity target) {
        Vec3 from = player.position();
        Vec3 to = standingSpot(player, target);
        if (to == null) {
            return null;
        }
        List<Vec3> direct = new ArrayList<>();
        if (segment(player, from, to, direct)) {
            return direct;
        }
        /* A wall between the player and the foe: ascend, cross, descend. */
        double top = Math.max(from.y, to.y);
        for (int rise = 2; rise <= 24; rise += 2) {
            double roof = top + rise;
            Vec3 up = new Vec3(from.x, roof, from.z);
            Vec3 over = new Vec3(to.x, roof, to.z);
            List<Vec3> route = new ArrayList<>();
            if (segment(player, from, up, route)
                    && segment(player, up, over, route)
                    && segment(player, over, to, route)) {
                return route;
            }
        }
        return null;
    }

    /** A free position near the foe on the player's side. */
    private static Vec3 standingSpot(LocalPlayer player, Entity target) {
        Vec3 foe = target.position();
        Vec3 toward = player.position().subtract(foe);
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        Vec3 dir = flat.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        for (double d = HIT_FROM; d >= 0.6; d -= 0.4) {
            for (double dy : new double[]{0.0, 1.0, -1.0, 2.0}) {
                Vec3 spot = new Vec3(foe.x + dir.x * d, foe.y + dy, foe.z + dir.z * d);
                if (free(player, spot)) {
                    return spot;
                }
            }
        }
        return null;
    }

    /** Samples a straight segment for collisions; fills {@code out} with packet points when clear. */
    private boolean segment(LocalPlayer player, Vec3 a, Vec3 b, List<Vec3> out) {
        Vec3 delta = b.subtract(a);
        double length = delta.length();
        if (length < 1.0e-4) {
            return true;
        }
        int samples = (int) Math.ceil(length / SAMPLE);
        for (int i = 1; i <= samples; i++) {
            if (!free(player, a.add(delta.scale((double) i / samples)))) {
                return false;
            }
        }
        int parts = (int) Math.ceil(length / step.get());
        for (int i = 1; i <= parts; i++) {
            out.add(a.add(delta.scale((double) i / parts)));
        }
        return true;
    }

    private static boolean free(LocalPlayer player, Vec3 at) {
        AABB box = player.getBoundingBox().move(at.subtract(player.position()));
        return player.level().noCollision(player, box);
    }
}
