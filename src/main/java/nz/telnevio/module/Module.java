package nz.telnevio.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import nz.telnevio.event.EventBus;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.Setting;

/**
 * A user-toggleable feature. Owns its {@link Setting}s, its enabled state, and the event subscriptions
 * it installs while enabled (via {@link #on}, automatically registered/removed on enable/disable).
 *
 * <p>A module may host a {@linkplain #legacy legacy} implementation. While {@link #legacyActive()} is
 * true, the legacy runs instead of this module's subscriptions, and the displayed option page is
 * composed from the legacy header and the legacy module's groups.
 */
public abstract class Module {
    private final String name;
    private final Category category;
    private final String description;
    private final boolean alwaysOn;

    /** Groups of settings (order of insertion is display order). */
    private final List<List<Setting<?>>> groups = new ArrayList<>();
    /** Display title for each group, parallel to {@link #groups}; null where the group carries none. */
    private final List<String> groupTitles = new ArrayList<>();

    /** Subscriptions this module installs for the duration it is enabled. */
    private final List<EventBus.Subscription<?>> subscriptions = new ArrayList<>();

    /** Fired whenever a setting is changed. */
    private final List<Runnable> changeListeners = new ArrayList<>();

    /** Fired when the module is toggled on or off. */
    private final List<Consumer<Module>> toggleListeners = new ArrayList<>();

    // Intrinsic settings shared by every module.
    private final KeybindSetting keybind = new KeybindSetting("Keybind", -1);
    private final BoolSetting disableOnKeyRelease = new BoolSetting("Disable on key release", false);
    private final BoolSetting visible = new BoolSetting("Show in module list", true);

    private EventBus bus;
    private boolean enabled;

    // ----- optional legacy implementation -------------------------------------------------------
    /** The legacy binding, or null when this module has none. */
    private Module legacy;
    /** Whether the legacy implementation should serve now. */
    private BooleanSupplier useLegacy = () -> false;
    /** Settings to surface ahead of the legacy implementation's options. */
    private List<Setting<?>> legacyHeader = List.of();
    /** Names of legacy settings left out of the composed legacy page. */
    private Set<String> legacyHidden = Set.of();
    /** Whether the legacy runs alongside this module regardless of {@link #useLegacy}. */
    private boolean legacyAlongside;
    /** Whether this module's subscriptions are currently registered on the bus. */
    private boolean subscribed;
    /** Optional predicate that may refuse an enable. */
    private Predicate<Module> enableGuard;
    /** While set, enable hooks are postponed until {@link #runDeferredHooks} runs them. */
    private static boolean hooksDeferred;
    private boolean pendingEnable;

    protected Module(String name, Category category, String description) {
        this(name, category, description, false);
    }

    protected Module(String name, Category category, String description, boolean alwaysOn) {
        this.name = name;
        this.category = category;
        this.description = description;
        this.alwaysOn = alwaysOn;
        // setEnabled() returns early for always-on modules, so they stay on and never run
        // onEnable() through it.
        this.enabled = alwaysOn; // always-on modules have no meaningful off state
        keybind.describe("Press this key in game (with no menu open) to toggle the module. Esc or Backspace clears it.");
        disableOnKeyRelease.describe("Only enabled while the key is held.").visibleWhen(keybind::isBound);
        visible.describe("Show this module in the HUD module list while it is on.");
        // Changes to the intrinsic settings notify the change listeners too.
        keybind.addListener(this::fireChanged);
        disableOnKeyRelease.addListener(this::fireChanged);
        visible.addListener(this::fireChanged);
    }

    /** Starts a new anonymous settings group. */
    protected final void group() { group(null); }

    /** Starts a new settings group carrying an explicit {@code title} (shown as its section heading). */
    protected final void group(String title) {
        if (groups.isEmpty() || !groups.get(groups.size() - 1).isEmpty()) {
            groups.add(new ArrayList<>());
            groupTitles.add(title);
        } else {
            // Reuse the still-empty trailing group rather than leaving an empty one behind — a leading
            // group() followed by group(title) is how a module titles its first section, and that would
            // otherwise produce a spurious empty group.
            groupTitles.set(groups.size() - 1, title);
        }
    }

