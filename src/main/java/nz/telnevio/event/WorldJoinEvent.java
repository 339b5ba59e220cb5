package nz.telnevio.event;

/** Posted when the client joins a world or server. */
public enum WorldJoinEvent {
    INSTANCE
}
