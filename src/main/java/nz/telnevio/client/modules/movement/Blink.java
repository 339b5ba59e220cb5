package nz.telnevio.client.modules.movement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.WorldEsp;
import nz.telnevio.event.WorldLeaveEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;

/**
 * Holds your movement packets while on, so the server still sees you where you were; turning it off
 * sends them all at once. The packet hook (PacketSendMixin) asks {@link #hold} for each packet sent.
 */
public final class Blink extends Module {
    private static volatile Blink instance;

    private final List<Packet<?>> held = new ArrayList<>();
    /** Where the server last saw the player, or null when nothing is held back. */
    private Vec3 seen;
    /** Set while the held packets are being sent, so they pass the hook. */
    private boolean releasing;

    public Blink() {
        super("Blink", Category.MOVEMENT,
                "Holds your movement packets, so the server sees you standing still. Turning it off sends them all at once and you arrive where you are.");
        instance = this;
        on(WorldLeaveEvent.class, e -> {
            held.clear();
            seen = null;
        });
    }

    @Override
    protected void onEnable() {
        LocalPlayer p = Minecraft.getInstance().player;
        seen = p == null ? null : p.position();
    }

    @Override
    protected void onDisable() {
        LocalPlayer p = Minecraft.getInstance().player;
        releasing = true;
        try {
            if (p != null) for (Packet<?> packet : held) p.connection.send(packet);
        } finally {
            releasing = false;
            held.clear();
            seen = null;
        }
    }

    /** Keeps {@code packet} back while Blink is on and it is a movement packet; true when it was kept. */
    public static boolean hold(Packet<?> packet) {
        Blink blink = instance;
        if (blink == null || !blink.isEnabled() || blink.releasing || !(packet instanceof ServerboundMovePlayerPacket)) return false;
        blink.held.add(packet);
        return true;
    }

    /** Marks where the server still sees the player. */
    public void collect(List<WorldEsp.Box> boxes) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (!isEnabled() || seen == null || p == null) return;
        double half = p.getBbWidth() / 2.0;
        int rgb = Theme.primary() & 0xFFFFFF;
        boxes.add(new WorldEsp.Box(new AABB(seen.x - half, seen.y, seen.z - half, seen.x + half, seen.y + p.getBbHeight(), seen.z + half),
                0xFF000000 | rgb, 0x40000000 | rgb, 1f));
    }
}
