/*
 * Routes plugin tasks either to Folia's global-region and entity schedulers or to the Bukkit
 * scheduler and immediate execution. Folia is reached through reflection, so no Folia type is
 * referenced directly. The constructor probes the server once and caches the reflected Method
 * handles and the global scheduler instance. Every public method checks those cached values before
 * choosing the Folia path. On the non-Folia path, run and runForPlayer execute the task at once on
 * the calling thread, while runLater and runRepeating hand it to the Bukkit scheduler. Failures
 * are logged through handleSchedulerError, whose detail follows the update-checker.debug config
 * flag.
 */
package net.zentavel.borhani.flyCraft.utils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class SchedulerAdapter {
    private final Plugin plugin;
    /**
     * Set once in the constructor; true only when every reflective lookup and the global scheduler
     * fetch succeeded.
     */
    private final boolean folia;
    /**
     * Filled by initFolia. If a lookup throws partway, earlier handles stay set but folia is
     * false, so every public method still takes the non-Folia path.
     */
    private Method getGlobalRegionScheduler;
    private Method globalSchedulerRun;
    private Method globalSchedulerRunDelayed;
    private Method globalSchedulerRunAtFixedRate;
    private Method getPlayerScheduler;
    private Method playerSchedulerRun;
    /**
     * Result of the static getGlobalRegionScheduler call, reused for every global task.
     */
    private Object globalSchedulerInstance;

    public SchedulerAdapter(Plugin plugin) {
        this.plugin = plugin;
        this.folia = initFolia();
    }

    /**
     * Any ClassNotFoundException in the inner block, including one for the two scheduler classes,
     * is logged as "Folia not detected". Other reflective failures, such as NoSuchMethodException,
     * reach the outer catch and are logged as a warning.
     */
    private boolean initFolia() {
        try {
            // First check if we're on a Folia-compatible server
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                plugin.getLogger().info("Detected Folia via RegionizedServer class");
                
                // Load required Folia classes
                Class<?> globalRegionSchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
                Class<?> entitySchedulerClass = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");

                // Get methods for global scheduler
                getGlobalRegionScheduler = Bukkit.class.getMethod("getGlobalRegionScheduler");
                globalSchedulerRun = globalRegionSchedulerClass.getMethod("run", Plugin.class, Consumer.class);
                globalSchedulerRunDelayed = globalRegionSchedulerClass.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                globalSchedulerRunAtFixedRate = globalRegionSchedulerClass.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);

                // Get methods for player scheduler
                getPlayerScheduler = Player.class.getMethod("getScheduler");
                playerSchedulerRun = entitySchedulerClass.getMethod("run", Plugin.class, Consumer.class, Runnable.class);

                // Try to get the global scheduler instance
                globalSchedulerInstance = getGlobalRegionScheduler.invoke(null);
                if (globalSchedulerInstance == null) {
                    plugin.getLogger().warning("Failed to get Folia global scheduler instance");
                    return false;
                }

                plugin.getLogger().info("Successfully initialized Folia scheduler");
                return true;
            } catch (ClassNotFoundException e) {
                plugin.getLogger().info("Using Bukkit scheduler (Folia not detected)");
                return false;
            }
        } catch (Exception e) {
            // Scheduler setup shares the update checker's debug flag for printing stack traces.
            plugin.getLogger().warning("Failed to initialize Folia scheduler: " + e.getMessage());
            if (plugin.getConfig().getBoolean("update-checker.debug", false)) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public void run(Runnable task) {
        if (folia && globalSchedulerInstance != null && globalSchedulerRun != null) {
            try {
                // Folia's run passes the scheduled-task handle to a Consumer; the wrapper ignores
                // that argument and runs the plain Runnable.
                Consumer<Object> wrappedTask = scheduledTask -> task.run();
                globalSchedulerRun.invoke(globalSchedulerInstance, plugin, wrappedTask);
            } catch (Exception e) {
                // A failed dispatch still runs the task, immediately on the calling thread.
                handleSchedulerError("run task", e);
                // Fall back to direct execution
                runDirectly(task);
            }
        } else {
            runDirectly(task);
        }
    }

    /**
     * Delay is in ticks. Example: a delay of 0 becomes 1 on Folia but is passed unchanged to
     * runTaskLater on Bukkit.
     */
    public void runLater(Runnable task, long delay) {
        if (folia && globalSchedulerInstance != null && globalSchedulerRunDelayed != null) {
            try {
                Consumer<Object> wrappedTask = scheduledTask -> task.run();
                // Folia takes delays of one tick or more; a shorter one runs on the next tick
                globalSchedulerRunDelayed.invoke(globalSchedulerInstance, plugin, wrappedTask, Math.max(1, delay));
            } catch (Exception e) {
                // Folia has no Bukkit scheduler to fall back to
                handleSchedulerError("run delayed task", e);
            }
        } else {
            // Wrapping the scheduling call in runDirectly means an exception from runTaskLater
            // itself is logged instead of reaching the caller. The task itself runs later on the
            // Bukkit scheduler.
            runDirectly(() -> Bukkit.getScheduler().runTaskLater(plugin, task, delay));
        }
    }

    public void runRepeating(Runnable task, long delay, long period) {
        if (folia && globalSchedulerInstance != null && globalSchedulerRunAtFixedRate != null) {
            try {
                Consumer<Object> wrappedTask = scheduledTask -> task.run();
                // Folia takes delays and periods of one tick or more
                globalSchedulerRunAtFixedRate.invoke(globalSchedulerInstance, plugin, wrappedTask, Math.max(1, delay), Math.max(1, period));
            } catch (Exception e) {
                // Folia has no Bukkit scheduler to fall back to
                handleSchedulerError("run repeating task", e);
            }
        } else {
            // As in runLater, delay and period are passed unclamped on this path, unlike the Folia
            // branch.
            runDirectly(() -> Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
        }
    }

    /**
     * Unlike the global methods, this does not need globalSchedulerInstance, because it fetches
     * the player's own scheduler on each call.
     */
    public void runForPlayer(Player player, Runnable task) {
        if (folia && getPlayerScheduler != null && playerSchedulerRun != null) {
            try {
                Object scheduler = getPlayerScheduler.invoke(player);
                if (scheduler != null) {
                    Consumer<Object> wrappedTask = scheduledTask -> task.run();
                    // The third argument is Folia's retired-entity callback; null supplies none.
                    playerSchedulerRun.invoke(scheduler, plugin, wrappedTask, null);
                } else {
                    // A null scheduler is reported through a NullPointerException built here, and
                    // then the task runs directly.
                    handleSchedulerError("get player scheduler", new NullPointerException("Player scheduler is null"));
                    runDirectly(task);
                }
            } catch (Exception e) {
                handleSchedulerError("run player task", e);
                runDirectly(task);
            }
        } else {
            runDirectly(task);
        }
    }

    /**
     * Runs the task directly on the calling thread; the Folia flag only changes whether a warning
     * is logged. Exceptions thrown by the task are caught and logged, never rethrown.
     */
    private void runDirectly(Runnable task) {
        try {
            if (!folia) {
                task.run();
            } else {
                plugin.getLogger().warning("Falling back to direct execution due to scheduler initialization failure");
                task.run();
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to execute task: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds one message. With the debug flag it is logged as severe with a stack trace; otherwise
     * it is logged as a warning with a hint to enable debug.
     */
    private void handleSchedulerError(String operation, Exception e) {
        String errorMsg = "Failed to " + operation + " with scheduler: " + e.getMessage();
        if (plugin.getConfig().getBoolean("update-checker.debug", false)) {
            plugin.getLogger().severe(errorMsg);
            e.printStackTrace();
        } else {
            plugin.getLogger().warning(errorMsg + " (Enable debug mode in config.yml to see stack trace)");
        }
    }
}
