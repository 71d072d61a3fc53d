package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's Advancement: its key. */
public interface Advancement {

    NamespacedKey getKey();
}
