package nz.telnevio.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import nz.telnevio.config.ConfigMigrations;
import nz.telnevio.event.EventBus;
import nz.telnevio.setting.Setting;

/**
 * A module whose implementation is not constructed up front. Name, category, description and the
 * settings schema come from a {@link PayloadModuleDescriptor}; the real module is built by an
 * {@code implementationFactory} the first time it is needed (on enable, on {@link #load()}, or at
 * attach time for always-on modules).
 *
 * <p>Until then this module exposes shell settings reconstructed from the schema. Once the
 * implementation exists, {@link #groups()}, {@link #allSettings()} and {@link #setting(String)} delegate
 * to it. Saved values that arrive before construction are held in {@link #pendingSettings} and applied
 * to the implementation's settings when it is constructed.
 */
public final class LazyPayloadModule extends Module {
    /**
     * Called only until it succeeds. A throw or a null result leaves the implementation unset, so
     * the next trigger calls it again.
     */
    private final Supplier<? extends Module> implementationFactory;
    /**
     * Optional warm-up run on the background executor before the implementation is constructed. Null
     * when none was supplied.
     */
    private final Runnable prefetch;
    /**
     * Null until the factory succeeds; once set it is never cleared, so every delegating method
     * switches over for good.
     */
    private Module implementation;
    /** The bus this shell is attached to, handed on to the implementation once it exists. */
    private EventBus bus;
    /** Shell settings reconstructed from the descriptor schema, by key. */
    private final Map<String, Setting<?>> shellSettings = new LinkedHashMap<>();
    /** Extra schema settings that belong to no group but are listed by {@link #allSettings()}. */
    private final List<Setting<?>> extraSettings = new ArrayList<>();
    /** Values received for this module while the implementation is not yet loaded, applied at first load. */
    private JsonObject pendingSettings;
    /** Keys whose saved value the shell could not represent; editing the shell clears the marker. */
    private final Set<String> opaque = new HashSet<>();
    /** Whether an enable is still wanted once the background prefetch finishes. */
    private boolean enableWanted;
    /** A background prefetch is in flight (gates the async path to one load per module). */
    private boolean loading;
    /** Where the prefetch runs and where the enable resumes afterwards. */
    private static volatile Executor background, foreground;
    /** Called when the prefetch or the construction of the implementation fails. */
    private static volatile BiConsumer<Module, Throwable> loadFailureHandler = (m, e) -> {};

    public LazyPayloadModule(PayloadModuleDescriptor descriptor, Supplier<? extends Module> implementationFactory) {
        this(descriptor, implementationFactory, null);
    }

    /**
     * The descriptor's alwaysOn flag goes to the shell. The shell's settings follow the schema's
     * order, and with a null schema only the intrinsic ones exist.
     */
    public LazyPayloadModule(PayloadModuleDescriptor descriptor, Supplier<? extends Module> implementationFactory,
                             Runnable prefetch) {
        super(descriptor.name(), descriptor.category(), descriptor.description(), descriptor.alwaysOn());
        this.implementationFactory = Objects.requireNonNull(implementationFactory, "implementationFactory");
        this.prefetch = prefetch;

        // Reconstruct the schema's settings as shells so the menu can be shown before the implementation
        // exists. A shell only carries a value; the real module is what runs.
        SettingsSchema schema = descriptor.settings();
        if (schema != null) {
            for (SettingsSchema.Group group : schema.groups()) {
                // group(title) reuses an empty trailing group. A schema group whose entries all
                // fail leaves no empty section; its title is just overwritten by the next group.
                group(group.title());
                for (SettingsSchema.Entry entry : group.settings()) {
                    Setting<?> shell = shellSetting(entry);
                    if (shell != null) add(shell);
                }
            }
            for (SettingsSchema.Entry entry : schema.extra()) {
                Setting<?> shell = shellSetting(entry);
                if (shell != null) {
                    // Extras bypass add(), so they need their own listener to reach the change
                    // listeners.
                    shell.addListener(this::fireChanged);
                    extraSettings.add(shell);
                }
            }
        }
    }

    /** Instantiates one schema entry as a shell, or null if malformed or a duplicate key (kept unambiguous). */
    private Setting<?> shellSetting(SettingsSchema.Entry entry) {
        final Setting<?> shell;
        try {
            // Only RuntimeException is caught. An Error from instantiate() still propagates out of
            // the constructor.
            shell = entry.instantiate();
        } catch (RuntimeException malformed) {
            return null; // one malformed declaration must not break the whole menu
        }
        // The first declaration of a key wins. A duplicate is neither grouped, listed nor saved.
        if (shellSettings.putIfAbsent(shell.key(), shell) != null) return null; // duplicate key
        // Editing a shell makes its value authoritative over the saved one.
        shell.addListener(() -> opaque.remove(shell.key()));
        return shell;
    }

