package nz.telnevio.util;

/**
 * The mapping between hotbar slots and player-inventory menu slots.
 */
public final class HotbarSlots {
    /** Number of hotbar slots. */
    public static final int SIZE = 9;
    /** First menu slot for hotbar slot 0 in the player-inventory menu; slot {@code 36 + i} is hotbar
     *  {@code i}. */
    public static final int FIRST_MENU_SLOT = 36;

    private HotbarSlots() {
    }

    public static boolean isSlot(int hotbarSlot) {
        return hotbarSlot >= 0 && hotbarSlot < SIZE;
    }

    public static int menuSlot(int hotbarSlot) {
        // Throws rather than returning a menu slot outside the hotbar range.
        if (!isSlot(hotbarSlot)) throw new IllegalArgumentException("not a hotbar slot: " + hotbarSlot);
        return FIRST_MENU_SLOT + hotbarSlot;
    }

    /** Which hotbar cell a menu slot is, or -1 if it is not in the hotbar range. */
    public static int fromMenuSlot(int menuSlot) {
        // Menu slot 40 gives hotbar 4. Slot 45 gives 9, which is out of range, so the result is
        // -1.
        int hotbar = menuSlot - FIRST_MENU_SLOT;
        return isSlot(hotbar) ? hotbar : -1;
    }
}
