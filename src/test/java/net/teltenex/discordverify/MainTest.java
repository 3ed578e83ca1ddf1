/*
 * Runs Main end to end: each test writes a config from run-config.yml pointed at a fresh
 * DiscordStandIn and the discordverify_test database, enables the plugin with Host.enable on a new
 * Server, then checks printed lines, Discord member state and table rows. startDiscord runs before
 * start, and stop disables the plugin of the last start and closes the DiscordStandIn after each
 * test. Work the plugin finishes off the test thread is waited for with await, which polls a
 * condition. The table is emptied after each successful enable, so rows never carry over between
 * tests.
 */
package net.teltenex.discordverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.milkbowl.vault.permission.Permission;
import net.teltenex.discordverify.Commands.UnverifyCommand;
import net.teltenex.discordverify.Commands.VerifyCommand;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;
import standin.Host;

/** The jobs through Main as the stand-in host enables it; MariaDB as setup.sql sets it up. */
class MainTest {
    /**
     * Discord user id that link and the direct messages use as Steve's account; the refusal test
     * adds 3003, refused as a non-member, and 3002.
     */
    private static final String MIRA = "3001";
    @TempDir
    File plugins;
    private DiscordStandIn discord;
    private Server server;
    /**
     * Registered as the Vault Permission provider when start gets true; tests map a player name to
     * his groups through its groups field.
     */
    private final Host.Groups groups = new Host.Groups();
    private JavaPlugin plugin;

    @BeforeEach
    void startDiscord() throws Exception {
        // Port 0 lets the system pick a free port, which start reads back through url().
        discord = new DiscordStandIn(0);
    }

    @AfterEach
    void stop() throws Exception {
        // disablePlugin returns at once for a plugin that never enabled, so tests whose start
        // fails still tear down here.
        server.getPluginManager().disablePlugin(plugin);
        discord.close();
    }

    /** Enables Main with the run's config on the test database, changed by the pairs in replacements. */
    private void start(boolean vault, String... replacements) throws Exception {
        // Both replacements need the exact text found in run-config.yml; if it differs, the config
        // silently keeps the run's Discord address or database.
        String config = new String(Host.class.getResourceAsStream("/run-config.yml").readAllBytes())
                .replace("http://127.0.0.1:8095/", discord.url()).replace("database: discordverify", "database: discordverify_test");
        // Replacements come as old/new pairs, for example "sync_interval: 60" then "sync_interval:
        // 1"; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Files.createDirectories(plugins.toPath().resolve("DiscordVerify"));
        // Written before enabling, so a config.yml already exists in the temporary plugins folder
        // when the plugin starts.
        Files.writeString(plugins.toPath().resolve("DiscordVerify/config.yml"), config);
        // A new Server per start, so printed only sees the output of this start.
        server = new Server();
        // The provider must be in place before enabling, since the disabling test shows the plugin
        // looking for it during enable.
        if (vault) server.getServicesManager().register(Permission.class, groups);
        plugin = Host.enable(server, getClass().getClassLoader(), plugins);
        // Clears rows left by earlier tests or runs; skipped when enabling failed, as in the
        // disabling test.
        if (plugin.isEnabled()) db().getConnection().createStatement().executeUpdate("DELETE FROM discord_verify");
    }

