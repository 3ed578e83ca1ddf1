// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Players who joined stay online; one world; what it prints goes to stdout and output. */
public class Server {
    public final List<String> output = new CopyOnWriteArrayList<>();
    public final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** The permissions section of plugin.yml. */
    public Map<?, ?> permissions = Map.of();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = text -> print("[console] " + text);

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** The UUID an offline-mode server gives a player name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name) {
        Player player = players.computeIfAbsent(uuidOf(name), uuid -> new Player(this, name, uuid));
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null ? player : () -> null;
    }

    public List<World> getWorlds() {
        // Each call builds a new World, where Bukkit returns the server's loaded world objects.
        return List.of(new World("world"));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** A command that no plug-in registered is only printed, as run by the server. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A registered command without an executor is treated as unknown here, while Bukkit's
        // PluginCommand falls back to its plugin's onCommand.
        if (command == null || command.getExecutor() == null) {
            print("[server] " + (sender instanceof Player p ? p.getName() : "console") + ": /" + line);
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
