/*
 * Exercises CommandManager's parsing of chat lines and its built-in commands, against a real
 * ModuleManager and FriendManager, with printed lines collected in out. A line is handled only
 * when it starts with a dot. The word after the dot picks the command ignoring case, and the rest
 * is split on whitespace. Module and setting names may contain spaces, so .toggle and .set have to
 * match names spread over several words.
 */
package nz.telnevio.command;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import nz.telnevio.event.EventBus;
import nz.telnevio.module.Category;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.setting.NumberSetting;
import nz.telnevio.social.FriendManager;

class CommandManagerTest {

    private final ModuleManager modules = new ModuleManager(new EventBus());
    private final NumberSetting breakSpeed = new NumberSetting("Break speed", 1.0, 0.5, 4.0, 0.5, "");
    /**
     * The module is registered during field initialisation with one number setting, 0.5 to 4.0 in
     * steps of 0.5, which the .set test changes.
     */
    private final Module speed = modules.register(new Module("Speed Mine", Category.WORLD, "test") {
        { add(breakSpeed); }
    });
    private final FriendManager friends = new FriendManager();
    private final List<String> out = new ArrayList<>();
    private final CommandManager commands = new CommandManager(modules, friends, out::add);

    @Test
    void helpListsEveryUsageAndRegisteredCommandsGetTheirWords() {
        // The handler joins its arguments with slashes so the test can see how the line was split;
        // the usage text is what .help prints after a dot.
        commands.register("wp add [name]: waypoints", (args, print) -> print.accept(String.join("/", args)), "wp");

        assertTrue(commands.handle(".help"));
        assertTrue(out.contains(".wp add [name]: waypoints") && out.contains(".help: this list"));
        out.clear();
        // The result WP/add/my/base shows the arguments start with the command word as typed, the
        // double space yields no empty argument, and wp matched ignoring case.
        assertTrue(commands.handle(".WP add my  base"));
        // An unknown dotted word is still taken as a command and answered with Unknown command; a
        // line not starting with a dot returns false.
        assertTrue(commands.handle(".nope"));
        assertFalse(commands.handle("hello ."));
        assertEquals("WP/add/my/base", out.getFirst());
        assertTrue(out.get(1).startsWith("Unknown command"));
    }

    @Test
    void togglesAModuleByItsName() {
        commands.handle(".t speed mine");
        assertTrue(speed.isEnabled());
        commands.handle(".toggle Speed Mine");
        // An unknown module is reported by the name as typed, and the toggles before it left Speed
        // Mine off.
        commands.handle(".t Fly");
        assertFalse(speed.isEnabled());
        assertEquals(List.of("Speed Mine on.", "Speed Mine off.", "No module called \"Fly\"."), out);
    }

    @Test
    void addsListsAndRemovesFriends() {
        commands.handle(".friend add Steve");
        commands.handle(".friend add alex");
        // The list shows names stored in lower case and sorted, although the confirmation kept the
        // case they were typed in.
        commands.handle(".friend list");
        commands.handle(".friend del steve");
        // A del without a name prints usage and removes nothing; .friends then lists just like
        // .friend list.
        commands.handle(".friend del");
        commands.handle(".friends");

        assertFalse(friends.isFriend("Steve"));
        assertEquals(List.of("Added Steve as a friend.", "Added alex as a friend.", "Friends: alex, steve",
                "Removed steve from your friends.", "Usage: .friend del <name>", "Friends: alex"), out);
    }

    @Test
    void setsASettingTypedAsTextAcrossNamesWithSpaces() {
        commands.handle(".set speed mine break speed 2.5");
        // A value that doesn't parse for the setting is refused with a message, and 2.5 stays.
        commands.handle(".set Speed Mine Break speed fast");
        // With only a module name and a value there is no setting to match, so usage is printed.
        commands.handle(".set Speed Mine 2");

        assertEquals(2.5, breakSpeed.get());
        assertEquals(List.of("Speed Mine Break speed set to 2.5.", "\"fast\" can't be set on Speed Mine Break speed.",
                "Usage: .set <module> <setting> <value>"), out);
    }
}
