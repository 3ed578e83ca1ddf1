/*
 * Immutable link record holding the player UUID string, the Discord ID, and an expiry in epoch
 * milliseconds that DiscordBot compares with System.currentTimeMillis().
 */
package net.teltenex.discordverify;

public class UserLink {
    private final String uuid;
    private final String discordId;
    private final long expiry;

    public UserLink(String uuid, String discordId, long expiry) {
        this.uuid = uuid;
        this.discordId = discordId;
        this.expiry = expiry;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDiscordId() {
        return discordId;
    }

    public long getExpiry() {
        return expiry;
    }
}
