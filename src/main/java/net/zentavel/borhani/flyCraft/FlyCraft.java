/*
 * Toggles flight for whoever runs the fly command, gated by the settings of the player's group:
 * whether they may fly, how many seconds a flight lasts (-1 for no limit) and how long a cooldown
 * follows it. onEnable builds the scheduler adapter, group manager and update checker, hooks the
 * placeholders when PlaceholderAPI is present, and starts countDown once a second. Two concurrent
 * maps of seconds left, one for timed flights and one for cooldowns, are filled by onCommand and
 * startCooldown, counted down by countDown and handed out live through the getters. Joining
 * players get the update checker's notice.
 */
package net.zentavel.borhani.flyCraft;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.zentavel.borhani.flyCraft.groups.GroupManager;
import net.zentavel.borhani.flyCraft.placeholders.FlyCraftExpansion;
import net.zentavel.borhani.flyCraft.utils.SchedulerAdapter;
import net.zentavel.borhani.flyCraft.utils.UpdateChecker;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: a /fly that each group allows, times and cools down, the
 * %flycraft_...% placeholders and the update notice on join.
 */
public class FlyCraft extends JavaPlugin implements Listener {
    // Seconds of timed flight left, and of cooldown left, by player.
    private final Map<UUID, Integer> flyingPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> flyCooldowns = new ConcurrentHashMap<>();
    private SchedulerAdapter scheduler;
    private GroupManager groupManager;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet. Keys that a user's file lacks
        // are still answered from the bundled defaults that getConfig carries, so getConfigMessage
        // works on a file that holds nothing but update-checker settings.
        saveDefaultConfig();
        // UpdateChecker schedules its first check through the adapter, so the adapter comes first.
        scheduler = new SchedulerAdapter(this);
        groupManager = new GroupManager(this);
        updateChecker = new UpdateChecker(this);

        // Without PlaceholderAPI no expansion is made, and the %flycraft_...% placeholders are
        // simply not answered.
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new FlyCraftExpansion(this).register();
        }
        getServer().getPluginManager().registerEvents(this, this);
        // A delay and a period of 20 ticks make the first countdown run one second after enabling
        // and then once a second. That timing is what lets the two maps count seconds.
        scheduler.runRepeating(this::countDown, 20L, 20L);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        updateChecker.notifyPlayer(event.getPlayer());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and any other non-player sender are answered and refused before anything
        // else is checked.
        if (!(sender instanceof Player)) {
            sender.sendMessage(getConfigMessage("players-only"));
            return true;
        }
        Player player = (Player) sender;
        UUID id = player.getUniqueId();

        // A player who may already fly counts as flying, whatever granted it. The command lands
        // them, drops any seconds of timed flight left and starts their group's cooldown.
        if (player.getAllowFlight()) {
            player.setAllowFlight(false);
            flyingPlayers.remove(id);
            startCooldown(player);
            player.sendMessage(getConfigMessage("fly-disabled"));
            return true;
        }

        Optional<GroupManager.GroupSettings> settings = groupManager.getPlayerGroupSettings(player);
        // A player with no group settings is refused even when the group system is off. When the
        // system is on, which is also the default for a missing key, the group's can-fly decides;
        // when it is off, can-fly is not read here at all.
        if (settings.isEmpty() || (getConfig().getBoolean("group-system-enabled", true) && !settings.get().canFly())) {
            player.sendMessage(getConfigMessage("no-permission"));
            return true;
        }
        // This is checked only after the permission, so a refused player never sees a cooldown.
        // %time% gets the bare number of seconds, for example 2 for a vip who has just landed.
        int cooldown = flyCooldowns.getOrDefault(id, 0);
        if (cooldown > 0) {
            player.sendMessage(getConfigMessage("fly-cooldown").replace("%time%", String.valueOf(cooldown)));
            return true;
        }

        // A duration of 3 is stored as 3 and shown as "3s". A duration of 0 is stored too: the
        // next countDown turns it into -1 and ends the flight after about one second.
        int duration = settings.get().getFlightDuration();
        player.setAllowFlight(true);
        // Flight has to be allowed before setFlying(true), which throws otherwise.
        player.setFlying(true);
        // An unlimited flight gets no entry, so countDown never ends it and it is not counted
        // among the timed flights.
        if (duration != -1) {
            flyingPlayers.put(id, duration);
        }
        player.sendMessage(getConfigMessage("fly-enabled").replace("%time%", duration == -1 ? "unlimited" : duration + "s"));
        return true;
    }

    /** Runs each second: cooldowns lose a second, and a timed flight that runs out ends. */
    private void countDown() {
        // Decrementing first and then removing what reached zero means no entry stays at zero or
        // below. Example: a cooldown of 2 becomes 1, then 0 and is removed, so /fly is blocked for
        // two runs; onCommand's default of 0 covers the removed entries.
        flyCooldowns.replaceAll((id, seconds) -> seconds - 1);
        flyCooldowns.values().removeIf(seconds -> seconds <= 0);

        // The key set of a ConcurrentHashMap is weakly consistent, so removing entries while
        // looping over it does not throw.
        for (UUID id : flyingPlayers.keySet()) {
            // Gives null when the entry was removed after the keys were read, for example by the
            // player landing with /fly. Example: a vip flight of 3 goes to 2, then 1, then 0, and
            // ends on the third run.
            Integer secondsLeft = flyingPlayers.computeIfPresent(id, (key, seconds) -> seconds - 1);
            if (secondsLeft == null || secondsLeft > 0) {
                continue;
            }
            // The entry is removed right away so that the next run does not count it below zero
            // and end the same flight a second time.
            flyingPlayers.remove(id);
            Player player = getServer().getPlayer(id);
            // A player who is offline only loses the entry: no cooldown starts and no message is
            // sent.
            if (player != null) {
                // The landing, the message and the cooldown go through the adapter's per-player
                // run instead of happening here inside the countdown loop.
                scheduler.runForPlayer(player, () -> {
                    player.setAllowFlight(false);
                    player.sendMessage(getConfigMessage("fly-expired"));
                    startCooldown(player);
                });
            }
        }
    }

    /**
     * Reads the player's group as it is now. With no group, or with a cooldown of 0 or less,
     * nothing is written, so /fly works again at once. A positive value replaces any cooldown
     * already running.
     */
    private void startCooldown(Player player) {
        groupManager.getPlayerGroupSettings(player)
                .map(GroupManager.GroupSettings::getFlightCooldown)
                .filter(seconds -> seconds > 0)
                .ifPresent(seconds -> flyCooldowns.put(player.getUniqueId(), seconds));
    }

    public String getConfigMessage(String key) {
        // Reads messages.<key> from the config and turns &-codes into section-sign codes, so "&c"
        // becomes "§c".
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages." + key));
    }

    /**
     * These getters hand out the live maps themselves, not copies, so readers such as the
     * placeholders see the current seconds.
     */
    public Map<UUID, Integer> getFlyingPlayers() {
        return flyingPlayers;
    }

    public Map<UUID, Integer> getFlyCooldowns() {
        return flyCooldowns;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public SchedulerAdapter getScheduler() {
        return scheduler;
    }
}
