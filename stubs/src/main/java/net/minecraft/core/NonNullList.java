// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/** A fixed-size list whose empty slots hold a default value instead of null. */
public final class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) {
        this.items = items;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
        return new NonNullList<>(items);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int i) { return (E) items[i]; }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int i, E value) {
        E old = (E) items[i];
        items[i] = Objects.requireNonNull(value);
        return old;
    }

    @Override
    public int size() { return items.length; }
}
