/*
 * Sends the combined resource pack to each joining player unless resourcepack.auto-send is false;
 * a missing key counts as true. The setting is read from the plugin config on every join.
 */
package main;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final ResourcePackManager resourcePackManager;

    public PlayerJoinListener(ResourcePackManager resourcePackManager) {
        this.resourcePackManager = resourcePackManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (resourcePackManager.getPlugin().getConfig().getBoolean("resourcepack.auto-send", true)) {
            resourcePackManager.sendResourcePackToPlayer(event.getPlayer());
        }
    }
}
