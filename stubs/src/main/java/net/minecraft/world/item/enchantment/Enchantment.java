// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

/** An enchantment, by its shown name. */
public record Enchantment(String description) {
    private static final String[] NUMERALS = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** Its name with the level in numerals, such as "Sharpness V"; level 1 of a one-level kind still shows "I". */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        String numeral = level >= 1 && level <= NUMERALS.length ? NUMERALS[level - 1] : String.valueOf(level);
        return Component.literal(enchantment.value().description() + " " + numeral);
    }
}
