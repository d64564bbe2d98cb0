// Stand-in for the Bukkit API (see README): the state of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class BlockState {
    protected final Block block;

    public BlockState(Block block) { this.block = block; }

    public Material getType() { return block.getType(); }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
}
