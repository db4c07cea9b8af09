// Stand-in for the Bukkit API: only what PackMaster calls.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    void sendMessage(String message);
}
