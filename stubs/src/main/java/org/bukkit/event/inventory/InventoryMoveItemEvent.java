// Stand-in for the Bukkit API (see README): a container pushes an item into another, or pulls one from it.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event {
    private final Inventory source;
    private final ItemStack item;
    private final Inventory destination;
    private final boolean sourceInitiated;

    public InventoryMoveItemEvent(Inventory source, ItemStack item, Inventory destination, boolean sourceInitiated) {
        this.source = source;
        this.item = item;
        this.destination = destination;
        this.sourceInitiated = sourceInitiated;
    }

    public Inventory getSource() { return source; }
    public Inventory getInitiator() { return sourceInitiated ? source : destination; }
    public ItemStack getItem() { return item; }
    public Inventory getDestination() { return destination; }
}
