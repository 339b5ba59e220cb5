// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(String path, Properties properties) {
        super(path, properties);
    }
}
