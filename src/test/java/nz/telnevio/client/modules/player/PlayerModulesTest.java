package nz.telnevio.client.modules.player;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityEvent;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.TestClient;
import nz.telnevio.client.util.DeathLog;
import nz.telnevio.client.util.Friends;
import nz.telnevio.client.util.TotemTracker;
import nz.telnevio.event.EventBus;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;
import nz.telnevio.standin.HostExample;

/**
 * The player modules in the started client on the stand-in world. The client's hooks are pointed at a
 * manager with no guard set, as when Free access is granted.
 */
class PlayerModulesTest {
    /**
     * A food item used only by these tests, giving five hunger points and 6.0 saturation per bite,
     * so the Auto Eat test can count bites: from food 10, two loaves reach 20.
     */
    private static final Item BREAD = new Item("bread", new Item.Properties().food(new FoodProperties(5, 6.0F)));

    /**
     * JUnit builds a new instance for each test method, so every test gets its own manager and
     * event bus, and modules registered in one test are not seen by the next.
     */
    private final Minecraft mc = TestClient.start();
    private final ModuleManager modules = new ModuleManager(new EventBus());
    /**
     * Filled by the notification redirect set in join as "title: detail" strings, in the order
     * they arrive, so tests can assert exactly which notifications fired.
     */
    private final List<String> notified = new ArrayList<>();
    private LocalPlayer player;

    @BeforeEach
    void join() throws Exception {
        // Routes the client's hooks to this test's manager, so hook-driven behaviour during ticks
        // reaches the modules enabled here.
        TestClient.useModules(modules);
        // Auto Relog's test tells Auto Reconnect it left on purpose; that lasts ten seconds.
        var left = AutoReconnect.class.getDeclaredField("leftOnPurpose");
        left.setAccessible(true);
        // The field is static, hence the null target; zero puts the mark far outside its
        // ten-second window, so no earlier test's deliberate leave carries over into this one.
        left.set(null, 0L);
        // Notifications go into the list rather than being shown, which lets the Death Recovery
        // and Notifier tests assert on them.
        TempleNzClient.notifications().setRedirect((title, detail, kind) -> notified.add(title + ": " + detail));
        HostExample.joinWorld(mc);
        // Read only after joining, because the join supplies the local player.
        player = mc.player;
    }

    @AfterEach
    void leave() {
        // Listeners that outlive a test, such as totem pops, reach only enabled modules.
        modules.all().forEach(m -> m.setEnabled(false));
    }

    /**
     * Registers and enables in one step and returns the same instance typed as the caller's
     * subclass, so a test can keep it for settings calls and direct method calls.
     */
    private <M extends Module> M enable(M module) {
        modules.register(module).setEnabled(true);
        return module;
    }

    /**
     * Each step is a full host tick through HostExample, unlike the bus-only ticks in the other
     * test classes.
     */
    private void ticks(int n) {
        for (int i = 0; i < n; i++) HostExample.tick(mc);
    }

    private List<String> chat() {
        // Removes each section sign together with the one code character after it, so "§aSteve"
        // compares as "Steve".
        return player.systemMessages.stream().map(m -> m.getString().replaceAll("\u00a7.", "")).toList();
    }

    private <E extends Entity> E find(Class<E> type, String name) {
        // Returns the first rendered entity of the given type whose name matches; a null name
        // matches any entity of that type, and null is returned when nothing matches.
        for (Entity e : mc.level.entitiesForRendering())
            if (type.isInstance(e) && (name == null || e.getName().getString().equals(name))) return type.cast(e);
        return null;
    }

    private static Button button(List<AbstractWidget> widgets, String label) {
        // Matches by prefix because labels such as the countdown carry changing text after
        // "Rejoining"; a null result is how tests show that no such button was added.
        for (AbstractWidget w : widgets)
            if (w instanceof Button b && b.getMessage().getString().startsWith(label)) return b;
        return null;
    }

    // ---- Auto Eat