    /**
     * Adds a setting to the current group. Any change to the setting notifies this module's change
     * listeners.
     */
    protected final <S extends Setting<?>> S add(S setting) {
        // add() without a prior group() opens an anonymous group and keeps groupTitles parallel to
        // groups.
        if (groups.isEmpty()) {
            groups.add(new ArrayList<>());
            groupTitles.add(null); // anonymous default group
        }
        groups.get(groups.size() - 1).add(setting);
        // Adding the same setting twice registers this listener twice.
        setting.addListener(this::fireChanged);
        return setting;
    }

    /** Hides {@code targets} while {@code legitMode} is on. */
    protected final void hideWhenLegit(BoolSetting legitMode, Setting<?>... targets) {
        for (Setting<?> target : targets) target.andVisibleWhen(() -> !legitMode.get());
    }

    /** The setting named {@code Legit} if it is a {@link BoolSetting}, else null. */
    public BoolSetting legitSetting() {
        return setting("Legit") instanceof BoolSetting toggle ? toggle : null;
    }

    /** Subscribes {@code handler} to {@code type} for as long as this module is enabled. */
    protected final <E> void on(Class<E> type, Consumer<? super E> handler) {
        // This only records the subscription. One declared while already registered reaches the
        // bus only after the next unsubscribe and subscribe cycle.
        subscriptions.add(new EventBus.Subscription<>(this, type, handler));
    }

    public void attach(EventBus bus) {
        // The legacy is attached first, so it has a bus before this module's subscriptions are
        // synced.
        this.bus = bus;
        if (legacy != null) legacy.attach(bus);
        syncSubscriptions();
    }

    /**
     * (Un)registers this module's declared subscriptions so they are active exactly while the module is
     * enabled and the legacy is not serving. Idempotent.
     */
    private void syncSubscriptions() {
        final boolean shouldSubscribe = enabled && !legacyActive();
        // Without a bus nothing changes and subscribed stays false, so a later attach() registers.
        // The equality check makes repeated calls harmless.
        if (bus == null || shouldSubscribe == subscribed) return;
        subscribed = shouldSubscribe;
        if (shouldSubscribe) subscriptions.forEach(bus::subscribe);
        else subscriptions.forEach(bus::unsubscribe);
    }

    // ----- legacy implementation -----------------------------------------------------------------

    /**
     * Declares the legacy binding. The legacy's settings are keyed as {@code "Legacy: <name>"} so they
     * never collide with this module's keys. The legacy is enabled/disabled by this module and its
     * changes are forwarded to this module's change listeners.
     * @param legacyHeader settings to surface ahead of the legacy implementation's options.
     * @param legacyHidden names of legacy settings left out of the composed legacy page.
     */
    protected final void legacy(Module legacy, BooleanSupplier useLegacy, List<Setting<?>> legacyHeader, String... legacyHidden) {
        this.legacy = legacy;
        this.useLegacy = useLegacy;
        this.legacyHeader = legacyHeader;
        this.legacyHidden = Set.of(legacyHidden);
        // Only the key changes; name() still matches this module's settings for twins, hiding and
        // lookup.
        for (Setting<?> s : legacy.allSettings()) s.keyAs("Legacy: " + s.name());
        legacy.addChangeListener(this::fireChanged);
        // useLegacy may read a setting, so every change re-evaluates whether the legacy should
        // run.
        addChangeListener(this::refreshLegacy);
    }

    /** True when a legacy is bound and {@link #useLegacy} says it should serve. */
    public final boolean legacyActive() {
        return legacy != null && useLegacy.getAsBoolean();
    }

    /** The legacy binding, or null. */
    public final Module legacyModule() { return legacy; }

