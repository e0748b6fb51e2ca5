package net.zentavel.borhani.flyCraft;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs FlyCraft as the stand-in server enables it, in a fresh folder for each test. */
abstract class ServerTest {
    /**
     * A new folder for each test, so files written by one test never reach another.
     */
    @TempDir
    File folder;
    StandInServer server;
    FlyCraft plugin;

    /**
     * Call only after every write, since the files are read when the plug-in is enabled.
     */
    void start() throws Exception {
        server = new StandInServer(folder);
        plugin = (FlyCraft) server.load(FlyCraft.class.getClassLoader());
    }

    /** Writes a file into FlyCraft's data folder before it is enabled. */
    File write(String name, String text) throws IOException {
        File file = new File(folder, "plugins/FlyCraft/" + name);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** A player who joins in the given LuckPerms primary group. */
    Player join(String name, String group) {
        Player player = server.join(name);
        server.getLuckPerms().setPrimaryGroup(player.getUniqueId(), group);
        return player;
    }

    String papi(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
