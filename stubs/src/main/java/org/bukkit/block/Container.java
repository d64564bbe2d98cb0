// Stand-in for the Bukkit API (see README): the state of a container block, holding its own inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    final Inventory inventory;

    public Container(Block block) {
        super(block);
        inventory = new Inventory(this, block.getType().slots);
    }

    public Inventory getInventory() { return inventory; }
}
