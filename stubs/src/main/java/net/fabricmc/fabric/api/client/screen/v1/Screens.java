// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() { }

    /** The screen's widgets, as a live view: what is added here is added to the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        List<GuiEventListener> children = screen.children();
        return new AbstractList<>() {
            private List<AbstractWidget> widgets() {
                return children.stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
            }

            @Override
            public AbstractWidget get(int i) { return widgets().get(i); }

            @Override
            public int size() { return widgets().size(); }

            @Override
            public void add(int i, AbstractWidget widget) { children.add(widget); }

            @Override
            public AbstractWidget remove(int i) {
                AbstractWidget widget = get(i);
                children.remove(widget);
                return widget;
            }
        };
    }
}