    private static DatabaseInitializer db() {
        return Main.getInstance().getDb();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about ten seconds, before failing with "timed out".
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 200, "timed out");
            Thread.sleep(50);
        }
    }

    private boolean printed(String line) {
        // Matches a whole printed line, since List.contains compares entire elements, not
        // substrings.
        return server.output.contains(line);
    }

    private String verify(Player player) throws Exception {
        player.performCommand("verify");
        // Reads the first row of the whole table, which holds only the verifying player's row
        // because start emptied it.
        ResultSet rs = db().getConnection().createStatement().executeQuery("SELECT code, expiry FROM discord_verify");
        assertTrue(rs.next());
        // The expiry must lie about 300000 ms, five minutes, after now, give or take 5000 ms.
        assertTrue(Math.abs(rs.getLong(2) - System.currentTimeMillis() - 300_000) < 5000);
        return rs.getString(1);
    }

    /** Puts Steve in the groups and links him with Mira through the database. */
    private void link(String... playerGroups) throws Exception {
        groups.groups.put("Steve", playerGroups);
        // linkDiscord only updates an existing row, so saveCode first creates Steve's row with
        // code "1" and expiry 0, and linkDiscord then clears that code.
        db().saveCode(Server.uuidOf("Steve").toString(), "1", 0);
        db().linkDiscord(Server.uuidOf("Steve").toString(), MIRA);
    }

    @Test
    void startUpRegistersCommandsConnectsAndShutsDown() throws Exception {
        start(true);
        assertTrue(printed("[DiscordVerify] INFO: Discord-Bot verbunden als VerifyBot#0000") && discord.connected());
        assertTrue(server.commands.get("verify").getExecutor() instanceof VerifyCommand);
        assertTrue(server.commands.get("unverify").getExecutor() instanceof UnverifyCommand);
        assertEquals(List.of(), db().getAllLinkedUuids());

        server.getPluginManager().disablePlugin(plugin);
        // The bot disconnects asynchronously, so the test waits for the gateway session to end
        // before checking that the database connection is closed.
        await(() -> !discord.connected());
        assertTrue(db().getConnection().isClosed());
    }

    @Test
    void verifyGivesCodeWithExpiry() throws Exception {
        start(true);
        String code = verify(server.join("Steve"));
        assertTrue(code.matches("\\d{6}"));
        // The code must appear in a chat line sent to Steve, between the colour codes around it.
        assertTrue(server.output.stream().anyMatch(line -> line.startsWith("[Steve] ") && line.contains("lautet §b" + code + "§7")));
    }

    @Test
    void directMessageOfCodeLinksAndSyncs() throws Exception {
        start(true);
        groups.groups.put("Steve", new String[] {"vip"});
        Player steve = server.join("Steve");
        // Mira sends the bot the code Steve just got, as a direct message.
        discord.dm(MIRA, verify(steve));

        // A link shows in three places: the /me line dispatched for Steve, Mira's nickname, and
        // her roles for the vip group.
        await(() -> printed("[server] Steve: /me hat sich verifiziert") && "Steve".equals(discord.nick(MIRA))
                && discord.roles(MIRA).equals(Set.of("2002", "2003", "2004")));
        assertEquals(MIRA, db().getLinkedDiscord(steve.getUniqueId().toString()));
        assertTrue(discord.messages(MIRA).get(0).startsWith("**Verifizierungscode gültig!**"));
        assertTrue(printed("[Steve] §aVerifizierung erfolgreich! Deine Rollen wurden synchronisiert."));
        assertTrue(printed("[server] console: /say Steve ist jetzt mit Discord verknüpft"));
    }

    @Test
    void joinBringsRolesAndNicknameInLine() throws Exception {
        start(true);
        link("admin");
        server.join("Steve");
        await(() -> discord.roles(MIRA).equals(Set.of("2001", "2002", "2003", "2004")));
        // The roles can arrive before any nickname change, so the test waits a little longer
        // before asserting that an admin's nickname stays unset.
        Thread.sleep(300);
        assertNull(discord.nick(MIRA));

        // A second join with another group must change both roles and nickname.
        groups.groups.put("Steve", new String[] {"vip"});
        server.join("Steve");
        await(() -> discord.roles(MIRA).equals(Set.of("2002", "2003", "2004")) && "Steve".equals(discord.nick(MIRA)));
    }

    @Test
    void syncTimerBringsRolesInLine() throws Exception {
        // The interval is shortened so the timer runs within await's window; Steve joins before he
        // is linked, so his join finds no link and the roles come from a later sync.
        start(true, "sync_interval: 60", "sync_interval: 1");
        server.join("Steve");
        link("vip");
        await(() -> discord.roles(MIRA).equals(Set.of("2002", "2003", "2004")));
    }

    @Test
    void unverifyUnlinksAndStripsRoles() throws Exception {
        start(true);
        link("vip");
        Player steve = server.join("Steve");
        await(() -> "Steve".equals(discord.nick(MIRA)));

        steve.performCommand("unverify");
        // Unverify must leave only 2004 of the vip roles, clear the nickname and send Mira a
        // direct message.
        await(() -> discord.roles(MIRA).equals(Set.of("2004")) && discord.nick(MIRA) == null && !discord.messages(MIRA).isEmpty());
        assertEquals(List.of("Du hast deine Verknüpfung erfolgreich aufgehoben."), discord.messages(MIRA));
        assertNull(db().getLinkedDiscord(steve.getUniqueId().toString()));
        assertTrue(printed("[Steve] §aVerknüpfung aufgehoben!"));
        assertTrue(printed("[server] console: /say Steve hat die Verknüpfung aufgehoben"));
    }

    @Test
    void codesAreRefusedWhenUnknownExpiredOrFromNonMember() throws Exception {
        start(true);
        Player steve = server.join("Steve");
        String code = verify(steve);
        // 3003 sends the valid code but is refused as a non-member; 3002 sends an unknown code.
        // Each gets exactly one reply.
        discord.dm("3003", code);
        discord.dm("3002", "x" + code);
        await(() -> discord.messages("3003").size() + discord.messages("3002").size() == 2);
        assertEquals(List.of("Du bist auf diesem Server nicht Mitglied."), discord.messages("3003"));

        // Moves the expiry one millisecond into the past, so the same code now counts as expired.
        db().saveCode(steve.getUniqueId().toString(), code, System.currentTimeMillis() - 1);
        discord.dm("3002", code);
        await(() -> discord.messages("3002").size() == 2);
        assertEquals(List.of("Ungültiger oder abgelaufener Code.", "Ungültiger oder abgelaufener Code."), discord.messages("3002"));
        // Three more wrong codes bring 3002 to five failures, counting the prefixed and the
        // expired code; his sixth attempt, with a fresh valid code, gets the too-many-attempts
        // reply and links nobody.
        for (int sent = 3; sent <= 5; sent++) {
            discord.dm("3002", "0");
            int expected = sent;
            await(() -> discord.messages("3002").size() == expected);
        }
        discord.dm("3002", verify(steve));
        await(() -> discord.messages("3002").size() == 6);
        assertEquals("Zu viele Fehlversuche. Versuche es später erneut.", discord.messages("3002").get(5));
        assertEquals(List.of(), db().getAllLinkedUuids());
    }

    @Test
    void commandsRefuseConsoleLinkedAndUnlinked() throws Exception {
        start(true);
        // The console is refused by verify; below, unverify for an unlinked player and verify for
        // a linked one are refused too.
        server.dispatchCommand(server.getConsoleSender(), "verify");
        assertTrue(printed("[console] §c§lBlockHaven §8» §cNur Spieler können sich verifizieren."));

        Player steve = server.join("Steve");
        steve.performCommand("unverify");
        assertTrue(printed("[Steve] §cDu bist nicht verifiziert."));
        link("vip");
        steve.performCommand("verify");
        assertTrue(printed("[Steve] §cDu bist bereits verifiziert. Nutze §b/unverify §czum Trennen."));
    }

    @Test
    void missingVaultUnreachableDatabaseOrWrongTokenDisables() throws Exception {
        // Each start builds a new Server, so every printed check sees only that start's output;
        // the three cases are a missing Permission provider, a wrong database password and a wrong
        // Discord token.
        start(false);
        assertTrue(printed("[DiscordVerify] SEVERE: Vault or a compatible permissions plugin was not found!"));
        assertFalse(plugin.isEnabled());
        start(true, "password: discordverify", "password: wrong");
        assertTrue(printed("[DiscordVerify] SEVERE: Error establishing the database connection"));
        assertFalse(plugin.isEnabled());
        start(true, "discord_token: stand-in-token", "discord_token: wrong");
        assertTrue(printed("[DiscordVerify] SEVERE: Discord-Token in config.yml ist ungültig!"));
        // With a wrong token the plugin ends disabled and the bot keeps no gateway session.
        assertFalse(plugin.isEnabled() || discord.connected());
    }
}
