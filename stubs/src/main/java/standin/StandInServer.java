package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPerms;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in Minecraft server: it does a server's part for a plug-in and no more. It loads the
 * plug-ins, holds the players, the scheduler and the LuckPerms service, and its console (main)
 * lets one type what players and the console do while it runs 20 ticks a second.
 */
public class StandInServer implements Server {
    private static final String USAGE = "Commands: join <player> | perm <player> <node> | group <player> <group>"
            + " | parent <player> <group> | as <player> <command> [args] | papi <player> <text> | stop";

    private final File folder;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final LuckPermsService luckPerms = new LuckPermsService();
    private final CommandSender console = message -> System.out.println(message.replaceAll("§.", ""));

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        servicesManager.register(LuckPerms.class, luckPerms.api());
        // LuckPerms and PlaceholderAPI count as enabled though no jar for them is loaded; only the
        // service registered above stands in for LuckPerms.
        pluginManager.markEnabled("LuckPerms");
        pluginManager.markEnabled("PlaceholderAPI");
    }

    /** Creates the plug-in named by the loader's plugin.yml, with its data folder, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.getName()), description);
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        // An exception from onEnable goes to the caller and the plug-in is never listed or marked
        // enabled, where Bukkit logs it and disables the plug-in.
        plugin.onEnable();
        plugins.add(plugin);
        pluginManager.markEnabled(description.getName());
        return plugin;
    }

    /** A player joins; one who was here before comes back with the permissions granted then. */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(), key -> new Player(name));
        luckPerms.loadUser(player.getUniqueId());
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs a command line through the plug-in that declares the command; false when none does. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        for (JavaPlugin plugin : plugins) {
            if (plugin.getDescription().getCommands().containsKey(words[0].toLowerCase())) {
                // The result of onCommand is dropped, so the usage text that Bukkit sends when it
                // returns false never appears, and aliases and the command's permission are not
                // checked.
                plugin.onCommand(sender, new Command(words[0].toLowerCase()), words[0], Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        return false;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    public LuckPermsService getLuckPerms() {
        return luckPerms;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches; Bukkit's server also falls back to the
        // closest name prefix.
        return players.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /** One console line; false when it stops the server. */
    private boolean handle(String line) {
        String[] words = line.trim().split("\\s+", 3);
        if (words[0].equals("stop")) {
            return false;
        }
        if (words[0].equals("join") && words.length == 2) {
            join(words[1]);
            return true;
        }
        Player player = words.length == 3 ? getPlayer(words[1]) : null;
        boolean done = player != null;
        if (player != null) {
            switch (words[0]) {
                case "perm" -> player.addPermission(words[2]);
                case "group" -> luckPerms.setPrimaryGroup(player.getUniqueId(), words[2]);
                case "parent" -> luckPerms.addInheritedGroup(player.getUniqueId(), words[2]);
                case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(player, words[2]));
                case "as" -> done = dispatch(player, words[2]);
                default -> done = false;
            }
        }
        if (!done && !line.isBlank() && !dispatch(console, line)) {
            System.out.println(USAGE);
        }
        return true;
    }

    private void loadPlugins() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            try {
                load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not load " + jar.getName(), e);
            }
        }
    }

    private void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        Logger.getLogger("Server").info("Stopped");
    }

    /** Runs in args[0] (server/ by default): loads plugins/*.jar, then reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.printf("[%tT %s]: [%s] %s%n", record.getMillis(), record.getLevel(), record.getLoggerName(), record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"));
        ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
        mainThread.submit(server::loadPlugins).get();
        mainThread.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String command = line;
            if (!mainThread.submit(() -> server.handle(command)).get()) {
                break;
            }
        }
        mainThread.submit(server::stop).get();
        mainThread.shutdownNow();
    }
}