    /**
     * Runs the legacy alongside this module whenever it is enabled, regardless of {@link #useLegacy}.
     * No-op when this module has no legacy.
     */
    protected final void runLegacyAlongside(boolean value) {
        if (this.legacyAlongside != value) {
            this.legacyAlongside = value;
            refreshLegacy();
        }
    }

    /**
     * Copies this module's current setting values onto the legacy's settings of the same name and
     * class, so the legacy comes up with the user's current tuning. Settings without a twin are skipped.
     */
    protected void syncToLegacy() {
        for (Setting<?> mine : ownSettings()) {
            // Raw type, because mirror() takes a value across two wildcard types.
            Setting twin = legacyTwin(mine);
            if (twin != null) twin.mirror(mine);
        }
    }

    /** The legacy binding's setting of the same name and {@link Class}, or null. */
    private Setting<?> legacyTwin(Setting<?> mine) {
        for (Setting<?> candidate : legacy.allSettings()) {
            // Exact class equality: a subclass of the same setting type is not a twin.
            if (candidate.name().equals(mine.name()) && candidate.getClass() == mine.getClass()) return candidate;
        }
        return null;
    }

    /** Every setting this module declares itself, in declaration order (legacy members excluded). */
    private List<Setting<?>> ownSettings() {
        return groups.stream().flatMap(List::stream).toList();
    }

    /** Enables or disables the legacy to match this module's state and re-syncs the subscriptions. */
    private void refreshLegacy() {
        if (legacy == null) return;
        final boolean legacyShouldRun = enabled && (legacyAlongside || legacyActive());
        // Values are copied before enabling, so the legacy's onEnable() sees the current tuning.
        if (legacyShouldRun) syncToLegacy();
        // The legacy's toggle fires its change listeners, which call this method again. By then
        // the states match, so that second call does not toggle again.
        if (legacy.enabled != legacyShouldRun) legacy.setEnabled(legacyShouldRun);
        syncSubscriptions();
    }

    /** Installs the predicate consulted before each enable. */
    final void guardEnable(Predicate<Module> guard) { this.enableGuard = guard; }

    /** Whether this module may be enabled here and now (always true for an unguarded module). */
    public final boolean mayEnable() {
        return enableGuard == null || enableGuard.test(this);
    }

    /**
     * Enables or disables the module. Enabling subscribes all declared handlers; disabling removes
     * them. Always-on modules ignore this. No-op if the state is unchanged.
     */
    public void setEnabled(boolean enabled) {
        // The state is compared first, so a repeated call fires no hooks or listeners.
        if (alwaysOn || enabled == this.enabled) return;
        // A refused enable is a silent no-op: neither the bus, the legacy toggle, nor the enable hook run.
        if (enabled && !mayEnable()) return;
        this.enabled = enabled;
        syncSubscriptions(); // register/unregister the declared handlers (a no-op when gated by legacy)
        refreshLegacy(); // mirror into a legacy nested under this module (no-op if none / gated off)
        if (enabled) {
            // Deferring records the enable; runDeferredHooks() later runs onEnable() only if the
            // module is still on.
            if (hooksDeferred) pendingEnable = true; else onEnable();
        } else if (pendingEnable) {
            pendingEnable = false;
        } else {
            onDisable();
        }
        // Toggle listeners run after the hook and before the change listeners.
        toggleListeners.forEach(l -> l.accept(this));
        fireChanged();
    }

    /** Starts postponing enable hooks until {@link #runDeferredHooks} is called. */
    public static void deferHooks() { hooksDeferred = true; }

    public static void runDeferredHooks(Iterable<Module> modules) {
        // Cleared first, so enables triggered from inside an onEnable() run their hooks at once.
        hooksDeferred = false;
        for (Module module : modules) {
            // Only one legacy level is visited: the module and its direct legacy.
            for (Module candidate : module.legacy == null ? List.of(module) : List.of(module, module.legacy)) {
                if (!candidate.pendingEnable) continue;
                candidate.pendingEnable = false;
                if (candidate.enabled) candidate.onEnable();
            }
            // A lazy module's implementation is not its legacy, so it gets its own pass.
            if (module instanceof LazyPayloadModule lazyModule) lazyModule.runDeferredHooks();
        }
    }

