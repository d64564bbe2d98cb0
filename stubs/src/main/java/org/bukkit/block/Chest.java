// Stand-in for the Bukkit API (see README): a chest, which joins a single chest beside it into a double chest.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest extends Container {
    private DoubleChest pair;

    public Chest(Block block) { super(block); }

    /** Both halves of a double chest give the double chest's inventory. */
    @Override
    public Inventory getInventory() {
        return pair != null ? pair.getInventory() : inventory;
    }

    /** Joins the chest beside this one when exactly one single chest is there; the earlier chest is the left side. */
    void joinSingleNeighbor(int x, int y, int z) {
        Chest single = null;
        int singles = 0;
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            BlockState next = getWorld().getBlockAt(x + d[0], y, z + d[1]).getState();
            if (next instanceof Chest && ((Chest) next).pair == null) {
                single = (Chest) next;
                singles++;
            }
        }
        if (singles == 1) {
            pair = single.pair = new DoubleChest(single, this);
        }
    }

    void part() {
        DoubleChest joined = pair;
        if (joined != null) {
            ((Chest) joined.getLeftSide()).pair = null;
            ((Chest) joined.getRightSide()).pair = null;
        }
    }
}
