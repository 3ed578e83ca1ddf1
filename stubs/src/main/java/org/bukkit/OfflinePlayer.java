// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit;

public interface OfflinePlayer {
    /** Null for a player the server has never seen. */
    String getName();
}
