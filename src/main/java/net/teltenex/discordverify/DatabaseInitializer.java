/*
 * Reads and writes one table through a single JDBC connection that the constructor opens and every
 * method shares until close; createTableIfNotExists must run first on a new database. All SQL goes
 * through prepare, which binds values in order to the ? placeholders. Writes go through update,
 * which closes its statement. A row is created or replaced by saveCode, linked by linkDiscord and
 * removed by unlinkDiscord. getByCode returns the stored expiry without comparing it with the
 * clock.
 */
package net.teltenex.discordverify;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one row per player in MySQL/MariaDB: his pending code with its expiry, and his Discord id
 * once the code is redeemed.
 */
public class DatabaseInitializer {
    private final Connection connection;

    public DatabaseInitializer(String host, int port, String database, String username, String password) throws SQLException {
        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, username, password);
    }

    public Connection getConnection() {
        return connection;
    }

    public void createTableIfNotExists() throws SQLException {
        // expiry defaults to 0, and discord_id stays NULL until linkDiscord sets it, which is the
        // column getAllLinkedUuids filters on; IF NOT EXISTS makes repeated calls harmless but
        // never alters an existing table's columns.
        update("CREATE TABLE IF NOT EXISTS discord_verify (uuid VARCHAR(36) PRIMARY KEY, code VARCHAR(16), "
                + "expiry BIGINT NOT NULL DEFAULT 0, discord_id VARCHAR(32))");
    }

    /**
     * A player's new code replaces his earlier one.
     */
    public void saveCode(String uuid, String code, long expiry) throws SQLException {
        // The upsert keys on the uuid primary key and leaves discord_id untouched, so a linked
        // player who saves a new code keeps his link.
        update("INSERT INTO discord_verify (uuid, code, expiry) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE code = VALUES(code), expiry = VALUES(expiry)", uuid, code, expiry);
    }

    public UserLink getByCode(String code) throws SQLException {
        try (PreparedStatement st = prepare("SELECT uuid, discord_id, expiry FROM discord_verify WHERE code = ?", code);
             ResultSet rs = st.executeQuery()) {
            // Null when no row has the code; discord_id comes back null for an unlinked row, and
            // if several rows share a code only the first row returned is used.
            return rs.next() ? new UserLink(rs.getString(1), rs.getString(2), rs.getLong(3)) : null;
        }
    }

    /**
     * Stores the Discord id and drops the redeemed code, so it can't be redeemed again.
     */
    public void linkDiscord(String uuid, String discordId) throws SQLException {
        // A uuid without a row changes nothing and raises no error, so saveCode must have created
        // the row first.
        update("UPDATE discord_verify SET discord_id = ?, code = NULL WHERE uuid = ?", discordId, uuid);
    }

    public String getLinkedDiscord(String uuid) throws SQLException {
        try (PreparedStatement st = prepare("SELECT discord_id FROM discord_verify WHERE uuid = ?", uuid);
             ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public void unlinkDiscord(String uuid) throws SQLException {
        // Removes the whole row, pending code included, not only the Discord id.
        update("DELETE FROM discord_verify WHERE uuid = ?", uuid);
    }

    public List<String> getAllLinkedUuids() throws SQLException {
        List<String> uuids = new ArrayList<>();
        try (PreparedStatement st = prepare("SELECT uuid FROM discord_verify WHERE discord_id IS NOT NULL");
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) uuids.add(rs.getString(1));
        }
        return uuids;
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement st = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) st.setObject(i + 1, values[i]);
        return st;
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement st = prepare(sql, values)) {
            st.executeUpdate();
        }
    }
}