    @Test
    void autoEatEatsWhenHungryAndGivesTheSlotBack() {
        player.getFoodData().setFoodLevel(10);
        player.getInventory().setItem(4, new ItemStack(BREAD, 3));
        enable(new AutoEat());
        // A hundred ticks leaves time for both bites to finish and for the module to give the slot
        // back.
        ticks(100);
        // Food 10 plus two loaves at five points each gives 20, which uses two of the three loaves
        // in slot 4, leaves one, and selects slot 0 again.
        assertEquals(20, player.getFoodData().getFoodLevel());
        assertEquals(1, player.getInventory().getItem(4).getCount());
        assertEquals(0, player.getInventory().getSelectedSlot());
        assertFalse(player.isUsingItem());
    }

    @Test
    void autoEatWaitsForTheHungerSettingAndFood() {
        AutoEat eat = enable(new AutoEat());
        // At food 17 nothing is eaten, even with bread in the hotbar.
        player.getFoodData().setFoodLevel(17);
        player.getInventory().setItem(4, new ItemStack(BREAD, 3));
        ticks(3);
        assertFalse(player.isUsingItem());
        assertFalse(AutoEat.holdsBite());

        // Starving with no food anywhere must not start a use either.
        player.getInventory().setItem(4, ItemStack.EMPTY);
        player.getFoodData().setFoodLevel(5);
        ticks(3);
        assertFalse(player.isUsingItem());

        // Legit eats by holding the use key rather than using the item directly.
        TestClient.set(eat, "Legit", true);
        player.getInventory().setItem(4, new ItemStack(BREAD, 3));
        ticks(1);
        // One tick is enough for Legit to select the bread in slot 4, yet it neither bites
        // directly nor records a main-hand use with the game mode.
        assertEquals(4, player.getInventory().getSelectedSlot());
        assertFalse(AutoEat.holdsBite());
        assertFalse(mc.gameMode.actions.contains("use MAIN_HAND"));
    }

    // ---- Auto Reconnect and Auto Relog

    private DisconnectedScreen kicked() {
        // Disconnects first and then installs the disconnected screen by hand, so the module finds
        // a kicked screen it can add its Rejoining button to.
        mc.disconnectFromWorld(Component.literal("Kicked"));
        DisconnectedScreen screen = new DisconnectedScreen(Component.literal("Kicked"));
        mc.gui.setScreen(screen);
        return screen;
    }

    @Test
    void autoReconnectRejoinsAfterTheCountdown() throws InterruptedException {
        AutoReconnect reconnect = enable(new AutoReconnect());
        // A one-second delay gives the label "1s" on the first tick after the kick.
        TestClient.set(reconnect, "Delay", 1.0);
        DisconnectedScreen screen = kicked();
        ticks(1);
        assertEquals("Rejoining Stand-in in 1s", button(Screens.getWidgets(screen), "Rejoining").getMessage().getString());
        // The countdown runs on wall-clock time rather than ticks, so the test sleeps just past
        // one second before the tick that should fire it.
        Thread.sleep(1050);
        ticks(1);
        ConnectScreen connect = assertInstanceOf(ConnectScreen.class, mc.gui.screen());
        // The rejoin targets "localhost", the server that HostExample joined.
        assertEquals("localhost", connect.server.ip);
    }

    @Test
    void autoReconnectStaysAfterLeavingOnPurposeOrTheLastAttempt() {
        AutoReconnect reconnect = enable(new AutoReconnect());
        // Only one attempt is allowed, so the skipped countdown below uses it up.
        TestClient.set(reconnect, "Attempts", 1.0);
        // Skipping the countdown rejoins at once; that attempt was the last one allowed.
        button(Screens.getWidgets(kicked()), "Rejoining").onPress(null);
        assertInstanceOf(ConnectScreen.class, mc.gui.screen());
        HostExample.joinWorld(mc);
        // After that single attempt is spent, a second kick gets no Rejoining button.
        assertNull(button(Screens.getWidgets(kicked()), "Rejoining"));

        TestClient.set(reconnect, "Attempts", 0.0);
        HostExample.joinWorld(mc);
        // A deliberate leave is the second case; even with attempts at zero, it must also leave
        // the kicked screen without a button.
        AutoReconnect.leftOnPurpose();
        assertNull(button(Screens.getWidgets(kicked()), "Rejoining"));
    }

