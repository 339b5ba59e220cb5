package nz.telnevio.client.hud;

import java.util.List;

import nz.telnevio.anim.Spring;

/**
 * One independently positioned HUD element, gathered by the overlay into one
 * update/spring/draw pass.
 */
interface HudWidget {
    /**
     * Used as the layout key and the hud.<id>.* config stem, so it must be unique and must not
     * change.
     */
    String id();

    /** Edit-mode name. */
    String title();

    /** Measure and advance state before the springs step. */
    default void update(HudContext ctx) {
    }

    /** Adds this widget's springs to be advanced this frame. */
    default void springs(List<Spring> out) {
    }

    /** Called after the springs have advanced. */
    default void settled() {
    }

    /** Whether this frame's visibility toggle or content gate allows drawing. */
    default boolean wanted(HudContext ctx) {
        return true;
    }

    /**
     * Widgets reading the player rely on this default; the overlay skips draw() while there is no
     * player.
     */
    default boolean needsPlayer() {
        return true;
    }

    void draw(HudContext ctx);
}
