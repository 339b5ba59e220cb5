package nz.telnevio.event;

/** Posted before a chat line or command is sent; a cancelled event is not sent. */
public final class ChatSendEvent {
    private final String line;
    private final boolean command;
    private boolean cancelled;

    public ChatSendEvent(String line, boolean command) {
        this.line = line;
        this.command = command;
    }

    public String line() { return line; }

    /** Whether this is a command rather than a chat message. */
    public boolean command() { return command; }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
