package nz.telnevio.module;

/** The groups modules are listed under, in menu order. */
public enum Category {
    COMBAT("Combat"),
    HVH("HvH"),
    MOVEMENT("Movement"),
    RENDER("Render"),
    COSMETICS("Cosmetics"),
    WORLD("World"),
    PLAYER("Player"),
    CLIENT("Client");

    private final String displayName;

    Category(String displayName) {
        this.displayName = displayName;
    }

    /** The name shown to the user. */
    public String displayName() { return displayName; }
}
