/*
 * Reapplies Discord roles when a linked player joins by looking up their Discord ID and calling
 * assignRoles. Database errors are logged and shown to the player, and other exceptions are only
 * logged.
 */
package net.teltenex.discordverify;

import java.sql.SQLException;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {
    private final Main plugin;
    private final DatabaseInitializer db;
    private final DiscordBot discord;
    private final Permission perms;

    public PlayerListener(Main plugin, DatabaseInitializer db, DiscordBot discord, Permission perms) {
        this.plugin = plugin;
        this.db = db;
        this.discord = discord;
        this.perms = perms;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        try {
            String uuid = player.getUniqueId().toString();
            String discordId = db.getLinkedDiscord(uuid);
            // A null or empty ID means the player is not linked, so nothing is synced.
            if (discordId != null && !discordId.isEmpty()) {
                discord.assignRoles(uuid, discordId);
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Fehler beim Laden der Discord-Verknüpfung für Spieler " + player.getName() + ":");
            ex.printStackTrace();
            // The text is sent as is; the default already carries a '§' colour code.
            player.sendMessage(plugin.getConfig().getString("databaseErrorMc", "§cFehler beim Laden der Verknüpfung."));
        } catch (Exception e) {
            plugin.getLogger().severe("Unerwarteter Fehler in PlayerJoinEvent bei Spieler " + player.getName() + ":");
            e.printStackTrace();
        }
    }
}
