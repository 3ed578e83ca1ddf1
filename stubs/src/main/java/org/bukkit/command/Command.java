// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit.command;

public class Command {
}
