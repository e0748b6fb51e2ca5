/*
 * Serves a fake version list over local HTTP and points the update checker at it. After the first
 * check, the test reads what a player is told on joining, whether about a newer release or about
 * nothing, depending on permission, settings, version, pre-release and HTTP status.
 */
package net.zentavel.borhani.flyCraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateCheckerTest extends ServerTest {
    private HttpServer versionList;
    /**
     * The handler reads status and versions on every request, so each call of noticeOnJoin decides
     * the answer for the check that follows it.
     */
    private int status;
    private String versions;

    @BeforeEach
    void serveVersionList() throws Exception {
        // Port 0 lets the system pick a free port; the real port is put into api-url below.
        versionList = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        versionList.createContext("/", exchange -> {
            byte[] body = versions.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        versionList.start();
    }

    @AfterEach
    void stopVersionList() {
        versionList.stop(0);
    }

    /** What a player is told on joining after the first check, the version list answering as given. */
    private List<String> noticeOnJoin(int status, String version, String settings, boolean permitted) throws Exception {
        this.status = status;
        // One version with a two-line changelog and a single file link.
        versions = "[{\"version_number\":\"" + version + "\",\"changelog\":\"Security fix\\nmore\","
                + "\"files\":[{\"url\":\"http://127.0.0.1/flycraft.jar\"}]}]";
        write("config.yml", "update-checker:\n  api-url: http://127.0.0.1:" + versionList.getAddress().getPort()
                + "/v2/project/%s/version\n" + settings);
        start();
        // Two ticks let the first check, scheduled when the plug-in was enabled, run before anyone
        // joins.
        server.tick(2);
        Player player = server.join("Steve");
        if (permitted) {
            player.addPermission("flycraft.update.notify");
        }
        // Messages from the first join, made before the permission was granted, are dropped. The
        // second join then notifies with the permission in place, and the test relies on it
        // reaching this same Player.
        player.getReceivedMessages().clear();
        server.join("Steve");
        return player.getReceivedMessages();
    }

    @Test
    void tellsAPermittedPlayerOfANewerRelease() throws Exception {
        // Only the first line of the changelog appears, and the notice is framed by blank lines.
        assertEquals(List.of("", "§aA new FlyCraft version 1.5.0 is available!", "§f• Security fix",
                        "§c⚠ Important: Please update soon!", "§bhttp://127.0.0.1/flycraft.jar", ""),
                noticeOnJoin(200, "1.5.0", "", true));
    }

    @Test
    void staysSilentWhenNotToTell() throws Exception {
        // In turn: no permission, notify-ops turned off, and a beta release with beta notices
        // turned off.
        assertEquals(List.of(), noticeOnJoin(200, "1.5.0", "", false));
        assertEquals(List.of(), noticeOnJoin(200, "1.5.0", "  notify-ops: false\n", true));
        assertEquals(List.of(), noticeOnJoin(200, "1.5.0-beta.1", "  version-notifications:\n    beta: false\n", true));
    }

    @Test
    void staysSilentWithoutANewerVersion() throws Exception {
        // 1.4.3 and 1.4.2 count as not newer, and a 404 answer tells nobody.
        assertEquals(List.of(), noticeOnJoin(200, "1.4.3", "", true));
        assertEquals(List.of(), noticeOnJoin(200, "1.4.2", "", true));
        assertEquals(List.of(), noticeOnJoin(404, "1.5.0", "", true));
        // Further checks that run within these ticks must not throw either.
        server.tick(20);
    }
}
