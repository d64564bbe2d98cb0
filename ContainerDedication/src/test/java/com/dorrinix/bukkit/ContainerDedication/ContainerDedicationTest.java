/*
 * Drives the ContainerDedication plug-in end to end through the Server class: start() gives each
 * test a fresh temporary root, loads and enables the plug-in from the plugin.yml on the test class
 * path, and creates two players, of whom only alice is granted containerdedication.next. Tests act
 * through Server.command, place, breakBlock, click, drag, move, pull and pickup. They then check
 * the plug-in's live configuration via config(), a player's latest chat line, or whether the
 * returned event was cancelled. Dedications are stored under a location key like CHEST_ID, with
 * default, owner and per-material exception sections beneath it. Tasks the plug-in schedules run
 * only when a test calls server.tick().
 */
package com.dorrinix.bukkit.ContainerDedication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, played through the stand-in server that loads it by its plugin.yml. */
class ContainerDedicationTest {
    /**
     * Key the plug-in writes for a container at 0 64 0 in the world named "world"; tests at other
     * x spell the same pattern out, e.g. x=5 in nextDedicatesTheNextPlacedContainer.
     */
    static final String CHEST_ID = "Container_in_world_at_x=0,y=64,z=0";

    /**
     * JUnit gives each test a new empty directory, so every start() begins without a config.yml
     * and the plug-in must write its bundled one.
     */
    @TempDir
    File root;
    Server server;
    JavaPlugin plugin;
    Player alice;
    Player bob;

    @BeforeEach
    void start() throws Exception {
        server = new Server(root);
        plugin = server.load(getClass().getClassLoader());
        alice = server.player("alice");
        // Only alice may use /dedicate next; bob has no permissions, which
        // onlyOwnerOrOpChangesADedication relies on until it makes him op.
        alice.addPermission("containerdedication.next");
        bob = server.player("bob");
    }

    FileConfiguration config() {
        return plugin.getConfig();
    }

    File configFile() {
        return new File(root, "plugins/ContainerDedication/config.yml");
    }

