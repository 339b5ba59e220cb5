// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20);
    public static final Attribute ARMOR = new Attribute("armor", 0);
    public static final Attribute ARMOR_TOUGHNESS = new Attribute("armor_toughness", 0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 1);
    public static final Attribute ATTACK_SPEED = new Attribute("attack_speed", 4);
    public static final Attribute STEP_HEIGHT = new Attribute("step_height", 0.6);
    public static final Attribute ENTITY_INTERACTION_RANGE = new Attribute("entity_interaction_range", 3);
    public static final Attribute BLOCK_INTERACTION_RANGE = new Attribute("block_interaction_range", 4.5);

    private Attributes() { }
}
