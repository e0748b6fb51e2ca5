/*
 * Checks how groups.yml becomes the settings of a player: a name, can-fly, maximum speed, flight
 * duration and cooldown. It covers fallbacks for bad or missing values, lookup by primary group,
 * then by inherited group, then default, and the migration of an older file.
 */
package net.zentavel.borhani.flyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import net.zentavel.borhani.flyCraft.groups.GroupManager.GroupSettings;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class GroupManagerTest extends ServerTest {

    private String settingsOf(Player player) {
        GroupSettings s = plugin.getGroupManager().getPlayerGroupSettings(player).orElseThrow();
        // The settings as "name canFly maxSpeed duration cooldown", for example "vip true 2 -1
        // 60".
        return s.getName() + " " + s.canFly() + " " + s.getMaxFlySpeed() + " " + s.getFlightDuration() + " " + s.getFlightCooldown();
    }

    @Test
    void readsGroupsWithTheirFallbacks() throws Exception {
        // VIP is written in capitals, its speed is given as the string '2.5' and its cooldown as
        // "soon". empty is a section with no keys, and broken is a number, not a section.
        write("groups.yml", "config-version: 1.0\ngroups:\n  VIP:\n    can-fly: true\n    max-fly-speed: '2.5'\n"
                + "    flight-duration: -1\n    flight-cooldown: soon\n  empty: {}\n  broken: 5\n");
        start();
        // The group is found as vip; the string speed reads as 2, and the cooldown "soon" falls
        // back to 60.
        assertEquals("vip true 2 -1 60", settingsOf(join("Steve", "vip")));
        // Every missing key takes its fallback: false, 1, 300 and 60.
        assertEquals("empty false 1 300 60", settingsOf(join("Alex", "empty")));
        // A group that is not a section is not used, so the player falls to default.
        assertEquals("default false 1 300 60", settingsOf(join("Sam", "broken")));

        write("groups.yml", "config-version: 1.0\n");
        // After the reload there is no groups section at all, so even vip's player gets default
        // with every fallback.
        plugin.getGroupManager().loadGroupsConfig();
        assertEquals("default false 1 300 60", settingsOf(server.getPlayer("Steve")));
    }

    @Test
    void findsThePrimaryThenAnInheritedGroupElseDefault() throws Exception {
        start();
        assertEquals("vip", settingsOf(join("Steve", "vip")).split(" ")[0]);
        // builder is a group in neither file, and neither is the inherited guest. The inherited
        // Admin is matched regardless of case.
        Player alex = join("Alex", "builder");
        server.getLuckPerms().addInheritedGroup(alex.getUniqueId(), "guest");
        server.getLuckPerms().addInheritedGroup(alex.getUniqueId(), "Admin");
        assertEquals("admin", settingsOf(alex).split(" ")[0]);
        // With no known primary group and nothing inherited, the player gets default.
        assertEquals("default", settingsOf(join("Sam", "builder")).split(" ")[0]);
    }

    @Test
    void migratesAnOldGroupsFileKeepingTheUsersValues() throws Exception {
        // Version 0.9 is older than the bundled file. default lacks every key but can-fly, builder
        // has only a duration, and there are no vip or admin groups.
        String old = "config-version: 0.9\ngroups:\n  default:\n    can-fly: true\n  builder:\n    flight-duration: 42\n";
        File groups = write("groups.yml", old);
        start();
        // The old file is kept byte for byte beside the new one.
        assertEquals(old, Files.readString(groups.toPath().resolveSibling("groups.yml.old")));
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(groups);
        assertEquals(1.0, updated.get("config-version"));
        // The user's values stay: default keeps can-fly true and builder keeps 42, while the
        // missing duration of default and the whole admin group come from the bundled file.
        assertEquals(true, updated.get("groups.default.can-fly"));
        assertEquals(300, updated.get("groups.default.flight-duration"));
        assertEquals(42, updated.get("groups.builder.flight-duration"));
        assertEquals(-1, updated.get("groups.admin.flight-duration"));
        assertEquals("default true 1 300 60", settingsOf(join("Steve", "default")));
    }

    @Test
    void leavesACurrentGroupsFileAsItIs() throws Exception {
        String current = "config-version: 1.0\ngroups:\n  builder:\n    can-fly: true\n";
        File groups = write("groups.yml", current);
        start();
        // A file already at version 1.0 is neither rewritten nor backed up, even though it lacks
        // bundled groups.
        assertEquals(current, Files.readString(groups.toPath()));
        assertFalse(groups.toPath().resolveSibling("groups.yml.old").toFile().exists());
    }
}