    /** Whether this module handles its own key presses; false by default. */
    public boolean ownsKey() { return false; }

    /** Key press hook; does nothing by default. */
    public void keyPressed() {}

    /** Key release hook; does nothing by default. */
    public void keyReleased() {}

    public final void toggle() {
        setEnabled(!enabled);
    }

    /** Called once when the module is enabled (before the toggle listeners). */
    protected void onEnable() {}

    /** Called once when the module is disabled (before the toggle listeners). */
    protected void onDisable() {}

    protected final void fireChanged() {
        changeListeners.forEach(Runnable::run);
    }

    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void addToggleListener(Consumer<Module> listener) {
        toggleListeners.add(listener);
    }

    public String name() { return name; }

    /** The name shown to the user. Defaults to {@link #name()}. */
    public String displayName() { return name; }

    /** An extra note shown with the module, or null for none. */
    public String info() { return null; }

    public Category category() { return category; }

    public String description() { return description; }

    /** Why turning this off is momentarily impossible, or null. Null by default. */
    public String disableWarning() { return null; }

    public boolean isEnabled() { return enabled; }

    public boolean isAlwaysOn() { return alwaysOn; }

    /** True if this module should be listed in its category. A module can override this to false. */
    public boolean listedInCategory() { return true; }

    /** The intrinsic keybind, shared by every module. */
    public KeybindSetting keybind() { return keybind; }

    /** Whether the key acts like a hold (press to enable, release to disable). Shared by every module. */
    public BoolSetting disableOnKeyRelease() { return disableOnKeyRelease; }

    /** Whether this module is drawn in the HUD module list while enabled. Shared by every module. */
    public BoolSetting visible() { return visible; }

    /**
     * A heading for group {@code index}: the explicit one a module gave it, else one inferred from what
     * the group's settings <em>are</em> — a group of colour pickers reads as {@code Colours}, a
     * timing trio as {@code Timing}, and so on; the first group with nothing to infer is
     * {@code General}, any later one {@code Options}.
     */
    public String groupTitle(int index) {
        // While a legacy serves, the displayed page is the composed legacy page, so its titles are used.
        if (legacyActive()) {
            final List<String> titles = new ArrayList<>();
            composedLegacy(titles);
            // An index past the composed page reads as Options.
            return index < titles.size() ? titles.get(index) : "Options";
        }
        // A declared title always wins over inference.
        final String declared = index < groupTitles.size() ? groupTitles.get(index) : null;
        if (declared != null) return declared;
        // An index past the declared groups throws here.
        final List<Setting<?>> group = groups.get(index);
        int colours = 0;
        int targets = 0;
        int timing = 0;
        int look = 0;
        int motion = 0;
        // One setting may count toward several headings.
        for (Setting<?> setting : group) {
            final String name = setting.name().toLowerCase(Locale.ROOT);
            if (setting instanceof ColorSetting || name.contains("colour") || name.contains("color")
                    || name.contains("hue") || name.contains("theme") || name.contains("opacity")
                    || name.contains("brightness")) colours++;
            // Block-targeting selections are not entity targets.
            if ((setting instanceof EntitySelection selection && !selection.isBlocks())
                    || name.equals("players") || name.equals("hostiles") || name.equals("animals")
                    || name.startsWith("ignore") || name.contains("range") || name.contains("target")
                    || name.equals("priority") || name.equals("fov") || name.contains("friends")
                    || name.equals("self") || name.equals("who")) targets++;
            if (name.contains("cps") || name.contains("delay") || name.contains("cooldown")
                    || name.contains("jitter") || name.contains("timing") || name.contains("interval")
                    || name.contains("duration") || name.contains("length") || name.contains("time")) timing++;
            if (name.contains("style") || name.contains("material") || name.contains("size")
                    || name.contains("shape") || name.contains("width") || name.contains("glow")
                    || name.contains("outline") || name.contains("fill") || name.contains("look")
                    || name.contains("mode")) look++;
            if (name.contains("speed") || name.contains("jump") || name.contains("sprint")
                    || name.contains("strafe") || name.contains("rotation") || name.contains("radius")
                    || name.contains("pace") || name.contains("height")) motion++;
        }
        // A heading needs at least half the group. Example: 2 colour pickers out of 3 give 4 ≥ 3,
        // so Colours; 1 out of 3 gives 2 < 3. An empty group uses threshold 1 and never matches.
        final int threshold = Math.max(1, group.size());
        if (colours * 2 >= threshold) return "Colours";
        if (targets * 2 >= threshold) return "Targets";
        if (timing * 2 >= threshold) return "Timing";
        // This sits before Appearance and Movement, so a first group of looks or motion still
        // reads General.
        if (index == 0) return "General";
        if (look * 2 >= threshold) return "Appearance";
        if (motion * 2 >= threshold) return "Movement";
        return "Options";
    }

