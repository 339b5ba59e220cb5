
package com.mojang.serialization;

/** Says that values are encoded to and decoded from JSON (gson) trees. */
public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() { }
}
