package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's JavaPlugin, on the data folder and logger that the server stand-in gives. */
public abstract class JavaPlugin implements Plugin {

    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(File dataFolder, Logger logger) {
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public FileConfiguration getConfig() {
        // Keys missing from the file do not fall back to the jar's config.yml here, as Bukkit's
        // defaults do.
        if (config == null) reloadConfig();
        return config;
    }

    /** An unreadable file leaves an empty configuration, as on a server. */
    public void reloadConfig() {
        config = new FileConfiguration();
        File f = new File(dataFolder, "config.yml");
        try {
            if (f.isFile()) config.loadFromString(Files.readString(f.toPath()));
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load " + f, e);
        }
    }

    /** Copies config.yml from the plugin's resources, unless the file is there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        // Without a /config.yml resource this throws NullPointerException; Bukkit throws
        // IllegalArgumentException.
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot save " + f, e);
        }
    }
}
