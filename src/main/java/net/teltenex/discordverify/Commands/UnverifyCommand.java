/*
 * Removes a player's link between their game account and a Discord account. It looks up the linked
 * Discord id by the player's UUID and deletes the link. It then asks the bot to strip the member's
 * roles and send a notice, and finally runs the follow-up commands listed in config. Bot failures
 * are only logged, so they never undo the unlink or block the success message. A SQLException from
 * the lookup or the unlink ends the command with a database error message instead.
 */
package net.teltenex.discordverify.Commands;

import java.sql.SQLException;
import java.util.List;

import net.teltenex.discordverify.DatabaseInitializer;
import net.teltenex.discordverify.DiscordBot;
import net.teltenex.discordverify.Main;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UnverifyCommand implements CommandExecutor {

    private final Main plugin;
    private final DatabaseInitializer db;
    private final DiscordBot discord;

    public UnverifyCommand(Main plugin, DatabaseInitializer db, DiscordBot discord) {
        this.plugin = plugin;
        this.db = db;
        this.discord = discord;
    }

    /**
     * Reads a message from the plugin config, falling back to def, and turns '&' color codes into
     * chat colors; placeholders are not filled in here.
     */
    private String t(String path, String def) {
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(path, def));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Nur Spieler können diesen Befehl nutzen.");
            return true;
        }

        try {
            String uuid = p.getUniqueId().toString();
            // A null or blank result means no link exists, which leads to the notVerified message.
            String discordId = db.getLinkedDiscord(uuid);

            if (discordId != null && !discordId.trim().isEmpty()) {
                // The unlink runs before the Discord calls, so the link is gone even if the bot
                // calls fail; a SQLException here skips the bot calls and the actions.
                db.unlinkDiscord(uuid);

                try {
                    discord.removeRolesExceptWhitelist(discordId);
                    discord.sendUnverifyMessage(discordId);
                } catch (Exception ex) {
                    plugin.getLogger().severe("Fehler beim Entfernen von Discord-Rollen:");
                    ex.printStackTrace();
                }

                p.sendMessage(t("unverifyMessage", "&aVerknüpfung aufgehoben!"));

                // Each action is prefixed with "console:" or "player:" to choose who runs it
                List<String> actions = plugin.getConfig().getStringList("successUnverifyActions");
                // Placeholders are replaced before the prefix check, and the prefix match ignores
                // case, e.g. "Console: say {player} left" makes the console run "say Steve left";
                // entries with neither prefix are skipped.
                for (String raw : actions) {
                    String cmdStr = raw.replace("{player}", p.getName())
                            .replace("{uuid}", p.getUniqueId().toString());
                    if (cmdStr.toLowerCase().startsWith("console:")) {
                        String actualCmd = cmdStr.substring("console:".length()).trim();
                        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), actualCmd);
                    } else if (cmdStr.toLowerCase().startsWith("player:")) {
                        String actualCmd = cmdStr.substring("player:".length()).trim();
                        // Runs as the player, so the player's own permissions apply.
                        p.performCommand(actualCmd);
                    }
                }
            } else {
                p.sendMessage(t("notVerified", "&cDu bist nicht verifiziert."));
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Fehler in UnverifyCommand:");
            ex.printStackTrace();
            p.sendMessage(t("databaseErrorMc", "&c&lBlockHaven &8» &cDatenbankfehler. Bitte wende dich an den Ticketsupport."));
        }

        return true;
    }
}
