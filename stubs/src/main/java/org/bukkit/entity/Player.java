// Stand-in for the Bukkit API (see README): a player with an op flag, granted permissions, a 36-slot
// inventory whose slot 0 is the hand, the block in its crosshairs, and the messages it received.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Player implements CommandSender, InventoryHolder {
    private final Server server;
    private final String name;
    private final Inventory inventory = new Inventory(this, 36);
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new ArrayList<>();
    private boolean op;
    private Block target;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String node) { permissions.add(node); }
    /**
     * Op grants every node here; in Bukkit, ops lack permissions that default to false.
     */
    public boolean hasPermission(String node) { return op || permissions.contains(node); }
    public Inventory getInventory() { return inventory; }
    public ItemStack getItemInHand() { return inventory.getItem(0); }
    /**
     * Ignores both arguments and returns the block set by setTargetBlock, with no ray trace.
     */
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) { return target; }
    public void setTargetBlock(Block target) { this.target = target; }
    public List<String> getMessages() { return messages; }

    public void sendMessage(String message) {
        messages.add(message);
        server.transcript.add("[" + name + "] " + message);
    }
}
