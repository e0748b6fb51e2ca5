package org.bukkit.event;

/** Stand-in for Bukkit's Listener: marks a class holding @EventHandler methods. */
public interface Listener {
}
