// Stand-in for the Bukkit API (see README): a player clicks a raw slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int rawSlot;
    private final InventoryAction action;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, int rawSlot, InventoryAction action, ItemStack cursor) {
        this.view = view;
        this.rawSlot = rawSlot;
        this.action = action;
        this.cursor = cursor;
    }

    public InventoryView getView() { return view; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public int getRawSlot() { return rawSlot; }
    public InventoryAction getAction() { return action; }
    public ItemStack getCursor() { return cursor; }
    /**
     * An outside click such as raw slot -999 throws here, where Bukkit returns no item.
     */
    public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
}
