// Stand-in for the host (authlib): not the real class; only the members this project calls, written from its callers.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;

import java.util.Collection;

/** Profile properties by name. */
public final class PropertyMap {
    private final ImmutableMultimap<String, Property> properties;

    public PropertyMap(ImmutableMultimap<String, Property> properties) {
        this.properties = properties;
    }

    public Collection<Property> get(String name) {
        return properties.get(name);
    }
}
