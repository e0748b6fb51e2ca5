/*
 * Polls a version API (Modrinth by default, overridable in config) for the newest published
 * version and tells permitted players about it. The constructor calls checkUpdate, which schedules
 * a first fetch one tick later and then an hourly repeating fetch through the plugin's
 * SchedulerAdapter. fetchUpdate throttles itself with lastChecked, downloads a JSON array and
 * takes its first entry. It stores the version, changelog, critical flag, download URL and version
 * type in fields. notifyPlayer reads those fields, checks the stored version against the plugin's
 * own with isNewerVersion, filters by version type through config and sends a short chat message.
 */
package net.zentavel.borhani.flyCraft.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zentavel.borhani.flyCraft.FlyCraft;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class UpdateChecker {
    private final FlyCraft plugin;
    /**
     * These fields stay null or false until a successful fetch, and each later fetch overwrites
     * them. downloadUrl and versionType are assigned in fetchUpdate itself; the other three are
     * set in updateCache.
     */
    private String latestVersion = null;
    private String changelog = null;
    private boolean isCriticalUpdate = false;
    private String downloadUrl = null;
    private VersionType versionType = null;
    /**
     * Written by updateCache with string forms of the same values, under the keys version,
     * changelog, critical and lastChecked.
     */
    private final Map<String, String> versionCache = new HashMap<>();
    /**
     * Epoch millis of the last fetch attempt, not the last success; the initial 0 lets the first
     * fetch through.
     */
    private long lastChecked = 0;
    /**
     * Minimum gap between fetches: 5 minutes, or 300,000 ms.
     */
    private static final long CACHE_DURATION = TimeUnit.MINUTES.toMillis(5);
    
    /**
     * 3,600,000 ms; checkUpdate divides this by 50 ms per tick to get 72,000 ticks.
     */
    private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(1); // Check every hour
    /**
     * Inserted into the %s of the API URL template.
     */
    private static final String PROJECT_ID = "YOUR_PROJECT_ID";
    private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/%s/version";
    
    /**
     * Sent as the User-Agent header of each request.
     */
    private static final String USER_AGENT = "FlyCraft/1.4.3 (plugins.example)";
    
    public UpdateChecker(FlyCraft plugin) {
        this.plugin = plugin;
        // Scheduling starts as soon as the checker is built, so plugin.getScheduler() must already
        // return an adapter at this point.
        checkUpdate();
    }
    
    public void checkUpdate() {
        // With update-checker.enabled false, nothing is scheduled, so latestVersion stays null and
        // notifyPlayer never sends anything.
        if (!plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            return;
        }
        
        // The repeating task is registered only after the first fetch returns. Its first run comes
        // 72,000 ticks later, well past the 5-minute throttle.
        plugin.getScheduler().runLater(() -> {
            try {
                fetchUpdate(false);
                plugin.getScheduler().runRepeating(() -> {
                    try {
                        fetchUpdate(false);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Failed to check for updates: " + e.getMessage());
                        if (plugin.getConfig().getBoolean("update-checker.debug", false)) {
                            e.printStackTrace();
                        }
                    }
                }, CHECK_INTERVAL / 50L, CHECK_INTERVAL / 50L);
            } catch (Exception e) {
                // Catches exceptions thrown synchronously by the first fetch or by registering the
                // repeating task; after either, no repeating check exists.
                plugin.getLogger().warning("Failed to perform initial update check: " + e.getMessage());
                if (plugin.getConfig().getBoolean("update-checker.debug", false)) {
                    e.printStackTrace();
                }
            }
        }, 1L);
    }
    
    private void fetchUpdate(boolean bypassCache) {
        // Unless bypassCache is set, a call within 5 minutes of the previous attempt returns at
        // once. Example: attempts at 0 s and 200 s mean the second is skipped; an attempt at 300 s
        // proceeds.
        if (!bypassCache && System.currentTimeMillis() - lastChecked < CACHE_DURATION) {
            return;
        }
        
        // Stamped before the request, so a failed or non-200 request also blocks retries for the
        // whole window.
        lastChecked = System.currentTimeMillis();
        
        // The HTTP work runs inside a task given to the adapter's run. On the non-Folia path it
        // executes synchronously on the calling thread; on Folia it runs on the global region
        // scheduler.
        plugin.getScheduler().run(() -> {
            HttpURLConnection connection = null;
            try {
                // The configured URL may replace the default and is formatted with PROJECT_ID; a
                // template without %s is used as is.
                String apiUrl = String.format(plugin.getConfig().getString("update-checker.api-url", MODRINTH_API_URL), PROJECT_ID);
                connection = (HttpURLConnection) URI.create(apiUrl).toURL().openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                
                // Any status other than 200 is ignored silently, and the fields keep their
                // previous values.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                    
                    // Element 0 is treated as the newest version, and an empty array changes
                    // nothing. A body that is not a JSON array throws a runtime exception, which
                    // the IOException catch below does not handle.
                    JsonArray versions = JsonParser.parseString(response.toString()).getAsJsonArray();
                    if (versions.size() > 0) {
                        JsonObject latestVersionInfo = versions.get(0).getAsJsonObject();
                        // version_number is required; changelog is optional and defaults to an
                        // empty string.
                        String newVersion = latestVersionInfo.get("version_number").getAsString();
                        String newChangelog = latestVersionInfo.has("changelog") ? 
                            latestVersionInfo.get("changelog").getAsString() : "";
                        
                        // Case-insensitive keyword scan. Example: a changelog reading "Fixes a
                        // Security issue" marks the update critical.
                        boolean isCritical = false;
                        if (newChangelog.toLowerCase().contains("security") || 
                            newChangelog.toLowerCase().contains("critical") ||
                            newChangelog.toLowerCase().contains("urgent") ||
                            newChangelog.toLowerCase().contains("vulnerability")) {
                            isCritical = true;
                        }
                        
                        // The first file's url becomes the download link; with no files, the
                        // previous downloadUrl is kept.
                        if (latestVersionInfo.has("files")) {
                            JsonArray files = latestVersionInfo.getAsJsonArray("files");
                            if (files.size() > 0) {
                                JsonObject primaryFile = files.get(0).getAsJsonObject();
                                downloadUrl = primaryFile.get("url").getAsString();
                            }
                        }
                        
                        // Set just before updateCache, so whenever latestVersion is non-null,
                        // versionType is too; the switches reached from notifyPlayer depend on
                        // that.
                        versionType = VersionType.fromVersionString(newVersion);
                        
                        updateCache(newVersion, newChangelog, isCritical);
                    }
                }
            } catch (IOException e) {
                if (plugin.getConfig().getBoolean("update-checker.debug", false)) {
                    plugin.getLogger().warning("Failed to check for updates: " + e.getMessage());
                    e.printStackTrace();
                } else {
                    plugin.getLogger().warning("Failed to check for updates. Enable debug mode in config.yml to see more details.");
                }
            } finally {
                if (connection != null) {
                    // Runs on success and on failure alike.
                    connection.disconnect();
                }
            }
        });
    }
    
    private void updateCache(String version, String changes, boolean critical) {
        latestVersion = version;
        changelog = changes;
        isCriticalUpdate = critical;
        
        versionCache.put("version", version);
        versionCache.put("changelog", changes);
        versionCache.put("critical", String.valueOf(critical));
        versionCache.put("lastChecked", String.valueOf(System.currentTimeMillis()));
    }
    
    /**
     * Sends nothing unless notify-ops is on (default true), the player has flycraft.update.notify,
     * a version has been fetched, and that version is newer than the running one.
     */
    public void notifyPlayer(Player player) {
        if (!plugin.getConfig().getBoolean("update-checker.notify-ops", true)) {
            return;
        }

        if (player.hasPermission("flycraft.update.notify")) {
            String currentVersion = plugin.getDescription().getVersion();
            if (latestVersion != null && isNewerVersion(currentVersion, latestVersion)) {
                if (!shouldNotifyForVersionType(versionType)) {
                    return;
                }

                // Takes the configured text for the version type and replaces %version% in it with
                // the fetched version.
                String notificationMessage = getVersionTypeNotificationMessage(versionType);
                notificationMessage = notificationMessage.replace("%version%", latestVersion);
                
                player.sendMessage("");
                player.sendMessage(notificationMessage);

                // Send ONLY the first changelog line if available
                if (changelog != null && !changelog.isEmpty()) {
                    // Only the first line is sent, and trim also drops a trailing \r. Example:
                    // "Fixed X\r\nAdded Y" becomes "Fixed X".
                    String firstChange = changelog.split("\n")[0].trim();
                    if (!firstChange.isEmpty()) {
                        player.sendMessage(ChatColor.WHITE + "• " + firstChange);
                    }
                }
                
                if (isCriticalUpdate) {
                    player.sendMessage(ChatColor.RED + "⚠ Important: Please update soon!");
                }
                
                if (downloadUrl != null) {
                    player.sendMessage(ChatColor.AQUA + downloadUrl);
                }
                player.sendMessage("");
            }
        }
    }

    /**
     * Releases always notify. Under update-checker.version-notifications, beta defaults to on and
     * alpha to off.
     */
    private boolean shouldNotifyForVersionType(VersionType type) {
        if (type == VersionType.RELEASE) return true;

        String configPath = "update-checker.version-notifications.";
        switch (type) {
            case BETA:
                return plugin.getConfig().getBoolean(configPath + "beta", true);
            case ALPHA:
                return plugin.getConfig().getBoolean(configPath + "alpha", false);
            default:
                return true;
        }
    }

    private String getVersionTypeNotificationMessage(VersionType type) {
        switch (type) {
            case BETA:
                return plugin.getConfigMessage("update-new-beta");
            case ALPHA:
                return plugin.getConfigMessage("update-new-alpha");
            case RELEASE:
                return plugin.getConfigMessage("update-new-release");
            default:
                return "&aA new version %version% is available!";
        }
    }

    private String trimToLength(String input, int length) {
        if (input.length() <= length) {
            return input;
        }
        return input.substring(0, length - 3) + "...";
    }

    private boolean isNewerVersion(String currentVersion, String latestVersion) {
        // Matches the whole string as MAJOR.MINOR.PATCH with an optional hyphen suffix. Example:
        // "1.4.3-beta.2" gives groups 1, 4, 3 and "beta.2".
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(?:-([\\w.-]+))?");
        Matcher current = pattern.matcher(currentVersion);
        Matcher latest = pattern.matcher(latestVersion);

        // Parts are compared as numbers, so 1.10.0 counts as newer than 1.9.5. If either string
        // fails the pattern, any difference counts as newer. Example: "1.4" against "1.4.1" gives
        // true.
        if (current.matches() && latest.matches()) {
            // Compare major version
            int currentMajor = Integer.parseInt(current.group(1));
            int latestMajor = Integer.parseInt(latest.group(1));
            if (latestMajor > currentMajor) return true;
            if (latestMajor < currentMajor) return false;

            // Compare minor version
            int currentMinor = Integer.parseInt(current.group(2));
            int latestMinor = Integer.parseInt(latest.group(2));
            if (latestMinor > currentMinor) return true;
            if (latestMinor < currentMinor) return false;

            // Compare patch version
            int currentPatch = Integer.parseInt(current.group(3));
            int latestPatch = Integer.parseInt(latest.group(3));
            if (latestPatch > currentPatch) return true;
            if (latestPatch < currentPatch) return false;

            // Compare pre-release versions
            String currentPreRelease = current.group(4);
            String latestPreRelease = latest.group(4);

            // No pre-release is newer than any pre-release
            if (currentPreRelease == null && latestPreRelease != null) return false;
            if (currentPreRelease != null && latestPreRelease == null) return true;
            
            // If both have pre-release tags, compare them
            if (currentPreRelease != null && latestPreRelease != null) {
                return comparePreReleaseVersions(currentPreRelease, latestPreRelease);
            }
            
            // Identical versions are not newer.
            return false;
        }
        
        // If version format is not standard, fall back to string comparison
        return !currentVersion.equals(latestVersion);
    }

    /**
     * Returns true when the latest tag ranks above the current one.
     */
    private boolean comparePreReleaseVersions(String current, String latest) {
        // Order: alpha < beta < rc < release
        current = current.toLowerCase();
        latest = latest.toLowerCase();

        Map<String, Integer> typeWeights = new HashMap<>();
        typeWeights.put("alpha", 0);
        typeWeights.put("beta", 1);
        typeWeights.put("rc", 2);

        // Uses find rather than matches, so text around the tag is allowed. Example:
        // "beta.2-snapshot" still matches as beta 2.
        Pattern preReleasePattern = Pattern.compile("(alpha|beta|rc)\\.(\\d+)");
        Matcher currentMatcher = preReleasePattern.matcher(current);
        Matcher latestMatcher = preReleasePattern.matcher(latest);

        // If either tag lacks the type.number form, the lowercased strings are compared
        // lexicographically. Example: current "beta" and latest "beta2" give true.
        if (currentMatcher.find() && latestMatcher.find()) {
            String currentType = currentMatcher.group(1);
            String latestType = latestMatcher.group(1);
            int currentNumber = Integer.parseInt(currentMatcher.group(2));
            int latestNumber = Integer.parseInt(latestMatcher.group(2));

            int currentWeight = typeWeights.getOrDefault(currentType, -1);
            int latestWeight = typeWeights.getOrDefault(latestType, -1);

            // Type weight decides first, and the number only breaks ties. Example: beta.3 against
            // rc.1 gives true, and beta.3 against beta.10 gives true because 10 > 3.
            if (currentWeight != latestWeight) {
                return latestWeight > currentWeight;
            }
            return latestNumber > currentNumber;
        }

        // Fallback to string comparison if format is not standard
        return latest.compareTo(current) > 0;
    }
    
    /**
     * Each getter returns null or false until a fetch has filled its field.
     */
    public String getLatestVersion() {
        return latestVersion;
    }
    
    public String getChangelog() {
        return changelog;
    }
    
    public boolean isCriticalUpdate() {
        return isCriticalUpdate;
    }
    
    public String getDownloadUrl() {
        return downloadUrl;
    }
    
    public VersionType getVersionType() {
        return versionType;
    }
}