    @Test
    void autoReconnectCountsAFailedRejoinAfterALongSession() throws Exception {
        AutoReconnect reconnect = enable(new AutoReconnect());
        TestClient.set(reconnect, "Attempts", 1.0);
        var joinedAt = AutoReconnect.class.getDeclaredField("joinedAt");
        joinedAt.setAccessible(true);
        // A join time of zero makes the session look as long as possible, which is the
        // long-session case named in this test.
        joinedAt.set(reconnect, 0L);
        button(Screens.getWidgets(kicked()), "Rejoining").onPress(null);
        // That rejoin fails before a world loads, and it was the last attempt allowed.
        assertNull(button(Screens.getWidgets(kicked()), "Rejoining"));
    }

    @Test
    void autoRelogRejoinsWhenReachingTheHeight() {
        AutoRelog relog = enable(new AutoRelog());
        // With the line at Y 60 and no rejoin wait, standing at Y 59 triggers a relog on the very
        // next tick.
        TestClient.set(relog, "At or below Y", 60.0);
        TestClient.set(relog, "Rejoin after", 0.0);
        player.snapTo(0.5, 59, 0.5, 0, 0);
        ticks(1);
        // The first tick leaves the world; the second tick opens the connect screen.
        assertNull(mc.level);
        ticks(1);
        ConnectScreen connect = assertInstanceOf(ConnectScreen.class, mc.gui.screen());
        assertEquals("localhost", connect.server.ip);
    }

    @Test
    void autoRelogFiresOncePerDescentAndOnlyInTheOverworld() {
        AutoRelog relog = enable(new AutoRelog());
        TestClient.set(relog, "At or below Y", 60.0);
        TestClient.set(relog, "Rejoin after", 0.0);
        mc.player.snapTo(0.5, 59, 0.5, 0, 0);
        ticks(2);
        // Back in, still below the line: not again until the player has climbed back above it.
        HostExample.joinWorld(mc);
        mc.player.snapTo(0.5, 59, 0.5, 0, 0);
        // Flying keeps the player at Y 59 through the tick instead of letting them fall further.
        mc.player.getAbilities().flying = true;
        ticks(1);
        assertNotNull(mc.level);
        // Climbing to Y 62, above the line, re-arms the trigger, so the next drop to 59 relogs
        // again.
        mc.player.snapTo(0.5, 62, 0.5, 0, 0);
        ticks(1);
        mc.player.snapTo(0.5, 59, 0.5, 0, 0);
        ticks(1);
        assertNull(mc.level);

        HostExample.joinWorld(mc);
        ticks(1);
        // Swapping in a Nether level while the player is below the line must not trigger a relog.
        mc.level = new net.minecraft.client.multiplayer.ClientLevel(Level.NETHER);
        mc.player.getAbilities().flying = true;
        mc.player.snapTo(0.5, 59, 0.5, 0, 0);
        ticks(1);
        assertNotNull(mc.level);
    }

    // ---- Death Recovery

