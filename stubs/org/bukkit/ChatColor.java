// Stand-in for the Bukkit API (see README): only the members this project calls.
package org.bukkit;

public enum ChatColor {
    DARK_AQUA('3'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), BLUE('9'), GREEN('a'),
    AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
