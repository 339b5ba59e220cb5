package nz.telnevio.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import nz.telnevio.event.EventBus;
import nz.telnevio.setting.Setting;

/**
 * Registry of every registered module.
 *
 * <p>It owns the {@link EventBus} the modules are attached to, and routes any handler error back
 * to the module that threw, so one bad handler disables that module and is reported to the error
 * listeners.</p>
 */
public final class ModuleManager
{
    private final EventBus bus;
    private final List<Module> modules = new ArrayList<>();
    private final List<Consumer<Module>> toggleListeners = new ArrayList<>();
    private final List<BiConsumer<Module, Throwable>> errorListeners = new ArrayList<>();
    private final Map<Class<?>, Object> byType = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();
    private volatile List<Module> shownList;

    private volatile long shownAt;
    private final Map<Category, List<Module>> byCategory = new ConcurrentHashMap<>();
    private volatile String searchedFor;
    private volatile List<Module> searchHits = List.of();
    private volatile String settingsSearchedFor;
    private volatile List<SettingMatch> settingHits = List.of();
    private volatile long settingHitsAt;
    private Predicate<Module> enableGuard;

    public ModuleManager(EventBus bus)
    {
        this.bus = bus;

        // Errors from owners that are not modules are dropped. The module is disabled before the
        // listeners run, so they see it already off.
        bus.setErrorHandler((owner, error) ->
        {
            if (owner instanceof Module module)
            {
                module.setEnabled(false);

                errorListeners.forEach(listener -> listener.accept(module, error));
            }
        });
    }

    /** The bus the modules are attached to. */
    public EventBus bus()
    {
        return bus;
    }

    /** Adds a module and attaches it to the bus. A name already taken, ignoring case, is rejected. */
    public <M extends Module> M register(M module)
    {
        // byName ignores case, so "Fly" is refused once "fly" exists.
        if (byName(module.name()) != null) throw new IllegalArgumentException("Duplicate module name: " + module.name());

        modules.add(module);
        module.guardEnable(enableGuard);
        // Clearing byType also drops cached NONE entries, which would otherwise hide the new
        // module from get().
        byType.clear();
        byCategory.clear();
        // Null never equals a non-null search text, so the next search and settings search rebuild
        // and replace the stale hit lists.
        searchedFor = null;
        settingsSearchedFor = null;
        shownList = null;
        module.attach(bus);
        module.addToggleListener(toggled ->
        {
            // Toggling changes isEnabled, which moduleList filters on.
            shownList = null;

            toggleListeners.forEach(listener -> listener.accept(toggled));
        });

        if (module.visible() != null) module.visible().addListener(() -> shownList = null);

        module.addChangeListener(() -> settingsSearchedFor = null);

        return module;
    }

    /** Every registered module, in registration order. */
    public List<Module> all()
    {
        return Collections.unmodifiableList(modules);
    }

    /** Sets the guard handed to every registered module, and to those registered later. */
    public void setEnableGuard(Predicate<Module> enableGuard)
    {
        // Stored first so modules registered later also receive it.
        this.enableGuard = enableGuard;

        for (Module module : modules) module.guardEnable(enableGuard);
    }

    /** The guard handed to {@link #setEnableGuard}, or {@code null} when none was set. */
    public Predicate<Module> enableGuard()
    {
        return enableGuard;
    }

    /** The module with this name, ignoring case, or {@code null} when there isn't one. */
    public Module byName(String name)
    {
        for (Module module : modules)
        {
            if (module.name().equalsIgnoreCase(name)) return module;
        }

        return null;
    }

    /** The first registered module that is an instance of this type, or {@code null}. */
    public <M extends Module> M get(Class<M> type)
    {
        // ConcurrentHashMap cannot hold null values, so NONE marks a type with no registered
        // module and spares a rescan on every call.
        Object cached = byType.get(type);

        if (cached == null)
        {
            cached = NONE;

            for (Module module : modules)
            {
                if (type.isInstance(module))
                {
                    cached = module;

                    break;
                }
            }

            byType.put(type, cached);
        }

        return cached == NONE ? null : type.cast(cached);
    }

    /** The registered modules of one category, cached until something is registered. */
    public List<Module> inCategory(Category category)
    {
        // Checked first because ConcurrentHashMap.get throws on a null key.
        if (category == null) return List.of();

        List<Module> list = byCategory.get(category);

        if (list == null)
        {
            List<Module> matches = new ArrayList<>();

            for (Module module : modules)
            {
                if (module.category() == category && module.listedInCategory()) matches.add(module);
            }

            // The cached list is immutable, so callers cannot alter what later calls return.
            list = List.copyOf(matches);
            byCategory.put(category, list);
        }

        return list;
    }

