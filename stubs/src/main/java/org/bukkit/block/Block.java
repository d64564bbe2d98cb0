// Stand-in for the Bukkit API (see README): a block of the world; setting its type gives it a fresh state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockState state = new BlockState(this);

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public Material getType() { return type; }
    public BlockState getState() { return state; }
    public Location getLocation() { return new Location(world, x, y, z); }

    /** Host part: changes the block, parting or joining double chests as a server does. */
    public void setType(Material type) {
        if (state instanceof Chest) {
            ((Chest) state).part();
        }
        this.type = type;
        state = type == Material.CHEST ? new Chest(this) : type.slots > 0 ? new Container(this) : new BlockState(this);
        if (state instanceof Chest) {
            ((Chest) state).joinSingleNeighbor(x, y, z);
        }
    }
}
