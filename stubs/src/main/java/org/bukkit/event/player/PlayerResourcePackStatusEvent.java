// Stand-in for the Bukkit API: a client's answer to a resource pack offer.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerResourcePackStatusEvent {
    public enum Status {
        ACCEPTED, DECLINED, FAILED_DOWNLOAD, SUCCESSFULLY_LOADED
    }

    private final Player player;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) {
        this.player = player;
        this.status = status;
    }

    public Player getPlayer() {
        return player;
    }

    public Status getStatus() {
        return status;
    }
}
