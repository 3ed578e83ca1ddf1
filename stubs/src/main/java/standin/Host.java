package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server (none can be had here): starts the Discord stand-in, loads the
 * plug-in jar in a class loader of its own, enables it with the Bukkit stand-in and runs console
 * lines. Usage: java -jar discordverify-stubs-1.0-host.jar PLUGIN.jar (run folder: ./run).
 */
public class Host {
    /** Vault's permission provider: a player's groups, set from the console. */
    public static class Groups extends Permission {
        public final Map<String, String[]> groups = new ConcurrentHashMap<>();

        @Override
        public String[] getPlayerGroups(String world, String player) {
            // The world argument is ignored: a player has the same groups in every world, whereas
            // the Vault method asks for the groups in the given world. A player never set from the
            // console gets an empty array, not null.
            return groups.getOrDefault(player, new String[0]);
        }
    }

    /**
     * Enables the plug-in whose plugin.yml the loader holds, with its data folder in plugins/,
     * as a server's plug-in loader does; bStats is switched off first.
     */
    @SuppressWarnings("unchecked")
    public static JavaPlugin enable(Server server, ClassLoader loader, File plugins) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        Files.createDirectories(plugins.toPath().resolve("bStats"));
        Files.writeString(plugins.toPath().resolve("bStats/config.yml"), "enabled: false\nserverUuid: " + UUID.randomUUID() + "\n");
        Bukkit.setServer(server);
        server.permissions = (Map<?, ?>) description.get("permissions");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(server, name, new File(plugins, name), (Map<String, ?>) description.get("commands"));
        plugin.setEnabled(true);
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader());
        File config = new File("run/plugins/DiscordVerify/config.yml");
        if (!config.exists()) {
            Files.createDirectories(config.getParentFile().toPath());
            Files.copy(Host.class.getResourceAsStream("/run-config.yml"), config.toPath());
        }
        DiscordStandIn discord = new DiscordStandIn(URI.create(YamlConfiguration.loadConfiguration(config).getString("discord_api_url")).getPort());
        Server server = new Server();
        Groups permission = new Groups();
        server.getServicesManager().register(Permission.class, permission);
        JavaPlugin plugin = enable(server, loader, new File("run/plugins"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            String text = line.trim();
            String[] words = text.split("\\s+", 3);
            server.getScheduler().runAndWait(() -> {
                if (words[0].startsWith("/")) {
                    server.dispatchCommand(server.getConsoleSender(), text.substring(1));
                } else if (words[0].equals("join") && words.length == 2) {
                    server.join(words[1]);
                } else if (words[0].equals("group") && words.length > 1) {
                    permission.groups.put(words[1], words.length > 2 ? words[2].split("\\s+") : new String[0]);
                    server.print("Gruppen von " + words[1] + ": " + Arrays.toString(permission.groups.get(words[1])));
                } else if (words[0].equals("dm") && words.length == 3) {
                    discord.dm(words[1], words[2]);
                } else if (words.length > 1 && words[1].startsWith("/") && server.getPlayer(Server.uuidOf(words[0])) != null) {
                    server.getPlayer(Server.uuidOf(words[0])).performCommand(text.substring(words[0].length()).trim().substring(1));
                } else {
                    server.print("Befehle: join, group, dm, stop, /<Befehl>, <Spieler> /<Befehl> (siehe README)");
                }
            });
        }
        server.getPluginManager().disablePlugin(plugin);
        discord.close();
        System.exit(0);
    }
}
