/*
 * Runs a JDA bot that checks verification codes sent by direct message and links the sender's
 * Discord account to a Minecraft UUID in the plugin database. Syncs the member's guild roles, and
 * optionally their nickname, from the player's permission groups. A valid code is followed by a
 * database link, a Discord reply, assignRoles, and then a main-thread task that messages the
 * player in game and runs the configured commands. start must succeed first, since jda is assigned
 * only there. Nearly every Discord call is queued, and its results are handled in callbacks on JDA
 * threads.
 */
package net.teltenex.discordverify;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class DiscordBot extends ListenerAdapter {
    /**
     * Each wrong code raises a counter, and a message is refused once the counter reaches this
     * value, so after five wrong codes the sixth attempt is rejected.
     */
    private static final int MAX_CODE_ATTEMPTS = 5;
    private final Main plugin;
    /**
     * Assigned only after awaitReady returns, so it stays null if start fails; isReady and
     * shutdown check for that, while the other methods assume it is set.
     */
    private JDA jda;
    // Wrong codes per Discord user: how many, and the time of the first. After MAX_CODE_ATTEMPTS
    // the user is refused until expiration_time has passed since the first wrong code.
    private final Map<String, long[]> failedAttempts = new ConcurrentHashMap<>();

    public DiscordBot(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Blocks until the gateway is ready. GUILD_MEMBERS lets members be retrieved by ID and
     * DIRECT_MESSAGES delivers the DMs that carry codes. Failures are logged rather than thrown,
     * so callers must check isReady afterwards.
     */
    public void start() {
        String token = plugin.getConfig().getString("discord_token");
        try {
            jda = withApiUrl(JDABuilder.createDefault(token,
                            GatewayIntent.GUILD_MEMBERS,
                            GatewayIntent.DIRECT_MESSAGES))
                    .addEventListeners(this)
                    .build()
                    .awaitReady();
            plugin.getLogger().info("Discord-Bot verbunden als " + jda.getSelfUser().getAsTag());
        } catch (InterruptedException e) {
            plugin.getLogger().severe("Discord-Bot konnte nicht starten (Interrupted).");
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // calling thread still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (InvalidTokenException e) {
            plugin.getLogger().severe("Discord-Token in config.yml ist ungültig!");
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Starten des Discord-Bots.");
            e.printStackTrace();
        }
    }

    /**
     * With discord_api_url set, REST calls and the gateway go to that host instead of Discord.
     */
    private JDABuilder withApiUrl(JDABuilder builder) {
        // The empty default means a missing key leaves the builder pointed at Discord.
        String url = plugin.getConfig().getString("discord_api_url", "");
        if (url.isEmpty()) return builder;
        return builder.setRestConfig(new RestConfig().setBaseUrl(url))
                .setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        return url.replaceFirst("^http", "ws");
                    }
                });
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent e) {
        // Guild messages and messages from bots, including this bot's own replies, are ignored.
        if (!e.isFromType(ChannelType.PRIVATE) || e.getAuthor().isBot()) return;

        String userId = e.getAuthor().getId();
        // The trimmed raw text is used as the code, so surrounding spaces or newlines do not cause
        // a mismatch.
        String content = e.getMessage().getContentRaw().trim();

        String guildId = plugin.getConfig().getString("guild_id");
        if (guildId == null || guildId.isEmpty()) {
            e.getChannel().sendMessage("Interner Fehler: guild_id nicht gesetzt.").queue();
            plugin.getLogger().severe("guild_id fehlt in config.yml");
            return;
        }

        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            e.getChannel().sendMessage("Interner Fehler: Bot nicht auf deinem Server.").queue();
            plugin.getLogger().severe("Bot ist nicht in der Guild " + guildId);
            return;
        }

        // Retrieving the member confirms the sender belongs to the configured guild; if that
        // fails, the error callback replies instead and no code is checked.
        guild.retrieveMemberById(userId).queue(member -> {
            long now = System.currentTimeMillis();
            long[] failed = failedAttempts.get(userId);
            // The lockout lasts expiration_time seconds (default 60) from the first wrong code.
            // Example: five wrong codes from t=0 are refused at t=30s, but at t=61s the entry is
            // dropped and the code is checked normally.
            if (failed != null && now - failed[1] > plugin.getConfig().getLong("expiration_time", 60L) * 1000L) {
                failedAttempts.remove(userId);
            } else if (failed != null && failed[0] >= MAX_CODE_ATTEMPTS) {
                // Refused messages never reach the database and do not raise the counter, so the
                // window is not extended.
                e.getChannel().sendMessage(t("tooManyAttempts", "Zu viele Fehlversuche. Versuche es später erneut.")).queue();
                return;
            }
            try {
                // A null result means the code is unknown. The expiry is compared with
                // System.currentTimeMillis(), so it is held in epoch milliseconds.
                UserLink link = plugin.getDb().getByCode(content);
                if (link != null && System.currentTimeMillis() <= link.getExpiry()) {
                    plugin.getDb().linkDiscord(link.getUuid(), userId);
                    // A successful link clears the sender's failure record.
                    failedAttempts.remove(userId);
                    e.getChannel().sendMessage(
                            t("verifyWorks", "**Verifizierungscode gültig!** Du wurdest erfolgreich verifiziert und deine Rollen wurden zugewiesen.")
                    ).queue();
                    assignRoles(link.getUuid(), userId);

                    // Player lookup and command dispatch are handed to the server's main thread
                    // with runTask, because this callback runs on a JDA thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        Player p = plugin.getServer().getPlayer(UUID.fromString(link.getUuid()));
                        // If the player is offline, they get no message and no actions run;
                        // nothing is queued for later.
                        if (p != null && p.isOnline()) {
                            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                                    plugin.getConfig().getString("verifySuccessMc", "&aVerifizierung erfolgreich! Deine Rollen wurden synchronisiert.")));

                            // Actions are prefixed with "console:" or "player:" to choose the command sender
                            List<String> actions = plugin.getConfig().getStringList("successVerifyActions");
                            for (String raw : actions) {
                                // Placeholders are filled before the prefix check, which ignores
                                // case. Example: "console:give {player} diamond 1" runs "give
                                // Steve diamond 1" as the console, and entries without either
                                // prefix are skipped.
                                String cmd = raw.replace("{player}", p.getName()).replace("{uuid}", p.getUniqueId().toString());
                                if (cmd.toLowerCase().startsWith("console:")) {
                                    plugin.getServer().dispatchCommand(
                                            plugin.getServer().getConsoleSender(),
                                            cmd.substring("console:".length()).trim());
                                } else if (cmd.toLowerCase().startsWith("player:")) {
                                    p.performCommand(cmd.substring("player:".length()).trim());
                                }
                            }
                        }
                    });
                } else {
                    // The first wrong code stores {1, now}, and later ones add one while keeping
                    // the first timestamp. Example: {1, t0}, then {2, t0}. Unknown and expired
                    // codes count the same.
                    failedAttempts.merge(userId, new long[] {1, now}, (old, one) -> new long[] {old[0] + 1, old[1]});
                    e.getChannel().sendMessage(t("invalidCode", "Ungültiger oder abgelaufener Code.")).queue();
                }
            } catch (SQLException ex) {
                // Database errors do not count as failed attempts.
                plugin.getLogger().severe("Datenbankfehler in onMessageReceived:");
                ex.printStackTrace();
                e.getChannel().sendMessage(
                        t("databaseErrorDc", "**Datenbankfehler.** Bitte wende dich an den Support.")
                ).queue();
            }
        }, ex -> {
            plugin.getLogger().warning("User " + userId + " ist nicht in der Guild.");
            e.getChannel().sendMessage("Du bist auf diesem Server nicht Mitglied.").queue();
        });
    }

    /**
     * Makes the member's roles match the player's current groups. Groups are read through Vault in
     * the first world's context and mapped through the "discord" config section, where each key is
     * a group and its value is one role ID or a list of IDs. The member is fetched asynchronously;
     * if the guild is missing, the method only logs.
     */
    public void assignRoles(String uuid, String discordId) {
        String guildId = plugin.getConfig().getString("guild_id");
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().warning("assignRoles: Guild not found");
            return;
        }

        guild.retrieveMemberById(discordId).queue(member -> {
            OfflinePlayer off = plugin.getServer().getOfflinePlayer(UUID.fromString(uuid));
            // Group lookup uses the first loaded world as the permission context.
            String world = plugin.getServer().getWorlds().get(0).getName();
            String[] groups = plugin.getPerms().getPlayerGroups(world, off.getName());

            Map<String, Object> discordMap = plugin.getConfig().getConfigurationSection("discord").getValues(false);
            String defaultKey = plugin.getConfig().getString("default_rank");
            // default_rank names one key of the discord section. If that key is absent, the ID is
            // "" and default-role handling below is skipped.
            String defaultRoleId = discordMap.getOrDefault(defaultKey, "").toString();

            // All role ids managed by the group mapping
            Set<String> mappedRoleIds = new HashSet<>();
            for (Object val : discordMap.values()) {
                if (val instanceof List) {
                    for (Object id : (List<?>) val) {
                        // IDs are stored as strings so that numeric YAML values compare equal to
                        // role.getId().
                        mappedRoleIds.add(id.toString());
                    }
                } else if (val != null) {
                    mappedRoleIds.add(val.toString());
                }
            }

            // Role ids the player should currently have based on their groups
            Set<String> activeRoleIds = new HashSet<>();
            // Groups with no entry in the map contribute no roles.
            for (String group : groups) {
                Object value = discordMap.get(group);
                if (value instanceof List) {
                    for (Object id : (List<?>) value) {
                        activeRoleIds.add(id.toString());
                    }
                } else if (value != null) {
                    activeRoleIds.add(value.toString());
                }
            }

            for (Role role : member.getRoles()) {
                // A mapped role is removed only when no current group grants it, so a role shared
                // by two groups stays while either applies. The default role always stays.
                if (mappedRoleIds.contains(role.getId()) && !activeRoleIds.contains(role.getId())
                        && !role.getId().equals(defaultRoleId)) {
                    // Example: with vip: A and admin: [A, B] and groups [vip], the mapped IDs are
                    // {A, B} and the active IDs are {A}, so B is removed and A stays.
                    guild.removeRoleFromMember(member, role).queue();
                }
            }

            for (String roleId : activeRoleIds) {
                // IDs that match no role in the guild are skipped without a warning.
                Role role = guild.getRoleById(roleId);
                // Only roles the member lacks, according to the member fetched above, are
                // requested.
                if (role != null && !member.getRoles().contains(role)) {
                    guild.addRoleToMember(member, role).queue();
                }
            }

            // The removal loop keeps the default role even if it is also a mapped role; here it is
            // added when missing.
            if (defaultRoleId != null && !defaultRoleId.isEmpty()) {
                Role defRole = guild.getRoleById(defaultRoleId);
                if (defRole != null && !member.getRoles().contains(defRole)) {
                    guild.addRoleToMember(member, defRole).queue();
                }
            }

            // Nickname sync is off unless the config enables it.
            if (plugin.getConfig().getBoolean("nicknameSync.minecraftToDiscord", false)) {
                List<String> ignoredGroups = plugin.getConfig().getStringList("nicknameSync.ignoreGroups");
                boolean ignore = false;
                for (String group : groups) {
                    // One group on the ignore list is enough to leave the nickname untouched.
                    if (ignoredGroups.contains(group)) {
                        ignore = true;
                        break;
                    }
                }

                if (!ignore) {
                    String mcName = off.getName();
                    // The comparison ignores case, so a nickname that differs only in letter case
                    // is not changed.
                    if (!member.getEffectiveName().equalsIgnoreCase(mcName)) {
                        guild.modifyNickname(member, mcName).queue(
                                success -> {},
                                error -> plugin.getLogger().warning("Nickname konnte nicht gesetzt werden: " + error.getMessage())
                        );
                    }
                }
            }

        }, error -> plugin.getLogger().warning("assignRoles: Member " + discordId + " nicht gefunden."));
    }

    /**
     * Removes every role whose ID is not in keep_roles_on_unverify, mapped or not. If nickname
     * sync is on, it also clears the nickname. Each removal is a separate queued request.
     */
    public void removeRolesExceptWhitelist(String discordId) {
        String guildId = plugin.getConfig().getString("guild_id");
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) {
            plugin.getLogger().warning("removeRolesExceptWhitelist: Guild nicht gefunden.");
            return;
        }

        guild.retrieveMemberById(discordId).queue(member -> {
            List<String> keepList = plugin.getConfig().getStringList("keep_roles_on_unverify");
            for (Role role : member.getRoles()) {
                if (!keepList.contains(role.getId())) {
                    guild.removeRoleFromMember(member, role).queue();
                }
            }
            if (plugin.getConfig().getBoolean("nicknameSync.minecraftToDiscord", false)) {
                // Passing null resets the nickname, so Discord shows the account name again.
                guild.modifyNickname(member, null).queue(
                        success -> {},
                        error -> plugin.getLogger().warning("Nickname konnte beim Unverify nicht zurückgesetzt werden: " + error.getMessage())
                );
            }
        }, error -> plugin.getLogger().warning("removeRolesExceptWhitelist: Member " + discordId + " nicht gefunden."));
    }

    /**
     * Fetches the user, opens a DM channel and sends the configured text. Unlike t, no '&' colour
     * codes are translated here.
     */
    public void sendUnverifyMessage(String discordId) {
        jda.retrieveUserById(discordId).queue(user -> {
            user.openPrivateChannel().queue(channel -> {
                String msg = plugin.getConfig().getString("unverifyDc", "Du hast deine Verknüpfung erfolgreich aufgehoben.");
                channel.sendMessage(msg).queue();
            });
        }, error -> plugin.getLogger().warning("sendUnverifyMessage: User " + discordId + " nicht gefunden."));
    }

    /**
     * True only once start has connected and the gateway status is CONNECTED; Main checks this
     * right after start.
     */
    public boolean isReady() {
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    public void shutdown() {
        if (jda != null) jda.shutdown();
    }

    /**
     * Reads a message from the config with a fallback and converts '&' colour codes into Minecraft
     * formatting codes.
     */
    private String t(String path, String def) {
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(path, def));
    }
}
