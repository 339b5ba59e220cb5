package nz.telnevio.client.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.telnevio.client.util.BlockCatalog;
import nz.telnevio.client.util.EntityCatalog;
import nz.telnevio.client.util.ItemCatalog;
import nz.telnevio.setting.EntitySelection;

/** What the target picker lists for a name selection: its catalogue, filtered by a typed term. */
public final class EntityPicker {

    private EntityPicker() {
    }

    /** The entries of the selection's catalogue (blocks, items or entities) whose name, id or
     *  category holds {@code term}, ignoring case; all of them for a blank term. */
    public static List<EntityCatalog.Entry> results(EntitySelection selection, String term) {
        List<EntityCatalog.Entry> all = selection.isBlocks() ? BlockCatalog.entries()
                : selection.isItems() ? ItemCatalog.entries() : EntityCatalog.entries();
        String wanted = term.trim().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) {
            return all;
        }
        List<EntityCatalog.Entry> found = new ArrayList<>();
        for (EntityCatalog.Entry entry : all) {
            if (entry.name().toLowerCase(Locale.ROOT).contains(wanted) || entry.id().contains(wanted)
                    || entry.category().toLowerCase(Locale.ROOT).contains(wanted)) {
                found.add(entry);
            }
        }
        return found;
    }
}
