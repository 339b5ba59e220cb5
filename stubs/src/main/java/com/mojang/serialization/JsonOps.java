// Stand-in for the host (DataFixerUpper): not the real class; only the members this project calls, written from its callers.
package com.mojang.serialization;

/** Says that values are encoded to and decoded from JSON (gson) trees. */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() { }
}
