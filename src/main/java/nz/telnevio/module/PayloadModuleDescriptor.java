package nz.telnevio.module;

import java.util.Objects;

/**
 * Describes a payload-declared module: its name, its category, what it does, whether it is always
 * on, and the schema of its settings, which may be {@code null}.
 */
public record PayloadModuleDescriptor(String name, Category category, String description, boolean alwaysOn,
        SettingsSchema settings)
{
    /**
     * Name, category and description must be non-null; settings may stay null, as the shorter
     * constructors leave it.
     */
    public PayloadModuleDescriptor
    {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(description, "description");
    }

    /** Not always on, and with no settings schema. */
    public PayloadModuleDescriptor(String name, Category category, String description)
    {
        this(name, category, description, false, null);
    }

    public PayloadModuleDescriptor(String name, Category category, String description, boolean alwaysOn)
    {
        this(name, category, description, alwaysOn, null);
    }

    /** This descriptor, now carrying these settings. */
    public PayloadModuleDescriptor withSettings(SettingsSchema settings)
    {
        // Returns a new record; this one keeps its old settings.
        return new PayloadModuleDescriptor(name, category, description, alwaysOn, settings);
    }
}