    /**
     * Sets where the prefetch runs ({@code background}) and where the enable resumes afterwards
     * ({@code foreground}). Until both are set, enabling loads the implementation synchronously.
     */
    public static void asyncLoader(Executor background, Executor foreground) {
        // These are two separate volatile writes. A reader that sees only one of them set takes
        // the synchronous path.
        LazyPayloadModule.background = background;
        LazyPayloadModule.foreground = foreground;
    }

    @Override
    public void attach(EventBus bus) {
        // The bus is stored before the always-on branch so that implementation() can attach the
        // module it constructs.
        super.attach(bus);
        this.bus = bus;
        // Construction errors here are thrown out of attach() rather than reported through the
        // failure handler. An implementation built earlier by load() had no bus and is attached
        // first.
        if (implementation != null) implementation.attach(bus);
        if (isAlwaysOn()) implementation().setEnabled(true); // always-on has no enable trigger; arm it now
    }

    /** Sets the receiver of implementation load failures. */
    public static void onLoadFailure(BiConsumer<Module, Throwable> handler) {
        loadFailureHandler = Objects.requireNonNull(handler, "handler");
    }

    /**
     * Constructs the implementation now if not already, without enabling it — for code that needs a
     * typed handle before the module toggles. Returns {@code false} (after reporting) on failure.
     */
    public boolean load() {
        // An existing implementation returns without reporting anything.
        if (implementation != null) return true;
        try {
            implementation();
            return true;
        } catch (RuntimeException | LinkageError e) {
            loadFailureHandler.accept(this, e);
            return false;
        }
    }

    @Override
    public void setEnabled(boolean on) {
        // Each field is read once, so both null checks see the same pair.
        Executor bg = background, fg = foreground;
        if (on && implementation == null && bg != null && fg != null) {
            // Defer enabling until the background prefetch has finished, then resume on the foreground.
            enableWanted = true;
            // A repeated enable during the prefetch only renews the wish. The pending task will
            // finish it.
            if (loading) return;
            loading = true;
            // Any Throwable from the prefetch is captured, not thrown on the background thread,
            // and is handed to the foreground.
            bg.execute(() -> {
                Throwable err = null;
                try {
                    if (prefetch != null) prefetch.run();
                } catch (Throwable t) {
                    err = t;
                }
                final Throwable failure = err;
                // The flags and the actual enable are changed on the foreground executor, never on
                // the background thread.
                fg.execute(() -> finishAsyncEnable(failure)); // null failure = good, non-null = bad
            });
            return;
        }
        // Reached when no async loader is set.
        if (on && implementation == null) {
            // Synchronous swap-in (when no async loader is configured): a load failure leaves the module off.
            if (!load()) return;
            super.setEnabled(true);
            implementation.setEnabled(true);
            return;
        }
        // The implementation exists but the shell is off.
        if (on && !isEnabled()) {
            super.setEnabled(true);
            implementation.setEnabled(true);
            return;
        }

        // Clearing the wish makes a still-pending finishAsyncEnable() do nothing.
        if (!on) this.enableWanted = false;
        // The implementation is switched off before the shell.
        if (!on && isEnabled() && implementation != null) {
            implementation.setEnabled(false);
        }
        super.setEnabled(on);
    }

    /** Resumes an async enable once the prefetch finished; a null {@code failure} means good. */
    private void finishAsyncEnable(Throwable failure) {
        // Cleared before the checks, so a later enable can start a new prefetch even after a
        // failure.
        loading = false;
        if (!enableWanted) return; // turned off again while the prefetch ran
        // A failed prefetch never calls the factory, and the module stays off.
        if (failure != null) {
            loadFailureHandler.accept(this, failure);
            return;
        }
        if (!load()) return; // construction failed; load() already reported it
        super.setEnabled(true);
        implementation.setEnabled(true);
    }

    /** The implementation, or {@code null} if not loaded yet. */
    public Module implementationIfLoaded() { return implementation; }

    /**
     * The implementation cast to {@code view}, or {@code null} if not loaded yet or it is not a
     * {@code view}.
     */
    public <T> T implementationIfLoaded(Class<T> view) {
        // isInstance(null) is false, so this also covers the unloaded case.
        return view.isInstance(implementation) ? view.cast(implementation) : null;
    }

