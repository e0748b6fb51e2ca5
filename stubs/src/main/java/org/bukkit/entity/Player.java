package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: name, offline-mode UUID, granted permissions, flight and messages. */
public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> receivedMessages = new ArrayList<>();
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1f;

    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void addPermission(String node) {
        permissions.add(node);
    }

    /**
     * Only nodes added here count; on a server, a node that is not set falls back to its default,
     * which can grant it to operators.
     */
    public boolean hasPermission(String node) {
        return permissions.contains(node);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /** As on a server, taking flight away also ends the flight. */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        flying &= allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void sendMessage(String message) {
        receivedMessages.add(message);
        System.out.println("[" + name + "] " + message.replaceAll("§.", ""));
    }

    public List<String> getReceivedMessages() {
        return receivedMessages;
    }
}
