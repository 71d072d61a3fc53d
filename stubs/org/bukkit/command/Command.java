package org.bukkit.command;

/** Stand-in for Bukkit's Command: the plugin only receives it. */
public abstract class Command {
}
