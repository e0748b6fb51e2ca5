/*
 * Provides PlaceholderAPI placeholders under the "flycraft" identifier, reporting flight state,
 * cooldowns, speed limits and group names. onPlaceholderRequest tests identifiers in a fixed
 * order: flying_count and the name-targeted cooldown_, status_ and max_speed_ forms come before
 * the check for a requesting player, and every later form needs one. Remaining flight time and
 * cooldowns come from maps held by the plugin, and group data comes from
 * GroupManager.getPlayerGroupSettings. formatTime turns seconds into the shown text, and
 * identifiers that match no test return null.
 */
package net.zentavel.borhani.flyCraft.placeholders;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.zentavel.borhani.flyCraft.FlyCraft;
import net.zentavel.borhani.flyCraft.groups.GroupManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class FlyCraftExpansion extends PlaceholderExpansion {
    private final FlyCraft plugin;

    public FlyCraftExpansion(FlyCraft plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        // Placeholders take the form %flycraft_<identifier>%.
        return "flycraft";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public String onPlaceholderRequest(Player player, @NotNull String identifier) {
        if (identifier.equals("flying_count")) {
            Map<UUID, Integer> flyingPlayers = plugin.getFlyingPlayers();
            // Counts the entries in the plugin's flying map; a null map gives "0".
            return String.valueOf(flyingPlayers != null ? flyingPlayers.size() : 0);
        }

        if (identifier.startsWith("cooldown_")) {
            String targetName = identifier.substring("cooldown_".length());
            // Bukkit.getPlayer finds only online players; an offline or unknown name yields an
            // empty string.
            Player target = Bukkit.getPlayer(targetName);
            return target != null ? getCooldown(target) : "";
        }

        if (identifier.startsWith("status_")) {
            String targetName = identifier.substring("status_".length());
            Player target = Bukkit.getPlayer(targetName);
            return target != null ? (target.isFlying() ? "Flying" : "Not Flying") : "";
        }

        // Only the prefixed form matches here; "max_speed" alone lacks the trailing underscore and
        // falls through to its own test below.
        if (identifier.startsWith("max_speed_")) {
            String targetName = identifier.substring("max_speed_".length());
            Player target = Bukkit.getPlayer(targetName);
            return target != null ? getMaxSpeed(target) : "";
        }

        // From here on, each identifier needs the requesting player.
        if (player == null) {
            return "";
        }

        if (identifier.equals("is_flying")) {
            return player.isFlying() ? "true" : "false";
        }

        if (identifier.equals("status")) {
            return player.isFlying() ? "Flying" : "Not Flying";
        }

        if (identifier.equals("cooldown")) {
            return getCooldown(player);
        }

        if (identifier.equals("max_speed")) {
            return getMaxSpeed(player);
        }

        // While flying, a map entry gives the remaining seconds (125 → "2m 5s"); a flying player
        // with no entry shows "Unlimited"; not flying shows "0s".
        if (identifier.equals("time_left")) {
            if (player.isFlying()) {
                Map<UUID, Integer> flyingPlayers = plugin.getFlyingPlayers();
                if (flyingPlayers != null && flyingPlayers.containsKey(player.getUniqueId())) {
                    int secondsLeft = flyingPlayers.get(player.getUniqueId());
                    return formatTime(secondsLeft);
                } else {
                    try {
                        Optional<GroupManager.GroupSettings> settings =
                                plugin.getGroupManager().getPlayerGroupSettings(player);
                        if (settings.isPresent() && settings.get().getFlightDuration() == -1) {
                            return "Unlimited";
                        }
                        return "Unlimited";
                    } catch (Exception e) {
                        return "Unlimited";
                    }
                }
            }
            return "0s";
        }

        if (identifier.equals("can_fly")) {
            try {
                Optional<GroupManager.GroupSettings> settings =
                        plugin.getGroupManager().getPlayerGroupSettings(player);
                // An empty Optional (group system off and no flycraft.use) yields "false".
                return settings.map(groupSettings -> String.valueOf(groupSettings.canFly())).orElse("false");
            } catch (Exception e) {
                return "false";
            }
        }

        if (identifier.equals("speed")) {
            // Fly speed is scaled by 10 and truncated: 0.1 → 1, 0.25 → 2.
            return String.valueOf((int)(player.getFlySpeed() * 10));
        }

        // Although it names a target, this form comes after the null-player check and so needs a
        // requesting player.
        if (identifier.startsWith("group_")) {
            String targetName = identifier.substring("group_".length());
            Player target = Bukkit.getPlayer(targetName);
            if (target != null) {
                try {
                    Optional<GroupManager.GroupSettings> settings =
                            plugin.getGroupManager().getPlayerGroupSettings(target);
                    return settings.map(GroupManager.GroupSettings::getName).orElse("Default");
                } catch (Exception e) {
                    return "Default";
                }
            }
            return "";
        }

        if (identifier.equals("group")) {
            try {
                Optional<GroupManager.GroupSettings> settings =
                        plugin.getGroupManager().getPlayerGroupSettings(player);
                // An empty Optional returns null here, while group_ returns "Default" in the same
                // case.
                return settings.isPresent() ? settings.get().getName() : null;
            } catch (Exception e) {
                return "Unknown";
            }
        }

        // PlaceholderAPI treats a null result as no replacement.
        return null;
    }

    /**
     * No entry, or zero or fewer seconds left, shows "Ready".
     */
    private String getCooldown(Player p) {
        if (plugin.getFlyCooldowns().containsKey(p.getUniqueId())) {
            int time = plugin.getFlyCooldowns().get(p.getUniqueId());
            if (time > 0) {
                return formatTime(time);
            }
        }
        return "Ready";
    }

    private String getMaxSpeed(Player p) {
        try {
            Optional<GroupManager.GroupSettings> settings =
                    plugin.getGroupManager().getPlayerGroupSettings(p);
            // The fallback "1" matches the default group's max speed.
            return settings.map(s -> String.valueOf(s.getMaxFlySpeed())).orElse("1");
        } catch (Exception e) {
            return "1";
        }
    }

    /**
     * Negative values show "Unlimited", under a minute shows seconds, and from one hour up the
     * seconds are dropped: 45 → "45s", 125 → "2m 5s", 3725 → "1h 2m".
     */
    private String formatTime(int seconds) {
        if (seconds < 0) {
            return "Unlimited";
        } else if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            int minutes = seconds / 60;
            int remainingSeconds = seconds % 60;
            return minutes + "m " + remainingSeconds + "s";
        } else {
            int hours = seconds / 3600;
            int remainingMinutes = (seconds % 3600) / 60;
            return hours + "h " + remainingMinutes + "m";
        }
    }
}
