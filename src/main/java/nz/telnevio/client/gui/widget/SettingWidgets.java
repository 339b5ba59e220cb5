package nz.telnevio.client.gui.widget;

import java.util.HashMap;
import java.util.Map;

import nz.telnevio.setting.ActionSetting;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ColorSetting;
import nz.telnevio.setting.EntitySelection;
import nz.telnevio.setting.FileSetting;
import nz.telnevio.setting.KeybindSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NamespaceListSetting;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.setting.Setting;
import nz.telnevio.setting.TextSetting;

/**
 * The widget that draws each setting, by setting class.
 *
 * <p>Adding a setting type is one widget and one line here.
 */
public final class SettingWidgets {

    /**
     * Filled only by the static block and only read afterwards.
     */
    private static final Map<Class<?>, SettingWidget<?>> BY_CLASS = new HashMap<>();

    static {
        register(BoolSetting.class, new BoolWidget());
        register(NumberSetting.class, new NumberWidget());
        register(ModeSetting.class, new ModeWidget());
        register(ColorSetting.class, new ColorWidget());
        register(KeybindSetting.class, new KeybindWidget());
        register(TextSetting.class, new TextWidget());
        register(FileSetting.class, new FileWidget());
        register(EntitySelection.class, new EntitySelectionWidget());
        register(ActionSetting.class, new ActionWidget());
        register(NamespaceListSetting.class, new NamespaceListWidget());
    }

    private SettingWidgets() {}

    /**
     * The type parameter ties each widget to the setting class it is registered under.
     */
    private static <S extends Setting<?>> void register(Class<S> type, SettingWidget<S> widget) {
        BY_CLASS.put(type, widget);
    }

    /** The widget for this setting's class or its nearest registered superclass,
     *  or {@code null} if none is registered. */
    @SuppressWarnings("unchecked")
    public static <S extends Setting<?>> SettingWidget<S> of(S setting) {
        // The walk follows superclasses only, so a subclass of NumberSetting gets NumberWidget.
        // Interfaces are never looked up.
        for (Class<?> c = setting.getClass(); c != null; c = c.getSuperclass()) {
            SettingWidget<?> widget = BY_CLASS.get(c);
            if (widget != null) return (SettingWidget<S>) widget;
        }
        return null;
    }

    /**
     * Steps a setting's value: a number is nudged ({@code precise} for a finer
     * step) and a mode is cycled in the direction of {@code sign}. Returns whether
     * the setting was handled.
     */
    public static boolean adjust(Object setting, int sign, boolean precise) {
        // Only numbers and modes can be stepped. Any other object, including null, returns false.
        if (setting instanceof NumberSetting number) {
            NumberWidget.nudge(number, sign, precise);
            return true;
        }
        if (setting instanceof ModeSetting mode) {
            ModeWidget.cycle(mode, sign);
            return true;
        }
        return false;
    }

    /** Draws {@code setting} with its widget. A setting without one falls back to
     *  {@link SimpleLook} under {@link Look#SIMPLE} and draws nothing otherwise. */
    public static <S extends Setting<?>> void draw(SettingRow row, S setting) {
        SettingWidget<S> widget = of(setting);
        if (widget != null) {
            widget.draw(row, setting);
        } else if (row.look == Look.SIMPLE) {
            // An unregistered setting under the glass look is skipped with nothing drawn.
            SimpleLook.openInGlassMenu(row, setting);
        }
    }
}
