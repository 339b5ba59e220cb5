// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A player: profile, inventory (the main hand is the selected slot), abilities, hunger and attack cooldown. */
public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private int attackStrengthTicker;
    public AbstractContainerMenu containerMenu;
    /** The system messages shown to this player, in order. */
    public final List<Component> systemMessages = new ArrayList<>();

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.uuid = profile.id();
        this.containerMenu = new InventoryMenu(inventory);
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
    }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public Component getName() { return Component.literal(profile.name()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    public void sendSystemMessage(Component message) { systemMessages.add(message); }

    /** Ticks between full-strength attacks with the held item. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0 / getAttributeValue(Attributes.ATTACK_SPEED));
    }

    /** How charged the next attack is, 0 to 1. */
    public float getAttackStrengthScale(float partial) {
        return Math.max(0, Math.min(1, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** The critical-hit sparks on {@code target}; the stand-in draws none. */
    public void crit(Entity target) {
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().getDestroySpeed(state) > 1.0F;
    }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }
    public double entityInteractionRange() { return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE); }

    public boolean isModelPartShown(PlayerModelPart part) { return true; }

    public void closeContainer() { containerMenu = new InventoryMenu(inventory); }
}
