package net.zentavel.borhani.flyCraft.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Brings a user's file up to the bundled resource of the same name: every key and value of the
 * user's stays, the bundled keys it lacks are added with their bundled values, and config-version
 * takes the bundled value.
 */
public final class ConfigUpdater {
    private ConfigUpdater() {
    }

    /**
     * A missing bundled resource throws before the user's file is read or written.
     */
    public static void update(JavaPlugin plugin, String resourceName, File file) throws IOException {
        YamlConfiguration bundled;
        try (InputStream resource = plugin.getResource(resourceName)) {
            if (resource == null) {
                throw new IOException("The bundled " + resourceName + " is missing");
            }
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(resource, StandardCharsets.UTF_8));
        }

        YamlConfiguration user = YamlConfiguration.loadConfiguration(file);
        for (String key : bundled.getKeys(true)) {
            // Only leaf values are copied and set builds the sections on their path, so a missing
            // groups.admin.flight-duration is added while the user's own groups.builder values
            // stay.
            if (!(bundled.get(key) instanceof ConfigurationSection) && !user.contains(key)) {
                user.set(key, bundled.get(key));
            }
        }
        // Always overwritten, even when the user's file has a version, so the file then counts as
        // current.
        user.set("config-version", bundled.get("config-version"));
        user.save(file);
    }
}
