// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air", new Item.Properties());
    public static final Item ELYTRA = new Item("elytra", new Item.Properties().durability(432).rarity(Rarity.EPIC));
    public static final Item ENDER_CHEST = new Item("ender_chest", new Item.Properties());
    public static final Item FILLED_MAP = new MapItem("filled_map", new Item.Properties());
    public static final Item FIREWORK_ROCKET = new Item("firework_rocket", new Item.Properties());
    public static final Item SHIELD = new Item("shield", new Item.Properties().durability(336));
    public static final Item TOTEM_OF_UNDYING = new Item("totem_of_undying", new Item.Properties().rarity(Rarity.UNCOMMON));

    private Items() { }
}
