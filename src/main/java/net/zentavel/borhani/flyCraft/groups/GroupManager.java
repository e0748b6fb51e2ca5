/*
 * Loads per-group flight settings from groups.yml in the plugin data folder and resolves which of
 * them apply to a player. loadGroupsConfig copies the bundled file if it is absent, reads
 * config-version with a separate SnakeYAML parse, backs up and calls ConfigUpdater when the
 * version is older, and only then parses the file into a map keyed by lowercase group name.
 * getPlayerGroupSettings reads that map: with the group system off it hands out the "default"
 * entry by permission, otherwise it asks LuckPerms for the player's primary and inherited groups
 * and falls back to "default". Each reload rebuilds the map from scratch.
 */
package net.zentavel.borhani.flyCraft.groups;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.zentavel.borhani.flyCraft.FlyCraft;
import net.zentavel.borhani.flyCraft.config.ConfigUpdater;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class GroupManager {
    private final FlyCraft plugin;
    /**
     * Keyed by lowercased group name; once loadGroups has run it always holds a "default" entry,
     * so lookups of "default" return non-null.
     */
    private final Map<String, GroupSettings> groupSettings;
    private FileConfiguration groupsConfig;
    private File groupsFile;

    /**
     * A groups.yml whose config-version is below this value triggers a backup and an update.
     */
    public static final double CURRENT_GROUPS_VERSION = 1.0;

    public GroupManager(FlyCraft plugin) {
        this.plugin = plugin;
        this.groupSettings = new HashMap<>();
        // Loading happens during construction, so settings are usable as soon as the object
        // exists.
        loadGroupsConfig();
    }

    /**
     * Also callable later to reload; the File is created once and reused. The update check must
     * run before YamlConfiguration reads the file, so the loaded settings reflect any changes the
     * updater made.
     */
    public void loadGroupsConfig() {
        if (groupsFile == null) {
            groupsFile = new File(plugin.getDataFolder(), "groups.yml");
        }

        if (!groupsFile.exists()) {
            // Passing false for replace means an existing file is never overwritten; this only
            // fills in a missing groups.yml.
            plugin.saveResource("groups.yml", false);
        }

        checkForUpdates();
        groupsConfig = YamlConfiguration.loadConfiguration(groupsFile);
        loadGroups();
    }

    private void checkForUpdates() {
        if (!groupsFile.exists()) return;

        try {
            // از LoaderOptions امن استفاده می‌کنیم و محتوا را بسته نگه می‌داریم
            Map<String, Object> userConfigMap;
            // The version is read from a raw parse before Bukkit loads the file;
            // try-with-resources closes the stream even when parsing throws.
            try (InputStream inputStream = Files.newInputStream(groupsFile.toPath())) {
                Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
                userConfigMap = yaml.load(inputStream);
            }
            // An empty file parses to null and skips the update.
            if (userConfigMap == null) return;

            // A missing key counts as 0.0 and so always triggers an update; a string such as "0.9"
            // is parsed to 0.9, and an unparseable string also becomes 0.0.
            double userVersion = asDouble(userConfigMap.getOrDefault("config-version", 0), 0.0);
            
            if (userVersion < CURRENT_GROUPS_VERSION) {
                plugin.getLogger().info("Groups configuration update detected (v" + userVersion + " -> v" + CURRENT_GROUPS_VERSION + "). Creating backup...");

                // ذخیره فایل پشتیبان
                Path backupPath = groupsFile.toPath().resolveSibling("groups.yml.old");
                // The backup is taken before the updater runs and replaces any earlier
                // groups.yml.old, so only the latest pre-update copy is kept.
                Files.copy(groupsFile.toPath(), backupPath, StandardCopyOption.REPLACE_EXISTING);
                
                // اجرای بروزرسانی با ConfigUpdater
                ConfigUpdater.update(plugin, "groups.yml", groupsFile);
                
                plugin.getLogger().info("Groups configuration successfully updated while preserving all custom comments and layout.");
            }
        } catch (Exception e) {
            // IO, parsing or updater failures are only logged; loading then continues with
            // whatever the file currently contains.
            plugin.getLogger().severe("Failed to update groups configuration: " + e.getMessage());
        }
    }

    private void loadGroups() {
        // Clearing first makes a reload drop groups that were removed from the file.
        groupSettings.clear();
        plugin.getLogger().info("Loading group settings...");

        ConfigurationSection groupsSection = groupsConfig.getConfigurationSection("groups");
        if (groupsSection == null) {
            plugin.getLogger().warning("No groups found in groups.yml!");
            // keep a default group so lookups never yield null
            groupSettings.put("default", new GroupSettings("default", false, 1, 300, 60));
            return;
        }

        // getKeys(false) lists only the direct children of "groups", one per group.
        for (String groupName : groupsSection.getKeys(false)) {
            ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
            // An entry that is not a section, such as "vip: true", has no sub-keys to read and is
            // skipped.
            if (groupSection == null) {
                plugin.getLogger().warning("Skipping invalid group section: " + groupName);
                continue;
            }

            // Missing or unreadable values fall back to can-fly false, speed 1, duration 300 and
            // cooldown 60, the same values as the built-in default group.
            boolean canFly = asBoolean(groupSection.get("can-fly"), false);
            int maxSpeed = asInt(groupSection.get("max-fly-speed"), 1);
            int duration = asInt(groupSection.get("flight-duration"), 300);
            int cooldown = asInt(groupSection.get("flight-cooldown"), 60);

            // Names differing only in case, like "VIP" and "vip", share one key, and the one read
            // later replaces the earlier one.
            String normalizedGroupName = groupName.toLowerCase();
            GroupSettings settings = new GroupSettings(
                    normalizedGroupName,
                    canFly,
                    maxSpeed,
                    duration,
                    cooldown
            );

            groupSettings.put(normalizedGroupName, settings);
            plugin.getLogger().info(String.format(
                    "Loaded group '%s' settings: canFly=%b, maxSpeed=%d, duration=%d, cooldown=%d",
                    normalizedGroupName, canFly, maxSpeed, duration, cooldown
            ));
        }

        if (groupSettings.isEmpty()) {
            plugin.getLogger().warning("No valid groups were loaded! Creating default group...");
        }

        if (!groupSettings.containsKey("default")) {
            groupSettings.put("default", new GroupSettings("default", false, 1, 300, 60));
            plugin.getLogger().info("Created default group with basic settings");
        }

        plugin.getLogger().info("Finished loading " + groupSettings.size() + " groups");
    }

    public Optional<GroupSettings> getPlayerGroupSettings(Player player) {
        // An absent or non-boolean setting counts as enabled; a string value counts as enabled
        // only if it reads "true" ignoring case, so "yes" disables the group system.
        if (!asBoolean(plugin.getConfig().get("group-system-enabled"), true)) {
            // This is the only path that returns an empty Optional: group system off and no
            // flycraft.use permission.
            return player.hasPermission("flycraft.use") ?
                    Optional.of(groupSettings.get("default")) :
                    Optional.empty();
        }

        try {
            // The service is looked up on each call, so LuckPerms is used only when it is
            // registered.
            RegisteredServiceProvider<LuckPerms> provider = plugin.getServer().getServicesManager().getRegistration(LuckPerms.class);
            if (provider != null) {
                LuckPerms luckPerms = provider.getProvider();
                User lpUser = luckPerms.getUserManager().getUser(player.getUniqueId());

                if (lpUser != null) {
                    // The primary group wins if configured; otherwise the first configured group
                    // among the inherited groups is used. Example: primary "member" not in
                    // groups.yml, inherits configured "vip" → vip settings.
                    String primaryGroup = lpUser.getPrimaryGroup().toLowerCase();
                    if (groupSettings.containsKey(primaryGroup)) {
                        return Optional.of(groupSettings.get(primaryGroup));
                    }

                    for (Group group : lpUser.getInheritedGroups(lpUser.getQueryOptions())) {
                        String groupName = group.getName().toLowerCase();
                        if (groupSettings.containsKey(groupName)) {
                            return Optional.of(groupSettings.get(groupName));
                        }
                    }
                } else {
                    plugin.getLogger().warning("Could not get LuckPerms user data for: " + player.getName());
                }
            }
        } catch (Throwable e) {
            plugin.getLogger().info("LuckPerms not available, using default group settings");
        }

        // With the group system on, the result is always present.
        return Optional.of(groupSettings.get("default"));
    }

    /**
     * Numbers are truncated (2.9 → 2) and strings are parsed as double and then cast ("1.5" → 1);
     * doubles beyond int range clamp to the int limits. Any other type, including null, yields the
     * default.
     */
    private int asInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof String) {
            try {
                return (int) Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private double asDouble(Object value, double defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Strings other than "true" (any case) become false rather than the default; only non-string,
     * non-boolean values such as null use the default.
     */
    private boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /**
     * Immutable holder for one group's values; name is the lowercased map key.
     */
    public static class GroupSettings {
        private final String name;
        private final boolean canFly;
        private final int maxFlySpeed;
        private final int flightDuration;
        private final int flightCooldown;

        public GroupSettings(String name, boolean canFly, int maxFlySpeed, int flightDuration, int flightCooldown) {
            this.name = name;
            this.canFly = canFly;
            this.maxFlySpeed = maxFlySpeed;
            this.flightDuration = flightDuration;
            this.flightCooldown = flightCooldown;
        }

        public String getName() { return name; }
        public boolean canFly() { return canFly; }
        public int getMaxFlySpeed() { return maxFlySpeed; }
        public int getFlightDuration() { return flightDuration; }
        public int getFlightCooldown() { return flightCooldown; }
    }
}
