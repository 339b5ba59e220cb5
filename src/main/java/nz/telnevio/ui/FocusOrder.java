package nz.telnevio.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Keyboard navigation across the elements the UI has on screen this frame. The render pass
 * {@link #add registers} each focusable item; navigation walks that recorded order, sorted stably
 * by group. Generic over the id type.
 * <p>
 * Per-frame storage is PARALLEL ARRAYS — ids and group keys in one pair of buffers that survive
 * across frames, rather than a fresh object per item per frame.
 *
 * @param <T> the id type
 */
public final class FocusOrder<T> {

    // Parallel arrays, grown by doubling — no object per item per frame.
    private Object[] ids = new Object[64];
    /**
     * Always the same length as ids; both grow together in add.
     */
    private int[] groups = new int[64];
    private int count;
    private boolean inOrder = true; // groups arrived non-decreasing — order() can skip the sort

    // Tab order, computed lazily and shared between every query until the next add() or begin().
    private int[] order;

    /**
     * Survives begin(), so focus carries into the next frame as long as an equal id is registered
     * again.
     */
    private T focused; // null = none
    private boolean visible;

    // Focus-reveal scroll: a newly FOCUSED item is reported for exactly one frame so the page can
    // scroll it into view, then cleared — transient, not latched, so a manual scroll is never
    // fought afterwards.
    private T reveal;
    private T pendingReveal;

    /** Start a fresh pass: register this frame's focusable items afresh. */
    public void begin() {
        // Let the elements go rather than keeping every screen's rows reachable across frames.
        Arrays.fill(ids, 0, count, null);
        count = 0;
        inOrder = true;
        order = null;
        // A focus request in frame N becomes reveal for frame N+1 only. The following begin
        // replaces it with null unless focus was requested again.
        reveal = pendingReveal;
        pendingReveal = null;
    }

    /** Register a focusable item (id + group/section key). */
    public void add(T id, int group) {
        if (count == ids.length) {
            // Capacity starts at 64, so doubling never stays at zero.
            ids = java.util.Arrays.copyOf(ids, count * 2);
            groups = java.util.Arrays.copyOf(groups, count * 2);
        }
        // One decrease anywhere is enough to require the sort.
        if (count > 0 && group < groups[count - 1]) inOrder = false;
        ids[count] = id;
        groups[count] = group;
        count++;
        order = null;
    }

    /** Tab order as indices into the parallel arrays — stable sort by group, cached. */
    private int[] order() {
        if (order == null) {
            int[] idx = new int[count];
            for (int i = 0; i < count; i++) idx[i] = i;
            if (!inOrder) {
                Integer[] boxed = new Integer[count];
                for (int i = 0; i < count; i++) boxed[i] = i;
                // Arrays.sort on objects is guaranteed stable, so items in one group keep
                // registration order: groups [2, 1, 2] give order [1, 0, 2].
                Arrays.sort(boxed, (a, b) -> Integer.compare(groups[a], groups[b])); // stable
                for (int i = 0; i < count; i++) idx[i] = boxed[i];
            }
            order = idx;
        }
        return order;
    }

    @SuppressWarnings("unchecked")
    private T id(int position) {
        // position indexes tab order, not registration order.
        return (T) ids[order()[position]];
    }

    private int group(int position) {
        return groups[order()[position]];
    }

    public T focused() {
        return focused;
    }

    public boolean visible() {
        return visible;
    }

    public boolean isFocused(T id) {
        // A hidden ring reports nothing focused, even though the id is remembered.
        return visible && focused != null && Objects.equals(focused, id);
    }

    /** Dismiss the focus ring (Esc) without forgetting the last item — Tab re-shows from it. */
    public void hide() {
        visible = false;
    }

    /** A direct focus request (mouse, Tab, a binding) — re-shows if hidden, and schedules the item
     *  to be revealed on the next frame. */
    public void focus(T id) {
        focused = id;
        // Focusing null hides the ring.
        visible = id != null;
        pendingReveal = id;
    }

    /** The item to scroll into view this frame (non-null for exactly one frame after a focus request). */
    public T reveal() {
        return reveal;
    }

    public int count() {
        return count;
    }

    /** The group key of the focused item, or MIN_VALUE when nothing is focused. */
    public int focusedGroup() {
        int index = positionOfFocused();
        // An item whose group really is MIN_VALUE cannot be told apart from no focus.
        return index < 0 ? Integer.MIN_VALUE : group(index);
    }

    private int positionOfFocused() {
        // Linear scan by equals. If an id is registered twice, its first tab position wins, and an
        // id not registered this frame counts as unfocused.
        for (int i = 0; i < count; i++) if (Objects.equals(id(i), focused)) return i;
        return -1;
    }

    /**
     * Move focus by {@code delta} within the recorded order (+1/-1), wrapping. With nothing
     * focused yet, +1 lands on the first item and -1 on the last. No-op when there are none.
     *
     * @return true if focus moved (so the caller can consume the keypress)
     */
    public boolean step(int delta) {
        if (count == 0) return false;
        int index = positionOfFocused();
        if (index < 0) {
            // Also taken when the focused id was not registered this frame.
            focus(id(delta > 0 ? 0 : count - 1));
        } else {
            // floorMod keeps the wrap non-negative: index 0 with delta -1 among 5 items lands on
            // 4.
            focus(id(Math.floorMod(index + delta, count)));
        }
        return true;
    }

    /**
     * Step ±1 WITHIN the focused item's group (section) — Up/Down move line to line and stop at
     * the section edge instead of leaping into the next one. With nothing focused it starts like
     * {@link #step}; at the edge it stays put (consumed, so the key does not wander elsewhere).
     *
     * @return true if the key was consumed
     */
    public boolean stepInGroup(int delta) {
        int index = positionOfFocused();
        if (index < 0) return step(delta);
        int next = index + delta;
        // At the edge the current item is focused again, which still schedules a reveal and
        // re-shows the ring.
        T target = next >= 0 && next < count && group(next) == group(index) ? id(next) : id(index);
        focus(target);
        return true;
    }

    /** Focus the LAST item of the focused group (toward the end) or its FIRST (toward the start). */
    public boolean edge(boolean towardEnd) {
        int index = positionOfFocused();
        // With nothing focused, toward the end lands on the last item and toward the start on the
        // first.
        if (index < 0) return step(towardEnd ? -1 : 1);
        int step = towardEnd ? 1 : -1;
        int target = index;
        while (target + step >= 0 && target + step < count && group(target + step) == group(index)) {
            target += step;
        }
        focus(id(target));
        return true;
    }

    /**
     * Move focus into the NEXT (+1) / PREVIOUS (-1) group, wrapping. Position within the group
     * carries over, clamped to the target's length. With nothing focused it behaves like
     * {@link #step}.
     *
     * @return true if the key was consumed
     */
    public boolean stepGroup(int delta) {
        int index = positionOfFocused();
        if (index < 0) return step(delta);
        // The distinct groups in order, and which one has focus.
        java.util.List<Integer> groups = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Tab order is sorted by group, so each group is one contiguous run and this list
            // holds each key once.
            if (groups.isEmpty() || groups.get(groups.size() - 1) != group(i)) groups.add(group(i));
        }
        int current = group(index);
        // Wraps like step: from the first group, -1 goes to the last.
        int target = groups.get(Math.floorMod(groups.indexOf(current) + delta, groups.size()));
        // Keep the in-group position (how many steps from where you sit in the CURRENT group) and
        // apply it to the target group, clamped to its size.
        int from = 0;
        for (int i = index - 1; i >= 0 && group(i) == current; i--) from++;
        int first = -1;
        int size = 0;
        for (int i = 0; i < count; i++) if (group(i) == target) {
            if (first < 0) first = i;
            size++;
        }
        // first is never -1, because the target came from the registered groups. Position 3
        // carried into a 2-item group lands on its second item.
        focus(id(first + Math.min(from, size - 1)));
        return true;
    }
}
