// Stand-in for the host (Fabric): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.loader.api;

/** A loaded mod, as its fabric.mod.json describes it. */
public final class ModContainer {
    private final Metadata metadata;

    ModContainer(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() { return metadata; }

    public record Metadata(String getId, String getName, Version getVersion) { }

    public record Version(String getFriendlyString) { }
}
