package nz.telnevio.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.Setting;
import nz.telnevio.social.FriendManager;

/**
 * The client's {@code .}-prefixed chat commands. A handler gets the typed words (the first is the
 * command name) and the output that prints a line to the player.
 */
public final class CommandManager {

    private record Command(String usage, BiConsumer<String[], Consumer<String>> handler) {}

    private final List<Command> commands = new ArrayList<>();
    private final Map<String, Command> byName = new HashMap<>();
    private final Consumer<String> out;

    public CommandManager(ModuleManager modules, FriendManager friends, Consumer<String> out) {
        this.out = out;
        register("help: this list", (args, print) -> commands.forEach(c -> print.accept("." + c.usage())),
                "help", "?");
        register("t <module>: turn a module on or off", (args, print) -> {
            // Module names may contain spaces, so the name is the rest of the words.
            String name = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            Module module = modules.byName(name);
            if (module == null) {
                print.accept(name.isEmpty() ? "Usage: .t <module>" : "No module called \"" + name + "\".");
                return;
            }
            module.toggle();
            print.accept(module.name() + (module.isEnabled() ? " on." : " off."));
        }, "t", "toggle");
        register("set <module> <setting> <value>: change a setting typed as text", (args, print) -> {
            // Module and setting names may contain spaces: the longest names that match are taken,
            // and at least one word is left for the value.
            for (int moduleEnd = args.length - 2; moduleEnd > 1; moduleEnd--) {
                Module module = modules.byName(String.join(" ", Arrays.copyOfRange(args, 1, moduleEnd)));
                if (module == null) continue;
                for (int settingEnd = args.length - 1; settingEnd > moduleEnd; settingEnd--) {
                    Setting<?> setting = module.setting(String.join(" ", Arrays.copyOfRange(args, moduleEnd, settingEnd)));
                    if (setting == null) continue;
                    String value = String.join(" ", Arrays.copyOfRange(args, settingEnd, args.length));
                    print.accept(setting.trySet(value) ? module.name() + " " + setting.name() + " set to " + value + "."
                            : "\"" + value + "\" can't be set on " + module.name() + " " + setting.name() + ".");
                    return;
                }
            }
            print.accept("Usage: .set <module> <setting> <value>");
        }, "set");
        register("friend add <name> | del <name> | list: your friends", (args, print) -> {
            String sub = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "list";
            String name = args.length > 2 ? args[2] : "";
            switch (sub) {
                case "add" -> print.accept(name.isEmpty() ? "Usage: .friend add <name>"
                        : friends.add(name) ? "Added " + name + " as a friend." : name + " is already a friend.");
                case "del", "remove", "rm" -> print.accept(name.isEmpty() ? "Usage: .friend del <name>"
                        : friends.remove(name) ? "Removed " + name + " from your friends." : name + " is not a friend.");
                default -> print.accept(friends.size() == 0 ? "No friends yet."
                        : "Friends: " + String.join(", ", friends.all().stream().sorted().toList()));
            }
        }, "friend", "friends", "f");
    }

    /** Adds a command under each of {@code names}; {@code usage} is listed by {@code .help}. */
    public void register(String usage, BiConsumer<String[], Consumer<String>> handler, String... names) {
        Command command = new Command(usage, handler);
        commands.add(command);
        for (String name : names) byName.put(name.toLowerCase(Locale.ROOT), command);
    }

    /** Runs a {@code .}-prefixed chat line as a command; true when the line was taken, so it is not sent. */
    public boolean handle(String message) {
        if (!message.startsWith(".")) return false;
        String[] args = message.substring(1).trim().split("\\s+");
        Command command = byName.get(args[0].toLowerCase(Locale.ROOT));
        if (command == null) out.accept("Unknown command \"." + args[0] + "\". Try .help");
        else command.handler().accept(args, out);
        return true;
    }
}