    /**
     * Restores saved settings. When the implementation is live, applies {@code settings} to it;
     * otherwise holds them in {@link #pendingSettings} to be applied when it is constructed, and loads
     * them into the shells meanwhile.
     */
    public void restoreSettings(JsonObject settings) {
        // Marks from an earlier restore must not survive into this one.
        opaque.clear();
        if (implementation != null) {
            // The values are applied directly, so nothing is held for later.
            pendingSettings = null;
            if (settings != null) applySaved(implementation, settings);
        } else {
            // A deep copy keeps later edits to the caller's object out of the held values.
            pendingSettings = settings == null ? null : settings.deepCopy();
            if (pendingSettings == null) return;
            for (Setting<?> shell : shellSettings.values()) {
                JsonElement value = ConfigMigrations.savedValue(pendingSettings, shell);
                if (value == null) continue;
                // If fromJson() notifies listeners, that happens before the mark below is set, so
                // the shell's own listener cannot clear it.
                shell.fromJson(value);
                // The round trip fails when the shell cannot reproduce the saved element, for
                // example a value it clamps or rejects. The saved value is then kept verbatim.
                if (!value.equals(shell.toJson())) opaque.add(shell.key());
            }
        }
    }

    /** The values to persist for this module. */
    public JsonObject savedSettings() {
        JsonObject result = new JsonObject();
        if (implementation != null) {
            // Once live, only the implementation's values count; nothing is held anymore.
            for (Setting<?> setting : implementation.allSettings()) result.add(setting.key(), setting.toJson());
            return result;
        }
        // Keep the held saved values, overridden by every shell whose value it can represent.
        if (pendingSettings != null) result = pendingSettings.deepCopy();
        for (Setting<?> shell : shellSettings.values()) {
            // Shells with no saved value are written too, at their current value.
            if (!opaque.contains(shell.key())) result.add(shell.key(), shell.toJson());
        }
        return result;
    }

    /**
     * The implementation's groups once it is present, else the shell groups reconstructed from the
     * descriptor schema.
     */
    @Override
    public List<List<Setting<?>>> groups() {
        return implementation == null ? super.groups() : implementation.groups();
    }

    @Override
    public String groupTitle(int group) {
        return implementation == null ? super.groupTitle(group) : implementation.groupTitle(group);
    }

    @Override
    public List<Setting<?>> allSettings() {
        if (implementation != null) return implementation.allSettings();
        // Returns the base list without copying when there are no extras.
        if (extraSettings.isEmpty()) return super.allSettings();
        List<Setting<?>> all = new ArrayList<>(super.allSettings());
        all.addAll(extraSettings);
        return all;
    }

    @Override
    public Setting<?> setting(String name) {
        return implementation == null ? super.setting(name) : implementation.setting(name);
    }

    private Module implementation() {
        if (implementation != null) return implementation;
        // A null from the factory throws here, and load() reports it.
        Module constructed = Objects.requireNonNull(implementationFactory.get(), "payload implementation");
        // The comparison ignores case. A mismatch throws before anything is stored, so the held
        // values stay for the next attempt.
        if (!name().equalsIgnoreCase(constructed.name())) {
            throw new IllegalStateException("payload module name mismatch: expected " + name()
                    + ", got " + constructed.name());
        }
        // Set before the listener, the attach and applyHeld, so a re-entrant call returns this
        // instance instead of building a second one.
        implementation = constructed;
        constructed.addChangeListener(this::fireChanged);
        // Attach to the bus if this shell is already attached.
        if (bus != null) constructed.attach(bus);
        // Applied after attaching. Each fromJson() may already fire change listeners through the
        // implementation.
        applyHeld(constructed);
        return constructed;
    }

    /**
     * Applies the held values (edited shells first, else {@link #pendingSettings}) onto {@code impl}, so
     * the real module comes up with its remembered values. Afterwards nothing is held any more.
     */
    private void applyHeld(Module impl) {
        for (Setting<?> instance : impl.allSettings()) {
            Setting<?> shell = shellSettings.get(instance.key());
            final JsonElement value;
            // A shell decides only if it exists and was not marked opaque.
            if (shell != null && !opaque.contains(instance.key())) {
                // A representable shell decides; a shell left at its default leaves the implementation's own.
                value = shell.isDefaultValue() ? null : shell.toJson();
            } else {
                // This branch covers implementation-only keys and values the shell could not
                // represent.
                value = pendingSettings == null ? null : ConfigMigrations.savedValue(pendingSettings, instance);
            }
            if (value != null) instance.fromJson(value);
        }
        pendingSettings = null;
        opaque.clear();
    }

    /**
     * Settings with no saved value keep their current value.
     */
    private static void applySaved(Module implementation, JsonObject settings) {
        for (Setting<?> setting : implementation.allSettings()) {
            JsonElement saved = ConfigMigrations.savedValue(settings, setting);
            if (saved != null) setting.fromJson(saved);
        }
    }

    /** Fires the implementation's deferred enable hooks once the enable chain has settled. */
    void runDeferredHooks() {
        if (implementation != null) Module.runDeferredHooks(List.of(implementation));
    }
}
