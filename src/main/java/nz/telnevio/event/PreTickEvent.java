package nz.telnevio.event;

/** Posted at the start of every client tick. */
public enum PreTickEvent {
    INSTANCE
}
