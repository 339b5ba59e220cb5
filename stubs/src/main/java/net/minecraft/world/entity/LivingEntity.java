// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An entity with health, equipment, effects and attributes. */
public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private boolean fallFlying;
    private InteractionHand usingHand;
    private int useTicks;
    private int swingTicks;
    public int hurtTime;
    public int hurtDuration = 10;
    public int deathTime;
    public float yBodyRot;
    public float yHeadRot;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    public void tick() {
        super.tick();
        walkAnimation.update((float) Math.min(1, Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo)) * 4));
        if (hurtTime > 0) hurtTime--;
        if (swingTicks > 0) swingTicks--;
        if (usingHand != null) useTicks++;
        if (isDeadOrDying()) deathTime++;
        effects.values().removeIf(MobEffectInstance::tickDown);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Makes any attribute on demand at its default; the game returns null for one the entity
        // lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Attribute attribute) { return getAttribute(attribute).getValue(); }
    public double getAttributeBaseValue(Attribute attribute) { return getAttribute(attribute).getBaseValue(); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0, amount); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    public boolean isDeadOrDying() { return health <= 0; }
    public float getScale() { return 1.0F; }
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    /** Takes {@code amount} from absorption, then health, and starts the hurt animation. */
    public void hurt(float amount) {
        // Ignores armor, invulnerability ticks and damage sources, unlike the game's hurt.
        float fromAbsorption = Math.min(absorption, amount);
        absorption -= fromAbsorption;
        setHealth(health - (amount - fromAbsorption));
        hurtTime = hurtDuration;
    }

    /** An event the server sent about this entity (see {@link EntityEvent}). */
    public void handleEntityEvent(byte id) {
        // Every other id is ignored here; the game reacts to many more.
        if (id == EntityEvent.DEATH) {
            setHealth(0);
            makePoofParticles();
        }
    }

    /** The cloud shown when it dies; the stand-in draws nothing. */
    public void makePoofParticles() {
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public void startUsingItem(InteractionHand hand) {
        usingHand = hand;
        useTicks = 0;
    }

    public void stopUsingItem() { usingHand = null; }
    public boolean isUsingItem() { return usingHand != null; }
    public ItemStack getUseItem() { return usingHand == null ? ItemStack.EMPTY : getItemInHand(usingHand); }
    public int getTicksUsingItem() { return usingHand == null ? 0 : useTicks; }

    public void swing(InteractionHand hand, int duration, boolean fromServer) { swingTicks = duration; }
    public boolean isSwinging() { return swingTicks > 0; }

    public boolean isFallFlying() { return fallFlying; }
    public void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }
    /**
     * Always false; the game checks for ladders and similar blocks.
     */
    public boolean onClimbable() { return false; }

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        // Fixed 0.42 here; the game also applies the block's jump factor and a sprint boost.
        setDeltaMovement(v.x, 0.42, v.z);
        setOnGround(false);
    }

    /**
     * Replaces any same-kind effect outright; the game keeps the stronger or longer one.
     */
    public void addEffect(MobEffectInstance effect) { effects.put(effect.getEffect(), effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    /** True when no block stands between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
}
