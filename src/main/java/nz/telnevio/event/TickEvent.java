package nz.telnevio.event;

/** Posted at the end of every client tick. */
public enum TickEvent {
    INSTANCE
}