    @Test
    void deathRecoveryRecordsAndSavesTheDeathSpot() throws Exception {
        enable(new DeathRecovery());
        // A tick while alive comes first, so the later tick can observe the change from alive to
        // dead.
        ticks(1);
        player.setHealth(0);
        ticks(1);
        DeathLog.Death death = DeathLog.latestHere();
        // The recorded spot is the join position at x 0.5, y 64 in the overworld on the
        // "localhost" server.
        assertEquals(0.5, death.x());
        assertEquals(64, death.y());
        assertEquals("minecraft:overworld", death.dimension());
        assertEquals("localhost", death.server());
        // The death is also saved under the config directory; the file is checked for this death's
        // timestamp.
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("templenz/deaths.json"));
        assertTrue(saved.contains("\"timeMillis\": " + death.timeMillis()), saved);
        assertTrue(chat().stream().anyMatch(line -> line.contains("You died at") && line.contains("(Overworld)")), chat().toString());
    }

    @Test
    void deathRecoveryClearsOnlyOnceTheItemsAreCollected() {
        enable(new DeathRecovery());
        ticks(1);
        // Counted relative to what is already logged, since the death log persists between tests.
        int before = DeathLog.here().size();
        player.setHealth(0);
        ticks(2);
        // Only the turn from alive to dead is a death.
        assertEquals(before + 1, DeathLog.here().size());
        DeathLog.Death death = DeathLog.latestHere();

        // Respawned with full health, the death is still kept while its dropped item lies near the
        // spot.
        player.setHealth(20);
        ticks(2);
        // The dropped totem lies within reach of the death spot.
        assertTrue(DeathLog.all().contains(death));
        ItemEntity totem = find(ItemEntity.class, null);
        // Removing that item stands in for picking it up, and the next tick clears the death and
        // sends the notification.
        mc.level.removeEntity(totem.getId(), Entity.RemovalReason.DISCARDED);
        ticks(1);
        assertFalse(DeathLog.all().contains(death));
        assertTrue(notified.contains("Death Recovery: Everything collected."), notified.toString());

        // Deaths are kept per server.
        mc.currentServer = new ServerData("Other", "other.invalid", ServerData.Type.OTHER);
        assertTrue(DeathLog.here().isEmpty());
    }

    @Test
    void deathRecoveryKeepsAnOlderDeathOnceTheNewestIsCollected() {
        enable(new DeathRecovery());
        ticks(1);
        // The first death is 5000 blocks from the second one, so collecting the item near the
        // second spot must leave the far death logged.
        player.snapTo(5000.5, 64, 0.5, 0, 0);
        player.setHealth(0);
        ticks(2);
        DeathLog.Death far = DeathLog.latestHere();
        player.setHealth(20);
        player.snapTo(0.5, 64, 0.5, 0, 0);
        ticks(1);
        player.setHealth(0);
        ticks(2);
        player.setHealth(20);
        ticks(2);
        mc.level.removeEntity(find(ItemEntity.class, null).getId(), Entity.RemovalReason.DISCARDED);
        ticks(2);
        assertTrue(DeathLog.all().contains(far));
    }

    // ---- Fake Player

    @Test
    void fakePlayerSpawnsADummyThatTakesHits() {
        enable(new FakePlayer());
        // The dummy joins the level as a remote player named "Dummy" at the local player's exact
        // position, which is why the distance is zero.
        Player dummy = find(RemotePlayer.class, "Dummy");
        assertNotNull(dummy);
        assertTrue(FakePlayer.is(dummy));
        assertEquals(0, player.distanceToSqr(dummy), 1e-9);
        // Twenty ticks pass before the first hit, so it does not land inside a hit cooldown.
        ticks(20);
        // Cleared so the assertion below sees only what the hit itself sends.
        player.connection.sent.clear();
        // What the attack hook does with your hit on it instead of the attack: booked here, nothing sent.
        FakePlayer.active().hit(player);
        // One hit takes the dummy from 20 to 19 health, with nothing sent to the server.
        assertEquals(19, dummy.getHealth(), 1e-6);
        assertEquals(List.of(), player.connection.sent);
    }

    @Test
    void fakePlayerKeepsTheHitCooldownTotemsAndRespawn() {
        FakePlayer fake = new FakePlayer();
        // At one health any hit is fatal, so the first hit has to be absorbed by a totem pop.
        TestClient.set(fake, "Health", 1.0);
        enable(fake);
        Player dummy = find(RemotePlayer.class, "Dummy");
        ticks(20);
        // A fatal hit pops a totem and leaves it on one health; the next hit within the cooldown deals nothing.
        fake.hit(player);
        assertEquals(1, dummy.getHealth(), 1e-6);
        fake.hit(player);
        assertEquals(1, dummy.getHealth(), 1e-6);

        TestClient.set(fake, "Totem pops", false);
        // Eleven ticks clear the cooldown; with pops off this hit kills, and 21 ticks later the
        // dummy is back at its Health setting of 1.
        ticks(11);
        fake.hit(player);
        assertTrue(dummy.isDeadOrDying());
        ticks(21);
        assertEquals(1, dummy.getHealth(), 1e-6);
    }

    // ---- Inventory Tweaks

    private ChestMenu openChest(SimpleContainer chest) {
        // Setting the player's open menu along with the screen lets the module act on this chest
        // menu.
        ChestMenu menu = new ChestMenu(7, chest, player.getInventory());
        player.containerMenu = menu;
        mc.gui.setScreen(new ContainerScreen(menu, Component.literal("Chest")));
        return menu;
    }

    @Test
    void inventoryTweaksStealsTheChest() {
        enable(new InventoryTweaks());
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(3, new ItemStack(Items.SHIELD));
        chest.setItem(10, new ItemStack(Items.ELYTRA));
        openChest(chest);
        button(Screens.getWidgets(mc.gui.screen()), "Steal").onPress(null);
        // The items land in the first two inventory slots, in the order they appear in the chest.
        ticks(3);
        assertTrue(chest.getItem(3).isEmpty() && chest.getItem(10).isEmpty());
        assertEquals(List.of(Items.SHIELD, Items.ELYTRA),
                List.of(player.getInventory().getItem(0).getItem(), player.getInventory().getItem(1).getItem()));
    }

    @Test
    void inventoryTweaksDumpKeepsTheHotbarSortOrdersAndProtectsValuables() {
        InventoryTweaks tweaks = enable(new InventoryTweaks());
        TestClient.set(tweaks, "Auto dump", true);
        // With Auto dump on and no click delay, the dump finishes while the chest opens, before
        // the assertions below run.
        TestClient.set(tweaks, "Click delay", 0.0);
        player.getInventory().setItem(0, new ItemStack(Items.SHIELD));
        player.getInventory().setItem(9, new ItemStack(Items.ELYTRA));
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Blocks.STONE.asItem()));
        chest.setItem(2, new ItemStack(Items.TOTEM_OF_UNDYING));
        ChestMenu menu = openChest(chest);
        assertEquals(Items.SHIELD, player.getInventory().getItem(0).getItem());
        assertTrue(player.getInventory().getItem(9).isEmpty());
        // The shield in hotbar slot 0 stays, while the elytra from main slot 9 goes to chest slot
        // 1, the first empty slot after the stone at 0.
        assertEquals(Items.ELYTRA, chest.getItem(1).getItem());

        // Filled slots first, grouped by item.
        assertTrue(tweaks.sort(menu, menu.slots.get(0)));
        List<Item> sorted = new ArrayList<>();
        for (int i = 0; i < 4; i++) sorted.add(chest.getItem(i).getItem());
        assertTrue(sorted.subList(0, 3).containsAll(List.of(Blocks.STONE.asItem(), Items.TOTEM_OF_UNDYING, Items.ELYTRA)));
        assertTrue(chest.getItem(3).isEmpty());

        // Drop protection, as the drop hook asks it.
        assertSame(tweaks, InventoryTweaks.active());
        // The totem counts as valuable and the shield does not, which is the answer the drop hook
        // gets.
        assertTrue(InventoryTweaks.valuable(new ItemStack(Items.TOTEM_OF_UNDYING)));
        assertFalse(InventoryTweaks.valuable(new ItemStack(Items.SHIELD)));
    }

    // ---- Middle Click Friend

    @Test
    void middleClickFriendAddsTheAimedPlayer() {
        // Starts from Steve not being a friend, since the friends list outlives each test.
        Friends.manager().remove("Steve");
        MiddleClickFriend friend = enable(new MiddleClickFriend());
        RemotePlayer steve = find(RemotePlayer.class, "Steve");
        mc.hitResult = new EntityHitResult(steve);
        // Aiming at Steve with the pick key held adds him on the very next tick.
        mc.options.keyPickItem.setDown(true);
        ticks(1);
        assertTrue(Friends.manager().isFriend("Steve"));
        assertTrue(chat().contains("[Temple] Steve is now a friend"), chat().toString());
        // A friend tint is applied only while the module is enabled; after disabling, the tint is
        // zero again.
        assertNotEquals(0, Friends.tintFor(steve));
        friend.setEnabled(false);
        assertEquals(0, Friends.tintFor(steve));
    }

    @Test
    void middleClickFriendTogglesOncePerClickAndOnlyOnPlayers() {
        Friends.manager().remove("Steve");
        enable(new MiddleClickFriend());
        mc.hitResult = new EntityHitResult(find(RemotePlayer.class, "Steve"));
        mc.options.keyPickItem.setDown(true);
        // Holding the key for two ticks still counts as one click, so Steve stays a friend instead
        // of being toggled twice.
        ticks(2);
        assertTrue(Friends.manager().isFriend("Steve"));
        mc.options.keyPickItem.setDown(false);
        ticks(1);
        mc.options.keyPickItem.setDown(true);
        ticks(1);
        // Releasing and pressing again is a second click, which removes him.
        assertFalse(Friends.manager().isFriend("Steve"));

        mc.options.keyPickItem.setDown(false);
        ticks(1);
        int said = chat().size();
        // Aiming at a villager instead must add no chat line.
        mc.hitResult = new EntityHitResult(find(net.minecraft.world.entity.npc.villager.Villager.class, null));
        mc.options.keyPickItem.setDown(true);
        ticks(1);
        assertEquals(said, chat().size());
        mc.options.keyPickItem.setDown(false);
    }

    // ---- Notifier

    private RemotePlayer arrive(String name) {
        // Spawns a named remote player at a fixed spot in the level, so it appears as a newcomer
        // on the next tick.
        RemotePlayer other = new RemotePlayer(mc.level, new GameProfile(UUID.randomUUID(), name));
        other.snapTo(-2.5, 64, -6.5, 0, 0);
        mc.level.addEntity(other);
        return other;
    }

    @Test
    void notifierTellsWhoComesAndGoes() {
        enable(new Notifier());
        // The first tick records the players already in view, so only Alex counts as arriving.
        ticks(1);
        RemotePlayer alex = arrive("Alex");
        ticks(1);
        mc.level.removeEntity(alex.getId(), Entity.RemovalReason.UNLOADED_TO_CHUNK);
        ticks(1);
        assertEquals(List.of("[Temple] Alex came into view", "[Temple] Alex left view"), chat());
        // With the default display, each event goes both to chat and to a notification titled "In
        // view" or "Out of view".
        assertEquals(List.of("In view: Alex came into view", "Out of view: Alex left view"), notified);
    }

    @Test
    void notifierSeedsQuietlySkipsFriendsAndCountsPops() {
        Notifier notifier = enable(new Notifier());
        // Set to chat only, so the notification list must stay empty.
        TestClient.set(notifier, "Show in", "Chat");
        ticks(1);
        Friends.manager().add("Bob");
        RemotePlayer bob = arrive("Bob");
        ticks(1);
        // Steve was there before the first tick, and Bob is a friend.
        assertEquals(List.of(), chat());

        RemotePlayer steve = find(RemotePlayer.class, "Steve");
        // Two totem pop packets for Steve, then death, give two pop lines and one death line that
        // counts both pops.
        TotemTracker.handle(new ClientboundEntityEventPacket(steve, EntityEvent.PROTECTED_FROM_DEATH));
        TotemTracker.handle(new ClientboundEntityEventPacket(steve, EntityEvent.PROTECTED_FROM_DEATH));
        steve.setHealth(0);
        ticks(1);
        assertEquals(List.of("[Temple] Steve popped a totem", "[Temple] Steve popped 2 totems",
                "[Temple] Steve died after popping 2 totems"), chat());
        assertTrue(notified.isEmpty());
        // Removes Bob again so the shared friends list stays as it was.
        Friends.manager().remove(bob.getGameProfile().name());
    }
}
