// Stand-in for the Bukkit API (see README): a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
