// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/** Chat and commands the player sends; any listener answering false stops the message. */
public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(ls -> message -> ls.stream().allMatch(l -> l.allowSendChatMessage(message)));
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(ls -> command -> ls.stream().allMatch(l -> l.allowSendCommandMessage(command)));

    private ClientSendMessageEvents() { }

    @FunctionalInterface
    public interface AllowChat { boolean allowSendChatMessage(String message); }

    @FunctionalInterface
    public interface AllowCommand { boolean allowSendCommandMessage(String command); }
}
