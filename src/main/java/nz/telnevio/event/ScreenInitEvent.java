package nz.telnevio.event;

/** Posted after a screen has been set up at the given size. */
public record ScreenInitEvent<S>(S screen, int width, int height) {}
