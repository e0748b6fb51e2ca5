package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's scheduler: tasks run on the server thread as its ticks pass. */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private static final class Task {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long dueTick;

        private Task(Plugin plugin, Runnable runnable, long dueTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
        }
    }

    /**
     * Nothing is returned, so a task scheduled here cannot be cancelled, unlike in Bukkit.
     */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), 0));
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** One server tick: runs each task that is due; a task that throws is logged and the tick goes on. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.dueTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.dueTick += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                task.plugin.getLogger().log(Level.WARNING, "A scheduled task threw an exception", e);
            }
        }
    }
}
