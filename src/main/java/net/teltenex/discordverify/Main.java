/*
 * Plugin entry point that, on enable, saves the default config, starts metrics, finds the Vault
 * permission provider, opens the MySQL database, and starts the Discord bot. After that it
 * registers the commands, the join listener and the periodic role sync. Each setup step that fails
 * disables the plugin and returns, so later steps can rely on the earlier ones. onDisable checks
 * for null because enabling may have stopped partway.
 */
package net.teltenex.discordverify;

import java.sql.SQLException;

import net.milkbowl.vault.permission.Permission;
import net.teltenex.discordverify.Commands.UnverifyCommand;
import net.teltenex.discordverify.Commands.VerifyCommand;
import org.bstats.bukkit.Metrics;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    private static Main instance;
    private Permission perms;
    private DatabaseInitializer db;
    private DiscordBot discord;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        int pluginId = 26068;
        new Metrics(this, pluginId);

        if (!setupPermissions()) {
            getLogger().severe("Vault or a compatible permissions plugin was not found!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            db = new DatabaseInitializer(
                    getConfig().getString("mysql.host"),
                    getConfig().getInt("mysql.port"),
                    getConfig().getString("mysql.database"),
                    getConfig().getString("mysql.username"),
                    getConfig().getString("mysql.password")
            );
            // A null connection is turned into an exception so that the single catch block handles
            // it and disables the plugin.
            if (db.getConnection() == null) throw new SQLException("Database connection is null.");
            db.createTableIfNotExists();
        } catch (Exception e) {
            getLogger().severe("Error establishing the database connection");
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        discord = new DiscordBot(this);
        discord.start();
        // start logs its own failures instead of throwing, so readiness is checked here before
        // anything uses the bot.
        if (!discord.isReady()) {
            getLogger().severe("&c&lNorthwind &8» &cDiscord bot could not be connected. Plugin is deactivated.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        registerCommand("verify", new VerifyCommand(this, db, discord));
        registerCommand("unverify", new UnverifyCommand(this, db, discord));
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this, db, discord, perms), this);

        startLiveSync();
        getLogger().info("&c&lNorthwind &8» &7DiscordVerify activated.");
    }

    @Override
    public void onDisable() {
        if (discord != null) discord.shutdown();
        if (db != null) db.close();
        getLogger().info("&c&lNorthwind &8» &7DiscordVerify deactivated.");
    }

    private boolean setupPermissions() {
        RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
        if (rsp != null) {
            perms = rsp.getProvider();
            return true;
        }
        return false;
    }

    private void registerCommand(String name, CommandExecutor executor) {
        // getCommand returns null when the command is not declared in plugin.yml.
        if (getCommand(name) != null) {
            getCommand(name).setExecutor(executor);
        } else {
            getLogger().warning("Command /" + name + " konnte nicht registriert werden – fehlt in plugin.yml?");
        }
    }

    private void startLiveSync() {
        int syncIntervalSec = getConfig().getInt("sync_interval", 60);
        // The server runs 20 ticks per second, so the default 60 seconds gives 1200 ticks, and the
        // first pass runs after one full period.
        long periodTicks = syncIntervalSec * 20L;

        // Periodically re-sync Discord roles for all linked players
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                // Runs on an asynchronous thread and does one extra lookup per linked UUID. An
                // exception ends the current pass, and the next period starts over.
                for (String uuid : db.getAllLinkedUuids()) {
                    String discordId = db.getLinkedDiscord(uuid);
                    if (discordId != null) {
                        discord.assignRoles(uuid, discordId);
                    }
                }
            } catch (Exception e) {
                getLogger().severe("Error During live synchronization");
                e.printStackTrace();
            }
        }, periodTicks, periodTicks);
    }

    /**
     * Set at the start of onEnable, so it returns null before the plugin is enabled.
     */
    public static Main getInstance() {
        return instance;
    }

    public DatabaseInitializer getDb() {
        return db;
    }

    public Permission getPerms() {
        return perms;
    }
}