    private record Ranked(Module module, int at) { }

    /**
     * Every module whose name contains the text, ranked by where the match starts and then by name.
     * The result is kept until the text changes or a module is registered.
     */
    public List<Module> search(String searchedFor)
    {
        // The cache is keyed on the raw text, before trimming and lowercasing, so "fly" and "Fly "
        // are each built separately.
        if (searchedFor.equals(this.searchedFor)) return searchHits;

        String query = searchedFor.trim().toLowerCase(Locale.ROOT);

        List<Module> hits;

        // A blank query matches nothing rather than every module.
        if (query.isEmpty())
        {
            hits = List.of();
        }
        else
        {
            List<Ranked> ranked = new ArrayList<>();

            for (Module module : modules)
            {
                int index = module.name().toLowerCase(Locale.ROOT).indexOf(query);

                if (index >= 0) ranked.add(new Ranked(module, index));
            }

            // Ranked by match start, then by name: for "sp", "Speed" (0) precedes "AntiSpam" (4).
            ranked.sort(Comparator.comparingInt(Ranked::at).thenComparing(entry -> entry.module().name()));

            hits = ranked.stream().map(Ranked::module).toList();
        }

        // Hits are stored before the text they belong to, so a caller that reads the new text also
        // reads its hits.
        this.searchHits = hits;
        this.searchedFor = searchedFor;

        return hits;
    }

    /** One setting, with the module that owns it. */
    public record SettingMatch(Module module, Setting<?> setting) { }

    private record RankedMatch(SettingMatch match, int at) { }

    /**
     * Every visible setting whose name contains the text, searched across all modules. Settings of
     * modules whose own name already matches the text are left out.
     *
     * <p>Cached for up to a second, or until a module is registered or a module's settings change.</p>
     */
    public List<SettingMatch> searchSettings(String searchedFor)
    {
        long now = System.nanoTime();

        // Reused only for the identical raw text and while at most one second old.
        if (searchedFor.equals(settingsSearchedFor) && now - settingHitsAt <= ROSTER_TTL_NANOS) return settingHits;

        String query = searchedFor.trim().toLowerCase(Locale.ROOT);

        List<SettingMatch> hits;

        if (query.isEmpty())
        {
            hits = List.of();
        }
        else
        {
            List<RankedMatch> ranked = new ArrayList<>();

            for (Module module : modules)
            {
                // Same lowercased contains test that search() uses on module names.
                if (module.name().toLowerCase(Locale.ROOT).contains(query)) continue;

                for (Setting<?> setting : module.allSettings())
                {
                    if (!setting.isVisible()) continue;

                    int at = setting.name().toLowerCase(Locale.ROOT).indexOf(query);

                    if (at >= 0) ranked.add(new RankedMatch(new SettingMatch(module, setting), at));
                }
            }

            // The module name breaks ties between equally named settings of different modules.
            ranked.sort(Comparator.comparingInt(RankedMatch::at)
                    .thenComparing(entry -> entry.match().setting().name())
                    .thenComparing(entry -> entry.match().module().name()));

            hits = ranked.stream().map(RankedMatch::match).toList();
        }

        this.settingHits = hits;
        this.settingHitsAt = now;
        this.settingsSearchedFor = searchedFor;

        return hits;
    }

    /** The longest a cached list is reused before it is built again. */
    private static final long ROSTER_TTL_NANOS = 1_000_000_000L;

    /** The enabled, visible modules that are not always on, with the longest name first. */
    public List<Module> moduleList()
    {
        // Read the volatile field once, so an invalidation from a toggle between the check and the
        // return cannot make this return null.
        List<Module> shownList = this.shownList;
        long now = System.nanoTime();

        // nanoTime values are compared by difference, which stays correct across wraparound.
        if (shownList == null || now - shownAt > ROSTER_TTL_NANOS)
        {
            shownAt = now;

            // reversed() applies only to the length comparator, so names of equal length stay in
            // ascending order: "AutoTotem" (9) comes before "Sprint" (6), and "Flight" before
            // "Sprint".
            shownList = modules.stream()
                    .filter(module -> module.isEnabled() && !module.isAlwaysOn() && module.visible().get())
                    .sorted(Comparator.<Module>comparingInt(module -> module.name().length()).reversed()
                            .thenComparing(Module::name))
                    .toList();

            this.shownList = shownList;
        }

        return shownList;
    }

    public void addToggleListener(Consumer<Module> consumer)
    {
        toggleListeners.add(consumer);
    }

    public void removeToggleListener(Consumer<Module> consumer)
    {
        toggleListeners.remove(consumer);
    }

    public void addErrorListener(BiConsumer<Module, Throwable> consumer)
    {
        errorListeners.add(consumer);
    }
}
