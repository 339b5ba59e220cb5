// Stand-in for the host (authlib): not the real class; only the members this project calls, written from its callers.
package com.mojang.authlib;

import com.google.common.collect.ImmutableMultimap;
import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

/** A player's id, name and signed properties (such as the skin). */
public record GameProfile(UUID id, String name, PropertyMap properties) {
    public GameProfile(UUID id, String name) {
        this(id, name, new PropertyMap(ImmutableMultimap.of()));
    }
}
