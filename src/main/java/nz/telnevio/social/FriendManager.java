package nz.telnevio.social;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-local friends — a plain data set. Persistence is handled by the caller and pushed in
 * through {@link #load} / {@link #setOnChange}.
 * <p>
 * Names are normalised to lowercase, so lookups are case-insensitive. Lookups are set-backed and
 * cache the answer per name, so asking "is X a friend?" repeatedly is a map hit.
 */
public final class FriendManager {

    private final Set<String> friends = new LinkedHashSet<>();
    /**
     * Keyed by the name exactly as asked, so "Bob" and "bob" are cached separately, though both
     * resolve to the same lowercased friend. Cleared on every change.
     */
    private final Map<String, Boolean> answers = new ConcurrentHashMap<>();
    private static final int ANSWERS_LIMIT = 1024;
    private Runnable onChange = () -> {};

    public void setOnChange(Runnable onChange) {
        // Null installs a no-op rather than storing null.
        this.onChange = onChange == null ? () -> {} : onChange;
    }

    /**
     * Restore from persisted state. Replaces the set WITHOUT firing {@code onChange} — loading is
     * not an edit, so it must not rewrite the file it was just read from.
     */
    public void load(Collection<String> names) {
        friends.clear();
        for (String name : names) {
            // Locale.ROOT keeps lowercasing independent of the default locale. Names that differ
            // only in case collapse to one entry.
            friends.add(name.toLowerCase(Locale.ROOT));
        }
        // Cached answers may disagree with the new set, so they are dropped as well.
        answers.clear();
    }

    /** @return true if it was added (false if already a friend). */
    public boolean add(String name) {
        boolean added = friends.add(name.toLowerCase(Locale.ROOT));
        if (added) {
            answers.clear();
            onChange.run();
        }
        return added;
    }

    /** @return true if it was removed (false if it wasn't one). */
    public boolean remove(String name) {
        boolean removed = friends.remove(name.toLowerCase(Locale.ROOT));
        if (removed) {
            answers.clear();
            onChange.run();
        }
        return removed;
    }

    public boolean isFriend(String name) {
        // A null name or an empty set answers false without touching the cache.
        if (name == null || friends.isEmpty()) return false;
        Boolean known = answers.get(name);
        if (known != null) return known;

        boolean answer = friends.contains(name.toLowerCase(Locale.ROOT));
        // The whole cache is dropped at 1024 entries rather than evicting one. Answers are
        // recomputed on a miss, so this costs only lookups.
        if (answers.size() >= ANSWERS_LIMIT) answers.clear(); // keeps the cache bounded
        answers.put(name, answer);
        return answer;
    }

    public Set<String> all() {
        // A snapshot that later changes do not affect. Its iteration order is unspecified and need
        // not match insertion order.
        return Set.copyOf(friends);
    }

    public int size() {
        return friends.size();
    }

}
