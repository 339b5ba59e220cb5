// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.core;

/** 16-block sections. */
public final class SectionPos {
    private SectionPos() { }

    public static int blockToSectionCoord(int block) { return block >> 4; }
}
