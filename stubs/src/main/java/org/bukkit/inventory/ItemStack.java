// Stand-in for the Bukkit API (see README): a stack of items of one type and damage value.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class ItemStack {
    private final Material type;
    private int amount;
    private final short durability;

    public ItemStack(Material type, int amount, short durability) {
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public short getDurability() { return durability; }
    public MaterialData getData() { return type.getNewData((byte) durability); }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount, durability);
    }
}
