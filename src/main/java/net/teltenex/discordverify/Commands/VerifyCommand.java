/*
 * Gives an in-game player a random numeric verification code. It first checks that the sender is a
 * player with verify.use and that no Discord id is linked yet. It then builds the code from
 * config-sized random digits and stores it with an absolute expiry time against the player's UUID.
 * Only after the save succeeds is the code shown in chat.
 */
package net.teltenex.discordverify.Commands;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Random;

import net.teltenex.discordverify.DatabaseInitializer;
import net.teltenex.discordverify.DiscordBot;
import net.teltenex.discordverify.Main;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VerifyCommand implements CommandExecutor {
    private final Main plugin;
    private final DatabaseInitializer db;
    private final DiscordBot discord;
    /**
     * SecureRandom makes the digits hard to predict from earlier codes.
     */
    private final Random random = new SecureRandom();

    public VerifyCommand(Main plugin, DatabaseInitializer db, DiscordBot discord) {
        this.plugin = plugin;
        this.db = db;
        this.discord = discord;
    }

    /**
     * Reads a config message with fallback def and converts '&' color codes; the callers replace
     * {code} and {time} afterwards.
     */
    private String t(String path, String def) {
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(path, def));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(t("onlyPlayer", "&c&lBlockHaven &8» &cNur Spieler können sich verifizieren."));
            return true;
        }

        if (!p.hasPermission("verify.use")) {
            p.sendMessage(t("noPermission", "&c&lBlockHaven &8» &cDazu hast du keine Berechtigung."));
            return true;
        }

        try {
            String uuid = p.getUniqueId().toString();
            String linked = db.getLinkedDiscord(uuid);
            // Only null or empty counts as unlinked here; a whitespace-only id is not trimmed and
            // so counts as linked.
            if (linked != null && !linked.isEmpty()) {
                p.sendMessage(t("alreadyVerifiedMc", "&cDu bist bereits verifiziert. Nutze &b/unverify &czum Trennen."));
                return true;
            }
        } catch (SQLException ex) {
            plugin.getLogger().severe("Fehler beim Prüfen der Verknüpfung in VerifyCommand:");
            ex.printStackTrace();
            p.sendMessage(t("databaseErrorMc", "&c&lBlockHaven &8» &cDatenbankfehler. Bitte kontaktiere den Ticketsupport."));
            return true;
        }

        // Code length is clamped to 1..16 digits
        int length = Math.max(1, Math.min(16, plugin.getConfig().getInt("numbers", 4)));
        // Each digit is drawn independently from 0-9, so the code can start with zeros and is kept
        // as a string; numbers: 20 gives 16 digits, 0 gives 1, and a missing key gives 4.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        String code = sb.toString();

        // The expiry is epoch milliseconds: expiration_time in seconds times 1000, so 60 gives now
        // plus 60000 ms.
        long expiry = System.currentTimeMillis() + plugin.getConfig().getLong("expiration_time", 60L) * 1000L;
        try {
            db.saveCode(p.getUniqueId().toString(), code, expiry);
            String codeMessage = t("codeMessage", "&c&lBlockHaven &8» &7Dein Verifizierungscode lautet &b{code}&7. Sende ihn innerhalb von &b{time} &7Sekunden per DM an den Discord-Bot &b#BlockHaven Verify&7.");
            // {time} reads the same key as the expiry, so the seconds shown match the stored
            // deadline.
            codeMessage = codeMessage.replace("{code}", code)
                    .replace("{time}", String.valueOf(plugin.getConfig().getInt("expiration_time", 60)));
            p.sendMessage(codeMessage);
        } catch (SQLException e) {
            plugin.getLogger().severe("Konnte Code für " + p.getName() + " nicht speichern:");
            e.printStackTrace();
            p.sendMessage(t("errorCodeMessage", "&c&lBlockHaven &8» &cFehler beim Speichern des Verifizierungscodes. Bitte kontaktiere den Ticketsupport."));
        }

        return true;
    }
}
