package fr.obverio.link;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Le plugin : relie le serveur Minecraft à Robert, le bot Discord. */
public final class RobertLink extends JavaPlugin implements Listener {

    /** Attente minimale entre deux essais de /discord link d'un même joueur. */
    private static final long LINK_COOLDOWN_MILLIS = 5000;

    private volatile LinkConfig config;
    /** Null tant que la configuration est invalide : rien ne part ni n'arrive. */
    private volatile BridgeClient client;
    private PersistentQueue queue;
    private Outbox outbox;
    private GroupSync groups;
    /** The poll loop runs while this field names its thread. */
    private volatile Thread poller;
    private BukkitTask heartbeat;
    private final Map<UUID, Long> linkTries = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        load();
        Path dir = getDataFolder().toPath();
        queue = new PersistentQueue(dir.resolve("queue.txt"), config.queueMaxSize,
                config.queueMaxAgeSeconds * 1000L, getLogger());
        groups = new GroupSync(dir.resolve("groups.json"), getLogger());
        outbox = new Outbox(() -> client, queue, getLogger(), new Backoff(1000, 60000));
        outbox.start();
        Bukkit.getPluginManager().registerEvents(this, this);
        poller = new Thread(this::poll, "RobertLink-Poll");
        poller.setDaemon(true);
        poller.start();
        if (config.eventServerStart) send(Json.obj("type", "server_start"));
    }

    @Override
    public void onDisable() {
        if (outbox == null) return;
        Thread p = poller;
        poller = null;
        p.interrupt();
        if (config.eventServerStop) send(Json.obj("type", "server_stop"));
        outbox.stop(5000);
    }

    /** Relit config.yml et remplace le client. @return le problème de configuration, ou null. */
    private String load() {
        reloadConfig();
        LinkConfig c = new LinkConfig(getConfig());
        String problem = c.problem();
        config = c;
        client = problem == null ? new BridgeClient(c.apiUrl, c.token, c.bridgeName) : null;
        if (problem != null) getLogger().warning(Lang.get(c.language, "config.invalid", problem));
        else if (c.apiUrl.startsWith("http://")) getLogger().warning(Lang.get(c.language, "config.http"));
        if (heartbeat != null) heartbeat.cancel();
        heartbeat = Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::heartbeat, 20,
                c.heartbeatSeconds * 20L);
        return problem;
    }

    private void send(Map<String, Object> event) {
        outbox.enqueue(event);
        if (config.debug) getLogger().info("Événement en file : " + Json.stringify(event));
    }

    private static Map<String, Object> player(String type, Player p) {
        return Json.obj("type", type, "uuid", p.getUniqueId().toString(), "name", p.getName());
    }

    private void tell(CommandSender to, String key, Object... args) {
        String lang = config.language;
        to.sendMessage(ChatColor.translateAlternateColorCodes('&', Lang.get(lang, "prefix") + Lang.get(lang, key, args)));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (config.eventJoin) send(player("join", e.getPlayer()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        if (config.eventLeave) send(player("leave", e.getPlayer()));
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        if (!config.eventDeath) return;
        Player p = e.getEntity();
        String m = e.getDeathMessage();
        Map<String, Object> event = player("death", p);
        event.put("message", Text.blank(m) ? Lang.get(config.language, "death.default", p.getName()) : m);
        send(event);
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        String key = e.getAdvancement().getKey().getKey();
        // Les recettes débloquées ne sont pas des progrès.
        if (!config.eventAdvancement || key.startsWith("recipes/")) return;
        Map<String, Object> event = player("advancement", e.getPlayer());
        event.put("advancement", key);
        send(event);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        LinkConfig c = config;
        String m = e.getMessage();
        if (!c.chatToDiscord || c.ignorePrefixes.stream().anyMatch(m::startsWith)) return;
        Map<String, Object> event = player("chat", e.getPlayer());
        event.put("message", m.length() > c.maxMessageLength ? m.substring(0, c.maxMessageLength) : m);
        send(event);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "link" -> link(sender, args);
            case "status", "reload" -> {
                if (!sender.hasPermission("robertlink.admin")) tell(sender, "no_permission");
                else if (sub.equals("status")) status(sender);
                else {
                    String problem = load();
                    tell(sender, problem == null ? "reload.ok" : "reload.problem", problem);
                }
            }
            default -> tell(sender, "usage");
        }
        return true;
    }

    private void status(CommandSender s) {
        LinkConfig c = config;
        tell(s, "status.title", Text.blank(c.bridgeName) ? "-" : c.bridgeName);
        tell(s, "status.connection",
                Lang.get(c.language, client != null && outbox.connected() ? "status.online" : "status.offline"));
        tell(s, "status.queue", outbox.pending());
        // Refusés par Robert, ou perdus par la file (trop vieux, ou au-delà de sa taille).
        tell(s, "status.sent", outbox.sentCount(), outbox.refusedCount() + queue.dropped());
        if (!outbox.lastError().isEmpty()) tell(s, "status.error", outbox.lastError());
        tell(s, "status.console", Lang.get(c.language, c.consoleEnabled ? "on" : "off"),
                c.consoleWhitelist.isEmpty() ? Lang.get(c.language, "off") : String.join(", ", c.consoleWhitelist));
    }

    private void link(CommandSender sender, String[] args) {
        if (!sender.hasPermission("robertlink.link")) tell(sender, "no_permission");
        else if (args.length < 2) tell(sender, "link.usage");
        else if (!(sender instanceof Player p)) tell(sender, "link.only_players");
        else if (!config.linkEnabled) tell(p, "link.disabled");
        else if (!args[1].matches("\\d{6}")) tell(p, "link.bad_code");
        else {
            long now = System.currentTimeMillis();
            Long last = linkTries.get(p.getUniqueId());
            if (last != null && now - last < LINK_COOLDOWN_MILLIS) {
                tell(p, "link.cooldown");
                return;
            }
            linkTries.put(p.getUniqueId(), now);
            tell(p, "link.sent");
            BridgeClient c = client;
            String code = args[1];
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String key;
                String arg;
                try {
                    if (c == null) throw new IOException(config.problem());
                    arg = c.link(code, p.getUniqueId(), p.getName());
                    key = "link.ok";
                } catch (IOException e) {
                    boolean refused = e instanceof BridgeClient.ApiException a && (a.status() == 404 || a.isRejection());
                    key = refused ? "link.refused" : "link.error";
                    arg = e.getMessage();
                }
                String k = key;
                String a = arg;
                Bukkit.getScheduler().runTask(this, () -> tell(p, k, a));
            });
        }
    }

    private void heartbeat() {
        BridgeClient c = client;
        if (c == null) return;
        try {
            c.heartbeat(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        } catch (IOException e) {
            getLogger().fine("Heartbeat : " + e.getMessage());
        }
    }

    /** Boucle d'écoute de Robert sur son propre thread ; les actions passent au thread principal. */
    private void poll() {
        Backoff backoff = new Backoff(1000, 60000);
        while (poller == Thread.currentThread()) {
            BridgeClient c = client;
            long wait = 5000;
            if (c != null) try {
                List<Object> actions = c.poll(config.pollWaitSeconds);
                backoff.reset();
                if (!actions.isEmpty()) Bukkit.getScheduler().runTask(this, () -> actions.forEach(this::act));
                continue;
            } catch (IOException e) {
                wait = e instanceof BridgeClient.ApiException a && a.isAuthProblem()
                        ? Math.max(30000, backoff.nextDelay()) : backoff.nextDelay();
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Une action de Robert, sur le thread principal. */
    private void act(Object o) {
        Map<String, Object> a = Json.asObject(o);
        if (a == null) return;
        LinkConfig c = config;
        if (c.debug) getLogger().info("Action reçue : " + Json.stringify(a));
        long ts = a.get("ts") instanceof Number n ? n.longValue() : 0;
        if (System.currentTimeMillis() / 1000L - ts > c.maxEventAgeSeconds) return;
        String name = Json.str(a.get("name"), "");
        switch (Json.str(a.get("type"), "")) {
            case "chat" -> {
                if (c.chatFromDiscord) Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', c.discordFormat)
                        .replace("{name}", name).replace("{message}", Json.str(a.get("message"), "")));
            }
            case "console" -> console(a.get("id"), Json.str(a.get("command"), ""));
            case "groups" -> {
                List<Object> raw = Json.asList(a.get("groups"));
                List<String> wanted = raw == null ? List.of()
                        : raw.stream().filter(String.class::isInstance).map(String.class::cast).toList();
                if (c.groupSync)
                    for (String command : groups.plan(Json.str(a.get("uuid"), null), name, wanted,
                            Boolean.TRUE.equals(a.get("unlinked")), c.groupAddCommand, c.groupRemoveCommand))
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            }
            default -> { }
        }
    }

    /** Commande de console venue de Discord ; ce qu'elle dit repart dans un console_result. */
    private void console(Object id, String command) {
        LinkConfig c = config;
        String refusal = !c.consoleEnabled ? "console.disabled"
                : Text.blank(command) || command.contains("\n") || command.contains("\r") ? "console.invalid"
                : !c.consoleWhitelist.isEmpty() && !c.consoleWhitelist.contains(command.trim().split("\\s+")[0])
                ? "console.refused" : null;
        if (refusal != null) {
            send(Json.obj("type", "console_result", "id", id, "ok", false, "output", Lang.get(c.language, refusal)));
            return;
        }
        // La console du serveur, dont on garde ce qui lui est dit.
        StringBuffer said = new StringBuffer();
        ConsoleCommandSender console = Bukkit.getConsoleSender();
        CommandSender sender = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConsoleCommandSender.class}, (proxy, m, args) -> {
                    if (m.getName().equals("sendMessage") && args[args.length - 1] instanceof String s) {
                        said.append(s).append('\n');
                        return null;
                    }
                    return m.invoke(console, args);
                });
        boolean ran;
        try {
            ran = Bukkit.dispatchCommand(sender, command.trim());
        } catch (RuntimeException e) {
            ran = false;
        }
        boolean ok = ran;
        Bukkit.getScheduler().runTaskLater(this, () -> {
            String out = ChatColor.stripColor(said.toString()).trim();
            if (out.length() > c.consoleMaxOutput) out = out.substring(0, c.consoleMaxOutput);
            if (!ok || out.isEmpty()) out = Lang.get(c.language, ok ? "console.none" : "console.failed");
            send(Json.obj("type", "console_result", "id", id, "ok", ok, "output", out));
        }, c.consoleWaitTicks);
    }
}
