// Stand-in for the Bukkit API (see README): two joined chests sharing one 54-slot inventory over both halves.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class DoubleChest implements InventoryHolder {
    private final Chest left, right;
    private final Inventory inventory;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
        int half = left.inventory.getSize();
        // A plain Inventory, unlike Bukkit's DoubleChestInventory, so it cannot be asked for its
        // left or right half.
        inventory = new Inventory(this, 2 * half) {
            @Override
            public ItemStack getItem(int slot) {
                return (slot < half ? left : right).inventory.getItem(slot % half);
            }

            @Override
            public void setItem(int slot, ItemStack item) {
                (slot < half ? left : right).inventory.setItem(slot % half, item);
            }
        };
    }

    public InventoryHolder getLeftSide() { return left; }
    public InventoryHolder getRightSide() { return right; }
    public Inventory getInventory() { return inventory; }
}
