/*
 * Starts the plug-in on the test server and checks that it writes config.yml and groups.yml, that
 * the placeholders answer from a player's group and flight state, and how the scheduler adapter
 * orders immediate, delayed, repeating and failing tasks as ticks pass.
 */
package net.zentavel.borhani.flyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zentavel.borhani.flyCraft.utils.SchedulerAdapter;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class FlyCraftTest extends ServerTest {

    @Test
    void enablingWritesTheFilesAndAnswersPlaceholders() throws Exception {
        start();
        assertTrue(new File(folder, "plugins/FlyCraft/config.yml").isFile());
        assertTrue(new File(folder, "plugins/FlyCraft/groups.yml").isFile());
        // The primary group "VIP" is found as vip: it can fly, its maximum speed is 2, and the
        // count is 0 because nobody has started a timed flight.
        Player steve = join("Steve", "VIP");
        assertEquals("vip true 2 0", papi(steve, "%flycraft_group% %flycraft_can_fly% %flycraft_max_speed% %flycraft_flying_count%"));
    }

    @Test
    void placeholdersRestOnGroupsAndThePlayer() throws Exception {
        start();
        Player steve = join("Steve", "admin");
        join("Alex", "default");
        // Steve is put in the air directly, not through /fly, so the placeholders that read the
        // player's own state say Flying while none of the plug-in's maps are touched.
        steve.setAllowFlight(true);
        steve.setFlying(true);
        // A placeholder that the expansion does not answer is left in the text as written.
        assertEquals("admin default true 10 1 Flying Not Flying true 1 %flycraft_unknown%", papi(steve,
                "%flycraft_group% %flycraft_group_Alex% %flycraft_can_fly% %flycraft_max_speed% %flycraft_max_speed_Alex%"
                        + " %flycraft_status% %flycraft_status_Alex% %flycraft_is_flying% %flycraft_speed% %flycraft_unknown%"));
    }

    @Test
    void schedulerRunsTasksAsTicksPass() throws Exception {
        write("config.yml", "update-checker:\n  enabled: false\n");
        start();
        SchedulerAdapter scheduler = plugin.getScheduler();
        List<String> ran = new ArrayList<>();
        // Runs at once, before any tick passes, as the first assertion shows.
        scheduler.run(() -> ran.add("now"));
        // A task that throws is expected not to stop the tasks after it, since "later" and "again"
        // still run.
        scheduler.run(() -> {
            throw new IllegalStateException("logged, not thrown");
        });
        scheduler.runLater(() -> ran.add("later"), 2);
        scheduler.runRepeating(() -> ran.add("again"), 1, 2);
        assertEquals(List.of("now"), ran);
        // Trace: tick 1 runs "again" (delay 1), tick 2 runs "later" (delay 2), and tick 3 runs
        // "again" once more (period 2).
        server.tick(3);
        assertEquals(List.of("now", "again", "later", "again"), ran);
    }
}
