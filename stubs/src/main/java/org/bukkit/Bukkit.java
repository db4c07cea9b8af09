// Stand-in for the Bukkit API: the running Server is its scheduler and plugin manager.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Server getScheduler() {
        return server;
    }

    public static Server getPluginManager() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players.values();
    }
}
