// Stand-in for the host (Fabric): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.api;

/** A mod's client entry point; the host calls it once at start. */
public interface ClientModInitializer {
    void onInitializeClient();
}
