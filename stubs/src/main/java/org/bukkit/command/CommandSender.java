// Stand-in for the Bukkit API (see README): a player or the console, who can type commands and receive messages.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String[] messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    boolean hasPermission(String node);
}
