// Stand-in for the Bukkit API (see README): the types the plug-in names, the containers and a few ordinary items.
package org.bukkit;

import org.bukkit.material.MaterialData;

public enum Material {
    AIR, CHEST(27), ENDER_CHEST(27), HOPPER(5), FURNACE(3), DISPENSER(9),
    IRON_ORE, GOLD_ORE, COBBLESTONE, STONE, DIAMOND_SWORD;

    /** Slots of the inventory a block of this type holds; 0 for blocks that are no container. */
    public final int slots;

    Material() { this(0); }
    Material(int slots) { this.slots = slots; }

    /** Returns the material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        for (Material m : values()) {
            if (m.name().equals(name)) {
                return m;
            }
        }
        return null;
    }

    public MaterialData getNewData(byte data) {
        return new MaterialData(this, data);
    }
}
