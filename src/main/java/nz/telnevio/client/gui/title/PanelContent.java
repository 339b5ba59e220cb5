package nz.telnevio.client.gui.title;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Ui;

/**
 * The content contract of the shared glass panel ({@link ListPanel}): everything the panel chrome
 * does not know.
 */
public interface PanelContent {

    String title();

    String subtitle();

    /** Rows in the viewport. */
    int rows();

    /** Shown when {@link #rows()} is 0. */
    String emptyText();

    /** A stable, collision-free id for a row - the selection/hover glow key. */
    String rowKey(int row);

    /** The label of the primary footer button. */
    String primaryLabel();

    /** The hint line in the footer. */
    String hint();

    /** Title-bar buttons, laid out from the right edge leftwards. */
    List<HeaderAction> headerActions();

    /**
     * When this returns false, the panel ignores F5 and never calls load().
     */
    default boolean refreshable() {
        return false;
    }

    /** Paints row {@code row}'s content inside {@code (x,y,w,h)}. */
    void drawRow(Ui ui, GuiGraphicsExtractor g, int row, float x, float y, float w, float h, float enter);

    /** The primary action. */
    void activate(int row);

    /** Edits the row. */
    void edit(int row);

    /** Deletes the row; {@code onDone} clears the panel's selection. */
    void delete(int row, Runnable onDone);

    /** Reloads the rows (F5). */
    void load();

    /** Closes the panel. */
    void close();

    /** A title-bar button: a frosted pill at the panel's top-right. */
    record HeaderAction(String label, Icons.Icon icon, Runnable action, boolean accent) {
    }
}