    /** The setting groups, in display order (insertion order). Settings within a group are ordered. */
    public List<List<Setting<?>>> groups() {
        return legacyActive() ? composedLegacy(null) : Collections.unmodifiableList(groups);
    }

    /**
     * The legacy page for display: the {@code legacyHeader} first, then every non-empty legacy group in
     * the legacy module's own order, with hidden names left out and same-named settings of this module
     * used in place of the legacy's. When {@code titles} is non-null, each composed group's title is
     * appended in the same step — {@code "General"} for the header, the legacy group's own heading for
     * the rest.
     */
    private List<List<Setting<?>>> composedLegacy(List<String> titles) {
        final List<List<Setting<?>>> out = new ArrayList<>();
        if (!legacyHeader.isEmpty()) {
            // The header list is used as-is, not copied.
            out.add(legacyHeader);
            if (titles != null) titles.add("General");
        }
        final List<List<Setting<?>>> src = legacy.groups();
        for (int group = 0; group < src.size(); group++) {
            final List<Setting<?>> kept = new ArrayList<>();
            for (Setting<?> s : src.get(group)) {
                // Hiding matches the display name exactly.
                if (legacyHidden.contains(s.name())) continue;
                Setting<?> chosen = s;
                for (Setting<?> mine : ownSettings()) { // prefer this module's twin
                    if (mine.name().equals(s.name()) && mine.getClass() == s.getClass()) {
                        chosen = mine;
                        break;
                    }
                }
                // A setting already shown in the header is not repeated further down.
                if (!legacyHeader.contains(chosen)) kept.add(chosen);
            }
            // Empty groups are dropped. The title is taken from the legacy's own index, so titles
            // stay aligned with the groups kept.
            if (!kept.isEmpty()) {
                out.add(kept);
                if (titles != null) titles.add(legacy.groupTitle(group));
            }
        }
        return out;
    }

    /** Every setting this module declares, followed by a nested legacy implementation's settings. */
    public List<Setting<?>> allSettings() {
        final List<Setting<?>> own = ownSettings();
        // Without a legacy, the unmodifiable list from ownSettings() is returned.
        if (legacy == null) return own;
        final List<Setting<?>> all = new ArrayList<>(own);
        all.addAll(legacy.allSettings());
        return all;
    }

    /** Finds a setting by display name across displayed groups and any directly attached legacy. */
    public Setting<?> setting(String name) {
        // The displayed groups are searched first, so while a legacy serves its twins win.
        // allSettings() then catches hidden and legacy-only settings. Matching ignores case, and
        // the first match wins.
        for (List<Setting<?>> group : groups()) {
            for (Setting<?> setting : group) {
                if (setting.name().equalsIgnoreCase(name)) return setting;
            }
        }
        for (Setting<?> setting : allSettings()) {
            if (setting.name().equalsIgnoreCase(name)) return setting;
        }
        return null;
    }

}
