// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        // Always true; Bukkit's turns false once the player has quit.
        return true;
    }

    @Override
    public void sendMessage(String text) {
        server.print("[" + name + "] " + text);
    }

    /** Follows the permission's default in plugin.yml; nobody is an operator. */
    public boolean hasPermission(String permission) {
        return server.permissions.get(permission) instanceof Map<?, ?> p && Boolean.TRUE.equals(p.get("default"));
    }

    public boolean performCommand(String line) {
        return server.dispatchCommand(this, line);
    }
}
