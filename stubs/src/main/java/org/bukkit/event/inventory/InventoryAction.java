// Stand-in for the Bukkit API (see README): what a click in an inventory view does.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY
}
