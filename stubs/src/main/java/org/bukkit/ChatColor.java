package org.bukkit;

/** Stand-in for Bukkit's ChatColor: the colours the plug-in uses, as § codes. */
public enum ChatColor {
    AQUA('b'), RED('c'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }

    /** Turns altColorChar followed by a colour or format code (0-9, a-f, k-o, r) into §. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // "&A" gives "§A" here; Bukkit lowercases it to "§a".
        return text.replaceAll("(?i)" + java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])", "§$1");
    }
}
