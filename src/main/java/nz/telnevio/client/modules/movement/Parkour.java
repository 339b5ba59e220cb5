package nz.telnevio.client.modules.movement;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.util.Keys;
import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;

/** Jumps for you at the edge of a block, so you only have to steer. */
public final class Parkour extends Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Presses your jump key at the edge instead of jumping directly, so the inputs sent to the server match."));
    private final BoolSetting sprintJump = add(new BoolSetting("Sprint jumps", true)
            .describe("Sprints while jumping gaps for full distance."));
    private boolean sprintHeld;

    public Parkour() {
        super("Parkour", Category.MOVEMENT, "Jumps automatically at ledges so you only need to steer.");
        on(TickEvent.class, x -> tick());
    }

    private void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || !p.onGround()) return;
        if (sprintHeld) { Keys.release(mc.options.keySprint); sprintHeld = false; }
        if (!Motion.movingHorizontally(p)) return;

        // Look ahead along the direction we are moving.
        Vec3 v = p.getDeltaMovement();
        BlockPos ahead = BlockPos.containing(p.getX() + v.x * 4, p.getY() - 0.6, p.getZ() + v.z * 4);
        BlockPos headroom = BlockPos.containing(p.getX(), p.getY() + 2, p.getZ());

        boolean gapAhead = mc.level.isEmptyBlock(ahead);
        boolean headClear = mc.level.isEmptyBlock(headroom);

        if (!gapAhead || !headClear) return;

        if (sprintJump.get()) { Keys.hold(mc.options.keySprint); sprintHeld = true; }
        if (legit.get()) Keys.press(mc.options.keyJump, 1);
        else p.jumpFromGround();
    }

    @Override protected void onDisable() {
        Keys.release(Minecraft.getInstance().options.keySprint);
    }
}
