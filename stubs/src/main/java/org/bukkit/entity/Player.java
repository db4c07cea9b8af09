// Stand-in for the Bukkit API: a player who joined at the stand-in server's console.
package org.bukkit.entity;

import java.util.Collection;
import java.util.HexFormat;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private final Collection<Player> online;
    public String offeredUrl;
    public byte[] offeredHash;

    public Player(String name, boolean op, Collection<Player> online) {
        this.name = name;
        this.op = op;
        this.online = online;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message + "\u001B[0m");
    }

    /**
     * Records the offer in public fields and prints it, instead of sending it to a client as
     * Bukkit does.
     */
    public void setResourcePack(String url, byte[] hash) {
        if (url == null || hash == null || hash.length != 20) {
            throw new IllegalArgumentException("A resource pack needs a URL and a 20-byte SHA-1 hash");
        }
        offeredUrl = url;
        offeredHash = hash;
        System.out.println(name + " is offered " + url + " with SHA-1 " + HexFormat.of().formatHex(hash));
    }

    /**
     * Unlike Bukkit, no kick or quit event fires here.
     */
    public void kickPlayer(String reason) {
        online.remove(this);
        System.out.println(name + " was kicked: " + reason);
    }
}
