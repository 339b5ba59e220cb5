// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.model;

/** A model drawn from a render state of type S. */
public class Model<S> {
}
