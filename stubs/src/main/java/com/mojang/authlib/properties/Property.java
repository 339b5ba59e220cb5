// Stand-in for the host (authlib): not the real class; only the members this project calls, written from its callers.
package com.mojang.authlib.properties;

/** A named profile value with an optional signature. */
public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
