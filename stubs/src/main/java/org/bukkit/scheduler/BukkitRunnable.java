// Stand-in for the Bukkit API (see README): a task that the server runs on a later tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(JavaPlugin plugin, long delayTicks) {
        plugin.getServer().schedule(this, delayTicks);
    }
}
