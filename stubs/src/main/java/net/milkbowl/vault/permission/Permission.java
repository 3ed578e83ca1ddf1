// Stand-in of Vault's permission API (Vault can't be had here): only what the plug-in calls.
package net.milkbowl.vault.permission;

public abstract class Permission {
    /** The groups the player is in, in that world. */
    public abstract String[] getPlayerGroups(String world, String player);
}
