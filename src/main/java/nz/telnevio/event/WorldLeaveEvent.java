package nz.telnevio.event;

/** Posted when the client leaves a world or server. */
public enum WorldLeaveEvent {
    INSTANCE
}
