/*
 * A Bukkit task that, each time it runs, moves every item stack in its inventory one slot toward
 * slot 0 and wraps the first slot's stack around to the last slot.
 */
package com.dorrinix.bukkit.ContainerDedication;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class RotateContentsTask extends BukkitRunnable {
	private Inventory invToRotate = null;

	public RotateContentsTask(Inventory inv) {
		invToRotate = inv;
	}

	@Override
	public void run() {
		rotateContentsLeft(invToRotate);
	}

	/** Rotate a container's contents left (towards the first inventory slot). */
	public void rotateContentsLeft(Inventory inv) {
		int numSlots = inv.getSize();
		if (numSlots > 0) {
			// This is saved before the loop overwrites slot 0. For example, slots A, B, C become
			// B, C, A.
			ItemStack wasLeftmostStack = inv.getItem(0);
			for (int i = 0; i < numSlots - 1; i++) {
				inv.setItem(i, inv.getItem(i+1));
			}
			inv.setItem(numSlots - 1, wasLeftmostStack);
		}
	}
}
