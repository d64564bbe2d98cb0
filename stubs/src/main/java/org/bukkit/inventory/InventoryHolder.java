// Stand-in for the Bukkit API (see README): anything that holds an inventory.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
