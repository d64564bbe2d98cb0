// Stand-in for the Bukkit API (see README): an event handed to the listeners; a cancelled one has no effect.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
