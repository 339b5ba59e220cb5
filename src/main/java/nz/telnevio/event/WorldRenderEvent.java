package nz.telnevio.event;

/** Posted at each {@link Stage} of drawing the world; {@code context} is the host's render context. */
public record WorldRenderEvent<C>(Stage stage, C context) {

    public enum Stage {
        /** While the level collects what it submits for drawing. */
        SUBMITS,
        /** Right after the opaque terrain is drawn. */
        AFTER_OPAQUE_TERRAIN
    }
}
