/*
 * Reads every setting once from a Bukkit FileConfiguration into final public fields. Each missing
 * key falls back to a default, and numeric settings are clamped into fixed ranges so that
 * out-of-range values are corrected here instead of passing further. Because the fields are final,
 * a new instance must be built to pick up edited settings. problem passes the URL and token to
 * BridgeClient.validate.
 */
package fr.obverio.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Plugin configuration, read from the config file. */
public final class LinkConfig {

    public final String apiUrl;
    public final String token;
    public final String language;
    public final int pollWaitSeconds;
    public final int heartbeatSeconds;
    public final String bridgeName;
    public final boolean debug;

    // Chat
    public final boolean chatToDiscord;
    public final boolean chatFromDiscord;
    public final String discordFormat;
    public final List<String> ignorePrefixes;
    public final int maxMessageLength;

    // Events
    public final boolean eventJoin;
    public final boolean eventLeave;
    public final boolean eventDeath;
    public final boolean eventAdvancement;
    public final boolean eventServerStart;
    public final boolean eventServerStop;

    // Console
    public final boolean consoleEnabled;
    public final List<String> consoleWhitelist;
    public final int consoleWaitTicks;
    public final int consoleMaxOutput;

    // Link
    public final boolean linkEnabled;

    // Group synchronisation
    public final boolean groupSync;
    public final String groupAddCommand;
    public final String groupRemoveCommand;

    // Queue and timings
    public final int queueMaxSize;
    public final long queueMaxAgeSeconds;
    public final long maxEventAgeSeconds;

    public LinkConfig(FileConfiguration c) {
        apiUrl = c.getString("api-url", "").trim();
        token = c.getString("token", "").trim();
        String lang = c.getString("language", "fr").trim().toLowerCase(Locale.ROOT);
        // The value is trimmed and lowercased first, so "EN-us" or "english" becomes "en".
        // Everything else, including an empty value, becomes "fr".
        language = lang.startsWith("en") ? "en" : "fr";
        // Clamped to 1..25: a configured 60 becomes 25, and 0 becomes 1.
        pollWaitSeconds = clamp(c.getInt("poll-wait-seconds", 25), 1, 25);
        heartbeatSeconds = clamp(c.getInt("heartbeat-seconds", 30), 10, 60);
        bridgeName = c.getString("bridge-name", "");
        debug = c.getBoolean("debug", false);

        chatToDiscord = c.getBoolean("chat.to-discord", true);
        chatFromDiscord = c.getBoolean("chat.from-discord", true);
        discordFormat = c.getString("chat.discord-format", "&9[Discord] &f{name}&7: &f{message}");
        // Blank entries are dropped and the rest trimmed, so "  " is ignored and " ! " becomes
        // "!".
        ignorePrefixes = strings(c.getStringList("chat.ignore-prefixes"));
        maxMessageLength = clamp(c.getInt("chat.max-length", 500), 20, 1900);

        eventJoin = c.getBoolean("events.join", true);
        eventLeave = c.getBoolean("events.leave", true);
        eventDeath = c.getBoolean("events.death", true);
        eventAdvancement = c.getBoolean("events.advancement", true);
        eventServerStart = c.getBoolean("events.server-start", true);
        eventServerStop = c.getBoolean("events.server-stop", true);

        consoleEnabled = c.getBoolean("console.enabled", false);
        consoleWhitelist = strings(c.getStringList("console.whitelist"));
        consoleWaitTicks = clamp(c.getInt("console.output-wait-ticks", 10), 1, 200);
        consoleMaxOutput = clamp(c.getInt("console.max-output", 1500), 100, 1900);

        linkEnabled = c.getBoolean("link.enabled", true);

        ConfigurationSection gs = c.getConfigurationSection("group-sync");
        // Group sync is on only when the group-sync section exists and its enabled key is true.
        // Without the section, both command templates are empty strings.
        groupSync = gs != null && gs.getBoolean("enabled", false);
        groupAddCommand = gs == null ? "" : gs.getString("add-command", "");
        groupRemoveCommand = gs == null ? "" : gs.getString("remove-command", "");

        queueMaxSize = clamp(c.getInt("queue.max-size", 1000), 10, 20000);
        // Read as an int and clamped to 30..604800 seconds, which is seven days, before widening
        // to the long field.
        queueMaxAgeSeconds = clamp(c.getInt("queue.max-age-seconds", 3600), 30, 604800);
        maxEventAgeSeconds = clamp(c.getInt("max-event-age-seconds", 120), 10, 3600);
    }

    /**
     * Applies the upper bound first, then the lower. With lo <= hi the result always lies in [lo,
     * hi]; for example, clamp(5, 10, 60) gives 10.
     */
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static List<String> strings(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw) if (s != null && !Text.blank(s)) out.add(s.trim());
        return out;
    }

    /** Checks the API URL and token through {@link BridgeClient#validate}. */
    public String problem() {
        return BridgeClient.validate(apiUrl, token);
    }
}
