package nz.telnevio.client.modules.movement;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import nz.telnevio.client.util.Keys;
import nz.telnevio.client.util.Motion;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

public final class Step extends Module {

    private final BoolSetting legit = add(new BoolSetting("Legit", false)
            .describe("Presses your jump key when you walk into a one-block step. Does not change step height."));
    private static final Identifier MODIFIER = Identifier.fromNamespaceAndPath("templenz", "step");

    private final ModeSetting mode = add(new ModeSetting("Mode", List.of("Instant", "Jump"), "Instant")
            .describe("Instant raises your step height so you walk up ledges. Jump hops automatically at one-block ledges, which works on servers that reject step height changes."));
    private final NumberSetting height = add(new NumberSetting("Height", 1.0, 0.6, 3.0, 0.1, " b")
            .describe("Maximum ledge height you can walk up.").visibleWhen(() -> mode.is("Instant")));

    public Step() {
        super("Step", Category.MOVEMENT, "Walk up blocks without jumping, up to the set height.");
        height.addListener(this::apply);
        mode.addListener(this::apply);
        legit.addListener(this::apply);
        hideWhenLegit(legit, mode, height);
        on(TickEvent.class, tick -> { apply(); hop(); });
    }

    private void hop() {
        LocalPlayer player = Minecraft.getInstance().player;
        if ((mode.is("Jump") || legit.get()) && player != null && player.onGround() && player.horizontalCollision
                && !player.isShiftKeyDown() && Motion.wishDirection(player).lengthSqr() > 1.0E-6) {
            if (legit.get()) Keys.press(Minecraft.getInstance().options.keyJump, 1);
            else player.jumpFromGround();
        }
    }

    private void apply() {
        AttributeInstance instance = attribute();
        if (instance != null && isEnabled() && (mode.is("Jump") || legit.get())) instance.removeModifier(MODIFIER);
        else if (instance != null && isEnabled()) {
            instance.addOrUpdateTransientModifier(new AttributeModifier(MODIFIER,
                    Math.max(0, height.get() - instance.getBaseValue()), AttributeModifier.Operation.ADD_VALUE));
        }
    }

    @Override
    protected void onDisable() {
        AttributeInstance instance = attribute();
        if (instance != null) instance.removeModifier(MODIFIER);
    }

    private static AttributeInstance attribute() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : player.getAttribute(Attributes.STEP_HEIGHT);
    }
}
