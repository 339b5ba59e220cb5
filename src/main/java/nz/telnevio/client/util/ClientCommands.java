/*
 * Registers three dot-commands with a command manager: one that adds, deletes and lists waypoints
 * through Waypoints, and two that open the world map and player history screens. Each handler gets
 * the argument array and a consumer that prints reply lines to the user.
 */
package nz.telnevio.client.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import nz.telnevio.client.gui.MapScreen;
import nz.telnevio.client.gui.PlayerHistoryScreen;
import nz.telnevio.client.modules.client.StreamerMode;
import nz.telnevio.client.modules.render.WaypointsModule;
import nz.telnevio.command.CommandManager;

/** The dot-commands that are about this client rather than the server. */
public final class ClientCommands {

    private ClientCommands() {}

    /** Adds this client's commands to a manager. */
    public static void register(CommandManager commands) {
        commands.register("wp add [name] | del <name> | list: waypoints on this server", (args, out) -> {
            // A bare ".wp" defaults to listing, and lowercasing with ROOT lets "ADD" or "Del"
            // match the cases below.
            String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
            // Everything after the subcommand is joined with single spaces, so ".wp add my base"
            // names the waypoint "my base"; with no name the string is empty.
            String name = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
            switch (sub) {
                case "add", "set", "here" -> {
                    Waypoints.Waypoint made = Waypoints.addHere(name);
                    // A null from addHere means there is no world to place the waypoint in;
                    // otherwise the render module is told about the new one.
                    if (made == null) out.accept("Join a world first.");
                    else WaypointsModule.added(made);
                }
                case "del", "delete", "remove", "rm" -> {
                    Waypoints.Waypoint found = Waypoints.find(name);
                    if (found == null) out.accept("No waypoint called \"" + name + "\".");
                    else {
                        Waypoints.remove(found);
                        // The reply uses the stored name from the match rather than the typed
                        // text.
                        out.accept("Deleted waypoint \"" + found.name + "\".");
                    }
                }
                // Any unrecognised word falls through to listing too, so ".wp foo" prints the list
                // instead of an error.
                default -> {
                    List<Waypoints.Waypoint> here = Waypoints.here();
                    if (here.isEmpty()) out.accept("No waypoints on this server yet. .wp add <name> adds one where you stand.");
                    for (Waypoints.Waypoint w : here)
                        out.accept(w.name + ": " + StreamerMode.xyz(
                            w.x, w.y, w.z) + " (" + w.dimension + ")");
                }
            }
        }, "wp", "waypoint", "waypoints");

        // The screen is opened from a task queued inside another task, so it is set
        // later than the command itself runs.
        commands.register("map: open the world map", (args, out) -> {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> client.execute(
                () -> client.gui.setScreen(new MapScreen(null))));
        }, "map");

        // Opens its screen through the same nested client task as the map command, under the
        // aliases "history" and "players".
        commands.register("history: everyone you have been near", (args, out) -> {
            Minecraft client = Minecraft.getInstance();
            client.execute(() -> client.execute(
                () -> client.gui.setScreen(new PlayerHistoryScreen(null))));
        }, "history", "players");
    }
}
