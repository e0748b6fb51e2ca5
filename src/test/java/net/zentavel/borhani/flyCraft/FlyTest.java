/*
 * Drives the fly command through the test server with two written groups. It checks a timed flight
 * that runs out and then cools down, a refusal, an unlimited flight whose landing starts a
 * cooldown, the permission check when the group system is off, and the console being refused.
 */
package net.zentavel.borhani.flyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FlyTest extends ServerTest {

    @BeforeEach
    void groups() throws Exception {
        // vip flies for 3 seconds with a 2-second cooldown; admin flies without limit with a
        // 5-second cooldown. No default group is written, so a player in default is refused.
        write("groups.yml", "config-version: 1.0\ngroups:\n  vip: {can-fly: true, flight-duration: 3, flight-cooldown: 2}\n"
                + "  admin: {can-fly: true, flight-duration: -1, flight-cooldown: 5}\n");
    }

    private String lastMessage(Player player) {
        // Throws if the player has received no message at all.
        return player.getReceivedMessages().get(player.getReceivedMessages().size() - 1);
    }

    @Test
    void timedFlightRunsOutThenCoolsDown() throws Exception {
        write("config.yml", "update-checker:\n  enabled: false\n");
        start();
        Player steve = join("Steve", "vip");
        server.dispatch(steve, "fly");
        assertTrue(steve.isFlying());
        // The vip flight is counted with its 3 seconds.
        assertEquals("3s 1", papi(steve, "%flycraft_time_left% %flycraft_flying_count%"));
        // 20 ticks are one countdown, so 3 seconds become 2.
        server.tick(20);
        assertEquals("2s", papi(steve, "%flycraft_time_left%"));

        // Two more countdowns take the flight from 2 to 1 and then to 0. At 0 it ends and the
        // vip's 2-second cooldown starts.
        server.tick(40);
        assertFalse(steve.isFlying());
        assertEquals("§eYour flight time is over.", lastMessage(steve));
        assertEquals("2s 0", papi(steve, "%flycraft_cooldown% %flycraft_flying_count%"));
        server.dispatch(steve, "fly");
        assertEquals("§cYou can fly again in 2s.", lastMessage(steve));

        // Two countdowns take the cooldown from 2 to 1 and then to 0, which removes it.
        server.tick(40);
        assertEquals("Ready", papi(steve, "%flycraft_cooldown_Steve%"));
        server.dispatch(steve, "fly");
        assertTrue(steve.isFlying());
    }

    @Test
    void groupDecidesAndTurningFlightOffStartsTheCooldown() throws Exception {
        start();
        Player alex = join("Alex", "default");
        server.dispatch(alex, "fly");
        assertFalse(alex.getAllowFlight());
        assertEquals("§cYou can't fly.", lastMessage(alex));

        Player steve = join("Steve", "admin");
        server.dispatch(steve, "fly");
        // An unlimited flight shows as Unlimited and adds nothing to the count of timed flights.
        assertEquals("Unlimited 0", papi(steve, "%flycraft_time_left% %flycraft_flying_count%"));
        server.dispatch(steve, "fly");
        assertFalse(steve.isFlying());
        assertEquals("5s", papi(steve, "%flycraft_cooldown%"));
    }

    @Test
    void withoutGroupsThePermissionDecidesAndTheConsoleIsRefused() throws Exception {
        write("config.yml", "group-system-enabled: false\n");
        start();
        Player steve = join("Steve", "admin");
        steve.addPermission("flycraft.use");
        server.dispatch(steve, "fly");
        // Though Steve is in admin, whose flights are unlimited here, he gets a 300-second flight,
        // shown as 5m 0s, once the group system is off.
        assertEquals("5m 0s", papi(steve, "%flycraft_time_left%"));
        Player alex = join("Alex", "admin");
        server.dispatch(alex, "fly");
        assertFalse(alex.getAllowFlight());

        List<String> console = new ArrayList<>();
        // CommandSender has one method, so a lambda that collects the messages can stand in as the
        // console.
        server.dispatch(console::add, "fly");
        assertEquals(List.of("§cOnly players can fly."), console);
    }
}
