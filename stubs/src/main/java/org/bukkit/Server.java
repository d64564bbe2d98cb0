// Stand-in for a Minecraft server (see README): it loads a plug-in through its plugin.yml, hands it
// commands and events, runs its tasks on ticks, and carries out players' actions in the world "world".
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final World world = new World("world");
    /** Every message sent to a player or the console, as "[NAME] text", in order. */
    public final List<String> transcript = new ArrayList<>();
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { transcript.add("[console] " + message); }
        public boolean hasPermission(String node) { return true; }
    };
    private final File root;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> usages = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    /** A server whose plug-ins keep their data under ROOT/plugins. */
    public Server(File root) { this.root = root; }

    public PluginManager getPluginManager() { return pluginManager; }

    /** Loads the plug-in whose plugin.yml the class loader holds, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> command : commands.entrySet()) {
            usages.put(command.getKey(), String.valueOf(command.getValue().get("usage")));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name));
        plugin.onEnable();
        return plugin;
    }

    public void shutdown() {
        plugin.onDisable();
    }

    /** Hands a typed command line such as "/dedicate info" to the plug-in; on false the sender gets the usage. */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].replaceFirst("^/", "");
        String usage = usages.get(label.toLowerCase());
        if (usage == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label, Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(usage.replace("<command>", label));
        }
    }

    public void schedule(Runnable task, long delayTicks) {
        tasks.add(new Task(task, currentTick + delayTicks));
    }

    /** One server tick: runs the tasks that are due. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        tasks.removeIf(task -> task.tick <= currentTick && due.add(task));
        due.forEach(task -> task.run.run());
    }

    private record Task(Runnable run, long tick) {
    }

    public Player player(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    public Inventory inventoryAt(int x, int y, int z) {
        BlockState state = world.getBlockAt(x, y, z).getState();
        if (!(state instanceof InventoryHolder)) {
            throw new IllegalArgumentException("no container at " + x + " " + y + " " + z);
        }
        return ((InventoryHolder) state).getInventory();
    }

    private <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** The block is there while the event runs, as on a server, and goes again when it is cancelled. */
    public BlockPlaceEvent place(Player player, Material type, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        block.setType(type);
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, player));
        if (event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    public BlockBreakEvent breakBlock(Player player, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        BlockBreakEvent event = call(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) {
            block.setType(Material.AIR);
        }
        return event;
    }

    /** The player, with the container at x y z open, clicks a raw slot; the cursor holds the item in hand,
     * and what the slot held goes to the hand. */
    public InventoryClickEvent click(Player player, int x, int y, int z, int rawSlot, InventoryAction action) {
        InventoryView view = new InventoryView(player, inventoryAt(x, y, z));
        ItemStack hand = player.getItemInHand();
        InventoryClickEvent event = call(new InventoryClickEvent(view, rawSlot, action, hand));
        if (event.isCancelled()) {
            return event;
        }
        if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            ItemStack moved = view.getItem(rawSlot);
            Inventory other = rawSlot < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
            if (moved != null && other.addItem(moved)) {
                view.setItem(rawSlot, null);
            }
        } else {
            player.getInventory().setItem(0, view.getItem(rawSlot));
            view.setItem(rawSlot, hand);
        }
        return event;
    }

    /** The player drags the item in hand over raw slots of the container at x y z; it lands in each. */
    public InventoryDragEvent drag(Player player, int x, int y, int z, Set<Integer> rawSlots) {
        InventoryView view = new InventoryView(player, inventoryAt(x, y, z));
        ItemStack hand = player.getItemInHand();
        InventoryDragEvent event = call(new InventoryDragEvent(view, hand, rawSlots));
        if (!event.isCancelled()) {
            player.getInventory().setItem(0, null);
            for (int slot : rawSlots) {
                view.setItem(slot, hand.clone());
            }
        }
        return event;
    }

    /** The container at 1 pushes one item of its first filled slot into the container at 2. */
    public InventoryMoveItemEvent move(int x1, int y1, int z1, int x2, int y2, int z2) {
        return move(x1, y1, z1, x2, y2, z2, true);
    }

    /** The container at 2, such as a hopper, pulls one item of the first filled slot of the container at 1. */
    public InventoryMoveItemEvent pull(int x1, int y1, int z1, int x2, int y2, int z2) {
        return move(x1, y1, z1, x2, y2, z2, false);
    }

    private InventoryMoveItemEvent move(int x1, int y1, int z1, int x2, int y2, int z2, boolean sourceInitiated) {
        Inventory source = inventoryAt(x1, y1, z1);
        Inventory destination = inventoryAt(x2, y2, z2);
        for (int i = 0; i < source.getSize(); i++) {
            ItemStack stack = source.getItem(i);
            if (stack != null) {
                ItemStack one = new ItemStack(stack.getType(), 1, stack.getDurability());
                InventoryMoveItemEvent event = call(new InventoryMoveItemEvent(source, one, destination, sourceInitiated));
                if (!event.isCancelled() && destination.addItem(one)) {
                    stack.setAmount(stack.getAmount() - 1);
                    if (stack.getAmount() == 0) {
                        source.setItem(i, null);
                    }
                }
                return event;
            }
        }
        throw new IllegalArgumentException("nothing to move at " + x1 + " " + y1 + " " + z1);
    }

    /** The container at x y z, such as a hopper, picks up a dropped item. */
    public InventoryPickupItemEvent pickup(int x, int y, int z, ItemStack stack) {
        Inventory inventory = inventoryAt(x, y, z);
        InventoryPickupItemEvent event = call(new InventoryPickupItemEvent(inventory, new Item(stack)));
        if (!event.isCancelled()) {
            inventory.addItem(stack);
        }
        return event;
    }
}