    /**
     * Gives an empty string when the player has received nothing, so startsWith and contains
     * checks just fail instead of throwing.
     */
    static String last(Player player) {
        List<String> messages = player.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /**
     * The damage becomes the stack's durability, and each stack holds one item, so each move or
     * pickup handles a single unit.
     */
    static ItemStack item(Material type, int damage) {
        return new ItemStack(type, 1, (short) damage);
    }

    /** alice makes the TYPE she places at x 64 0 a dedicated container, and looks at it. */
    void dedicate(String allowOrDisallow, Material type, int x) {
        // The pending choice must exist before the placement that consumes it, and the target is
        // set last so later /dedicate commands address this block.
        server.command(alice, "/dedicate next " + allowOrDisallow);
        server.place(alice, type, x, 64, 0);
        alice.setTargetBlock(server.world.getBlockAt(x, 64, 0));
    }

    /** alice, holding TYPE with that damage, types the command. */
    void holding(Material type, int damage, String command) {
        // Slot 0 is the slot that Server.click and drag take as the hand and write back to.
        alice.getInventory().setItem(0, item(type, damage));
        server.command(alice, command);
    }

    boolean pickupRefused(Material type, int damage) {
        // Always probes the container at 0 64 0, the CHEST_ID block; a pickup that is not refused
        // really adds the item to it.
        return server.pickup(0, 64, 0, item(type, damage)).isCancelled();
    }

    @Test
    void enableWritesBundledConfigAndUsesItsColours() throws Exception {
        // Read from disk rather than from getConfig(), so this proves onEnable wrote the default
        // file.
        assertTrue(Files.readString(configFile().toPath()).contains("goodColorCode: a"));
        server.command(alice, "/dedicate next allow");
        assertTrue(last(alice).startsWith("§a"));
        server.command(alice, "/dedicate info");
        // No block is targeted yet, so info fails, and that reply uses a different colour code
        // from the success reply above.
        assertTrue(last(alice).startsWith("§c"), last(alice));
    }

    @Test
    void enableConvertsTheOldLayout() throws Exception {
        File old = new File(root, "old");
        new File(old, "plugins/ContainerDedication").mkdirs();
        Files.writeString(new File(old, "plugins/ContainerDedication/config.yml").toPath(),
            CHEST_ID + ":\n  default: false\n  owner: alice\n  IRON_ORE: true\n");
        server = new Server(old);
        plugin = server.load(getClass().getClassLoader());
        // After conversion the same boolean sits under exception_type.
        assertEquals(Boolean.TRUE, config().get(CHEST_ID + ".IRON_ORE.exception_type"));
        assertEquals("alice", config().getString(CHEST_ID + ".owner"));
        // Placed without /dedicate next, so only the converted entry can make this hopper
        // dedicated.
        server.place(server.player("alice"), Material.HOPPER, 0, 64, 0);
        assertFalse(pickupRefused(Material.IRON_ORE, 0));
        assertTrue(pickupRefused(Material.COBBLESTONE, 0));
    }

    @Test
    void nextDedicatesTheNextPlacedContainer() {
        server.command(alice, "/dedicate next disallow");
        // The pending choice is kept under nextPut.<player name>; disallow stores false.
        assertEquals(Boolean.FALSE, config().get("nextPut.alice"));
        server.place(alice, Material.HOPPER, 0, 64, 0);
        assertEquals(Boolean.FALSE, config().get(CHEST_ID + ".default"));
        assertEquals("alice", config().getString(CHEST_ID + ".owner"));
        // The first placement uses up the pending choice, so the chest at x 5 below stays
        // undedicated.
        assertNull(config().get("nextPut.alice"));
        server.place(alice, Material.CHEST, 5, 64, 0);
        assertNull(config().get("Container_in_world_at_x=5,y=64,z=0"));
    }

    @Test
    void pendingDedicationIsCancelledForEnderChestAndBesideDedicatedChest() {
        server.command(alice, "/dedicate next allow");
        server.place(alice, Material.ENDER_CHEST, 0, 64, 0);
        assertTrue(last(alice).contains("cannot make an Ender Chest"));
        assertNull(config().get(CHEST_ID));
        assertNull(config().get("nextPut.alice"));

        dedicate("allow", Material.CHEST, 5);
        server.command(alice, "/dedicate next allow");
        // The chest at 6 joins the dedicated chest at 5 into a double chest, so the pending
        // dedication is dropped rather than applied.
        server.place(alice, Material.CHEST, 6, 64, 0);
        assertTrue(last(alice).contains("'/dedicate next' command was canceled"));
        assertNull(config().get("Container_in_world_at_x=6,y=64,z=0"));
        assertNull(config().get("nextPut.alice"));
    }

    @Test
    void defaultChangesTheContainerLookedAt() {
        dedicate("disallow", Material.HOPPER, 0);
        // With default disallow and no exceptions, any item is refused.
        assertTrue(pickupRefused(Material.COBBLESTONE, 0));
        server.command(alice, "/dedicate default allow");
        assertEquals(Boolean.TRUE, config().get(CHEST_ID + ".default"));
        assertFalse(pickupRefused(Material.COBBLESTONE, 0));
    }

    @Test
    void allowAndDisallowAddExceptionsForTheHeldItem() {
        dedicate("disallow", Material.HOPPER, 0);
        holding(Material.IRON_ORE, 0, "/dedicate allow");
        assertEquals("§aThis HOPPER now allows IRON_ORE.", last(alice));
        assertFalse(pickupRefused(Material.IRON_ORE, 0));
        assertTrue(pickupRefused(Material.COBBLESTONE, 0));

        // With default allow, "no" adds a disallow exception for cobblestone, while stone, with no
        // exception, follows the default.
        server.command(alice, "/dedicate default allow");
        holding(Material.COBBLESTONE, 0, "/dedicate no");
        assertTrue(pickupRefused(Material.COBBLESTONE, 0));
        assertFalse(pickupRefused(Material.STONE, 0));
    }

    @Test
    void damageRulesDecideWhetherAnExceptionApplies() {
        dedicate("disallow", Material.HOPPER, 0);
        // "better" at damage 10 admits damage up to 10: 10 passes and 11 is refused.
        holding(Material.DIAMOND_SWORD, 10, "/dedicate allow better");
        assertFalse(pickupRefused(Material.DIAMOND_SWORD, 10));
        assertTrue(pickupRefused(Material.DIAMOND_SWORD, 11));
        // This replaces the better rule, since 9, which better admitted, is now refused and 30
        // passes.
        holding(Material.DIAMOND_SWORD, 10, "/dedicate allow worse");
        assertTrue(pickupRefused(Material.DIAMOND_SWORD, 9));
        assertFalse(pickupRefused(Material.DIAMOND_SWORD, 30));
        // Unlike better and worse, exact appends each held damage, giving the list [3, 7] after
        // the second call.
        holding(Material.DIAMOND_SWORD, 3, "/dedicate allow exact");
        holding(Material.DIAMOND_SWORD, 7, "/dedicate allow exact");
        assertEquals(List.of(3, 7), config().getIntegerList(CHEST_ID + ".DIAMOND_SWORD.dmg.exact"));
        assertFalse(pickupRefused(Material.DIAMOND_SWORD, 7));
        assertTrue(pickupRefused(Material.DIAMOND_SWORD, 5));
        // A plain allow drops the whole dmg section, so damage 5, refused just before, now passes.
        holding(Material.DIAMOND_SWORD, 3, "/dedicate allow");
        assertNull(config().get(CHEST_ID + ".DIAMOND_SWORD.dmg"));
        assertFalse(pickupRefused(Material.DIAMOND_SWORD, 5));
    }

    @Test
    void infoListsDefaultOwnerAndExceptions() {
        dedicate("disallow", Material.CHEST, 0);
        holding(Material.IRON_ORE, 0, "/dedicate allow");
        holding(Material.DIAMOND_SWORD, 4, "/dedicate disallow exact");
        server.command(alice, "/dedicate info");
        List<String> messages = alice.getMessages();
        // The disallowed list is flagged as ignored because the default already disallows, and
        // DIAMOND_SWORD(4) shows its exact damage.
        assertEquals(List.of("§aInfo for this dedicated CHEST:", "  §aItems §Rdisallowed§a by default.", "  §aowner=alice§R",
            "  §aExceptions §RAllowed§a: ", "  §a  { IRON_ORE}§R",
            "  §aExceptions §RDisallowed§a (Items are disallowed by default. This list is ignored.): ",
            "  §a  { DIAMOND_SWORD(4)}§R"), messages.subList(messages.size() - 7, messages.size()));

        // The target is set before the chest exists; World.getBlockAt returns the same Block each
        // time, so the target sees the chest placed next.
        alice.setTargetBlock(server.world.getBlockAt(9, 64, 0));
        server.place(alice, Material.CHEST, 9, 64, 0);
        server.command(alice, "/dedicate info");
        assertEquals("  §aThis is not a dedicated container.§R", last(alice));
    }

    @Test
    void clearEndsTheDedication() {
        dedicate("disallow", Material.HOPPER, 0);
        server.command(alice, "/dedicate clear");
        assertNull(config().get(CHEST_ID));
        assertTrue(last(alice).contains("no longer a dedicated container"));
        assertFalse(pickupRefused(Material.COBBLESTONE, 0));
    }

    @Test
    void reloadRereadsConfigFromDisk() throws Exception {
        // Only the file on disk changes; the plug-in's in-memory config still has no CHEST_ID.
        Files.writeString(configFile().toPath(), CHEST_ID + ":\n  default: false\n");
        server.command(alice, "/dedicate reload");
        assertTrue(last(alice).contains("permission"));
        // A refused reload leaves the in-memory config untouched.
        assertNull(config().get(CHEST_ID));
        alice.addPermission("containerdedication.reload");
        server.command(alice, "/dedicate reload");
        assertEquals("§aReloaded.§R", last(alice));
        assertEquals(Boolean.FALSE, config().get(CHEST_ID + ".default"));
    }

    @Test
    void onlyOwnerOrOpChangesADedication() {
        dedicate("disallow", Material.HOPPER, 0);
        bob.setTargetBlock(server.world.getBlockAt(0, 64, 0));
        bob.getInventory().setItem(0, item(Material.IRON_ORE, 0));
        // Each change to another player's dedication is refused with the same error, and the
        // config below stays as alice left it.
        for (String command : new String[] {"/dedicate default allow", "/dedicate allow", "/dedicate clear"}) {
            server.command(bob, command);
            assertTrue(last(bob).contains("Permission fail"), command);
        }
        assertEquals(Boolean.FALSE, config().get(CHEST_ID + ".default"));
        assertNull(config().get(CHEST_ID + ".IRON_ORE"));

        server.command(bob, "/dedicate next allow");
        assertTrue(last(bob).contains("lack permission"));
        // Being op overrides ownership for the same command bob was refused.
        bob.setOp(true);
        server.command(bob, "/dedicate default allow");
        assertEquals(Boolean.TRUE, config().get(CHEST_ID + ".default"));
    }

    @Test
    void commandErrorsAreReported() {
        // The console has every permission but is not a player; its replies go only to
        // server.transcript.
        server.command(server.console, "/dedicate info");
        assertEquals("[console] §cCommand can only be executed by a player.§R", server.transcript.get(server.transcript.size() - 1));
        server.command(alice, "/dedicate");
        // With no arguments the plug-in returns false, so the Server sends the plugin.yml usage
        // with <command> replaced by the label.
        assertTrue(last(alice).startsWith("/dedicate next|put"));
        server.command(alice, "/dedicate frobnicate");
        // Checked anywhere among the messages rather than as the last one.
        assertTrue(alice.getMessages().contains("§cUnknown subcommand 'frobnicate'.§R"));
        server.command(alice, "/dedicate default allow");
        // Alice targets nothing yet, so there is no container to change.
        assertTrue(last(alice).contains("needs to be a container"));
        dedicate("disallow", Material.CHEST, 0);
        // An empty hand leaves allow with no item to add as an exception.
        alice.getInventory().setItem(0, null);
        server.command(alice, "/dedicate allow");
        assertTrue(last(alice).contains("hold an item"));
    }

    @Test
    void breakingEitherHalfOfADedicatedChestDropsItsDedication() {
        dedicate("disallow", Material.CHEST, 0);
        server.place(alice, Material.CHEST, 1, 64, 0);
        // The chest at 1 joined the dedicated one at 0, and breaking this partner also removes the
        // dedication kept under the key of 0.
        server.breakBlock(alice, 1, 64, 0);
        assertNull(config().get(CHEST_ID));
        assertFalse(server.pickup(0, 64, 0, item(Material.COBBLESTONE, 0)).isCancelled());
    }

    @Test
    void refusedMoveIsCancelledAndTheSourceRotatedNextTick() {
        dedicate("disallow", Material.CHEST, 0);
        holding(Material.IRON_ORE, 0, "/dedicate allow");
        server.place(alice, Material.HOPPER, 0, 65, 0);
        Inventory hopper = server.inventoryAt(0, 65, 0);
        hopper.setItem(0, item(Material.COBBLESTONE, 0));
        hopper.setItem(1, item(Material.IRON_ORE, 0));

        // The hopper pushes its first filled slot, cobblestone, which the chest refuses; the stack
        // stays put until the tick.
        assertTrue(server.move(0, 65, 0, 0, 64, 0).isCancelled());
        assertEquals(Material.COBBLESTONE, hopper.getItem(0).getType());
        server.tick();
        assertEquals(Material.IRON_ORE, hopper.getItem(0).getType());
        // The rotation moved the refused stack to slot 4, the hopper's last, and brought IRON_ORE
        // from slot 1 to the front.
        assertEquals(Material.COBBLESTONE, hopper.getItem(4).getType());

        assertFalse(server.move(0, 65, 0, 0, 64, 0).isCancelled());
        // The single IRON_ORE moved, so its emptied slot is null rather than an empty stack.
        assertNull(hopper.getItem(0));
        assertEquals(Material.IRON_ORE, server.inventoryAt(0, 64, 0).getItem(0).getType());

        // A dedicated hopper that pulls a refused item from the chest above it rotates that chest.
        dedicate("disallow", Material.HOPPER, 2);
        server.place(alice, Material.CHEST, 2, 65, 0);
        Inventory chest = server.inventoryAt(2, 65, 0);
        chest.setItem(0, item(Material.COBBLESTONE, 0));
        chest.setItem(1, item(Material.STONE, 0));
        // pull makes the hopper the initiator, yet the rotation still applies to the source chest
        // above it.
        assertTrue(server.pull(2, 65, 0, 2, 64, 0).isCancelled());
        server.tick();
        assertEquals(Material.STONE, chest.getItem(0).getType());
    }

    @Test
    void repeatedRefusalsAreThrottledToOneRotation() {
        dedicate("disallow", Material.CHEST, 0);
        server.place(alice, Material.HOPPER, 0, 65, 0);
        Inventory hopper = server.inventoryAt(0, 65, 0);
        hopper.setItem(0, item(Material.COBBLESTONE, 0));
        hopper.setItem(1, item(Material.STONE, 0));
        // Two refusals before the tick; a second rotation would have moved STONE away from slot 0.
        server.move(0, 65, 0, 0, 64, 0);
        server.move(0, 65, 0, 0, 64, 0);
        server.tick();
        assertEquals(Material.STONE, hopper.getItem(0).getType());
        assertEquals(Material.COBBLESTONE, hopper.getItem(4).getType());
    }

    @Test
    void playerClicksDragsAndHopperPickupsOfRefusedItemsAreCancelled() {
        dedicate("disallow", Material.CHEST, 0);
        alice.getInventory().setItem(0, item(Material.COBBLESTONE, 0));
        // Raw slot 3 lies in the chest, the view's upper 27 slots.
        assertTrue(server.click(alice, 0, 64, 0, 3, InventoryAction.PLACE_ALL).isCancelled());
        assertEquals("§cDedicated CHEST refused to store COBBLESTONE(0).§R", last(alice));
        // One of the dragged slots, 3, is in the chest, so the whole drag is cancelled, even
        // though 30 is in the player's own inventory.
        assertTrue(server.drag(alice, 0, 64, 0, Set.of(3, 30)).isCancelled());
        assertTrue(server.pickup(0, 64, 0, item(Material.COBBLESTONE, 0)).isCancelled());
        // The cancelled click and drag left the chest slot empty.
        assertNull(server.inventoryAt(0, 64, 0).getItem(3));
    }

    @Test
    void movesWithinThePlayersOwnInventoryAreNotChecked() {
        dedicate("disallow", Material.CHEST, 0);
        alice.getInventory().setItem(0, item(Material.COBBLESTONE, 0));
        // Raw slots 30 and 31 are both at or above 27, inside the player's inventory.
        assertFalse(server.drag(alice, 0, 64, 0, Set.of(30, 31)).isCancelled());
        // The allowed drag emptied the hand, so it is refilled.
        alice.getInventory().setItem(0, item(Material.COBBLESTONE, 0));
        assertFalse(server.click(alice, 0, 64, 0, 27, InventoryAction.PLACE_ONE).isCancelled());
        // A shift-click from the player's side moves into the chest; from the chest's side, out of it.
        assertTrue(server.click(alice, 0, 64, 0, 27, InventoryAction.MOVE_TO_OTHER_INVENTORY).isCancelled());
        server.inventoryAt(0, 64, 0).setItem(2, item(Material.COBBLESTONE, 0));
        // Cobblestone leaving the dedicated chest is not checked.
        assertFalse(server.click(alice, 0, 64, 0, 2, InventoryAction.MOVE_TO_OTHER_INVENTORY).isCancelled());
    }

    @Test
    void bothHalvesOfADoubleChestShareOneDedication() {
        dedicate("disallow", Material.CHEST, 0);
        server.place(alice, Material.CHEST, 1, 64, 0);
        // Either half reports the joint 54-slot inventory.
        assertEquals(54, server.inventoryAt(1, 64, 0).getSize());
        alice.getInventory().setItem(0, item(Material.COBBLESTONE, 0));
        // Raw slot 40 falls in the second half, the chest at 1, and is refused under the
        // dedication stored for 0.
        assertTrue(server.click(alice, 1, 64, 0, 40, InventoryAction.PLACE_ALL).isCancelled());
        alice.setTargetBlock(server.world.getBlockAt(1, 64, 0));
        holding(Material.IRON_ORE, 0, "/dedicate allow");
        // A command aimed at the half at 1 writes under the key of the half at 0.
        assertEquals(Boolean.TRUE, config().get(CHEST_ID + ".IRON_ORE.exception_type"));

        // Dedicated as the second half placed: the first half finds the dedication through its partner.
        server.place(alice, Material.CHEST, 9, 64, 0);
        server.command(alice, "/dedicate next disallow");
        server.place(alice, Material.CHEST, 10, 64, 0);
        // The chest at 9 was placed single, before the dedication, yet its pickup is refused
        // through its partner at 10.
        assertTrue(server.pickup(9, 64, 0, item(Material.COBBLESTONE, 0)).isCancelled());
    }

    @Test
    void disableSavesTheConfig() throws Exception {
        dedicate("disallow", Material.CHEST, 0);
        // With the file gone, the check below can only pass if onDisable writes it again.
        configFile().delete();
        server.shutdown();
        assertTrue(Files.readString(configFile().toPath()).contains(CHEST_ID));
    }
}
