package nz.telnevio.event;

/** Posted before a chat line or command is sent; a cancelled event is not sent. */
public final class ChatSendEvent {
    private final String line;
    private boolean cancelled;

    /** {@code command} marks a command, but every handler treats commands and chat lines alike. */
    public ChatSendEvent(String line, boolean command) {
        this.line = line;
    }

    public String line() { return line; }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
