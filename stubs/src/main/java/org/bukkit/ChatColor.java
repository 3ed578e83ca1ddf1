// Stand-in of the Bukkit API (no server here): only what the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    /**
     * Turns altChar followed by a colour or format code (0-9, a-f, k-o, r) into '§' and that code.
     */
    public static String translateAlternateColorCodes(char altChar, String text) {
        // Keeps an upper-case code as typed; Bukkit lower-cases it.
        return text.replaceAll(Pattern.quote(String.valueOf(altChar)) + "(?=[0-9a-fk-orA-FK-OR])", "§");
    }
}
