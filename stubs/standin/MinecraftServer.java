/*
 * Stand-in for a Minecraft server: loads the plugin that plugin.yml names, with its data folder in
 * plugins/<name>/, runs it on one main thread (20 ticks a second), takes what players do and
 * console commands on standard input, and prints what players, the console and broadcasts receive.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class MinecraftServer implements Server, BukkitScheduler, PluginManager, ConsoleCommandSender {

    private static final List<String> PLAYER_LINES = List.of("quit", "chat", "death", "advancement", "as");

    private final PrintStream out;
    private final Map<?, ?> description;
    private final JavaPlugin plugin;
    private final Map<String, Player> players = new ConcurrentSkipListMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);

    public MinecraftServer(Path folder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        try (InputStream in = MinecraftServer.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                out.println("[" + name + "] " + r.getLevel() + ": " + r.getMessage());
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(folder.resolve("plugins").resolve(name).toFile(), log);
        // An exception from onEnable aborts start-up here; Bukkit logs it and disables the plugin.
        // Nor is onLoad called first, as Bukkit does.
        main.submit(plugin::onEnable).get();
        out.println("Done: " + name + " enabled");
    }

    /** Usage: java standin.MinecraftServer, from the folder that holds plugins/. */
    public static void main(String[] args) throws Exception {
        MinecraftServer s = new MinecraftServer(Path.of(""), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null && !l.trim().equals("stop"); ) s.input(l);
        s.input("stop");
        s.main.awaitTermination(1, TimeUnit.MINUTES);
    }

    /** One line of standard input, run on the main thread. */
    public void input(String line) {
        main.execute(safe(() -> line(line.trim())));
    }

    private void line(String line) {
        String[] w = line.split(" ", 3);
        Player p = w.length > 1 ? players.get(w[1]) : null;
        if (p == null && PLAYER_LINES.contains(w[0])) {
            out.println("No such player online");
            return;
        }
        switch (w[0]) {
            case "join" -> {
                Player g = new Gamer(w[1]);
                players.put(w[1], g);
                callEvent(new PlayerJoinEvent(g, w[1] + " joined the game"));
            }
            case "quit" -> {
                callEvent(new PlayerQuitEvent(p, w[1] + " left the game"));
                players.remove(w[1]);
            }
            case "chat" -> {
                // The event runs on the main thread and the text is broadcast as typed; Bukkit
                // fires it asynchronously and lets listeners change or cancel it.
                callEvent(new AsyncPlayerChatEvent(p, w[2]));
                broadcastMessage("<" + w[1] + "> " + w[2]);
            }
            case "death" -> callEvent(new PlayerDeathEvent(p, w.length > 2 ? w[2] : null));
            case "advancement" -> callEvent(new PlayerAdvancementDoneEvent(p, () -> NamespacedKey.minecraft(w[2])));
            case "as" -> dispatchCommand(p, w[2].replaceFirst("^/", ""));
            case "stop" -> {
                plugin.onDisable();
                async.shutdownNow();
                // Delayed main-thread tasks still run after onDisable, as shutdown keeps them;
                // Bukkit cancels a disabled plugin's tasks.
                main.shutdown();
                out.println("Server stopped");
            }
            default -> dispatchCommand(this, line);
        }
    }

    private Runnable safe(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        };
    }

    private BukkitTask schedule(ScheduledExecutorService on, Runnable task, long delay, long period) {
        ScheduledFuture<?> f = period > 0
                ? on.scheduleAtFixedRate(safe(task), delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : on.schedule(safe(task), delay * 50, TimeUnit.MILLISECONDS);
        return () -> f.cancel(false);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(main, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(main, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(async, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(async, task, delay, period);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order; Bukkit also orders them by EventPriority and honours
        // ignoreCancelled.
        for (Listener l : listeners)
            for (Method m : l.getClass().getMethods())
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterTypes()[0].isInstance(event))
                    try {
                        m.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace(out);
                    }
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        out.println("[command] " + sender.getName() + ": " + commandLine);
        String label = commandLine.split(" ")[0];
        String rest = commandLine.substring(label.length()).trim();
        switch (label) {
            case "list" -> sender.sendMessage("There are " + players.size() + " of a max of 20 players online: "
                    + String.join(", ", players.keySet()));
            case "say" -> broadcastMessage("[" + sender.getName() + "] " + rest);
            default -> {
                if (!((Map<?, ?>) description.get("commands")).containsKey(label)) {
                    sender.sendMessage("Unknown command. Type \"/help\" for help.");
                    return false;
                }
                // The Command is null, plugin.yml permissions, usage and aliases are not applied,
                // and the returned value is ignored.
                plugin.onCommand(sender, null, label, rest.isEmpty() ? new String[0] : rest.split(" +"));
            }
        }
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public int broadcastMessage(String message) {
        // Printed once with no bukkit.broadcast.user permission check; every online player counts
        // as a recipient.
        out.println("[broadcast] " + message);
        return players.size();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[console] " + message);
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** A player who is not op: a permission is granted when plugin.yml gives it by default. */
    private final class Gamer implements Player {
        private final String name;

        Gamer(String name) {
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            // The UUID an offline-mode server derives; online-mode servers use the account's UUID.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only a boolean true default grants; Bukkit also grants "not op", follows children,
            // and gives false without a permissions section, where this throws
            // NullPointerException.
            return ((Map<?, ?>) description.get("permissions")).get(permission) instanceof Map<?, ?> m
                    && Boolean.TRUE.equals(m.get("default"));
        }
    }
}
