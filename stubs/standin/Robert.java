/*
 * Stand-in for Robert, the Discord bot: its HTTP API for the plugin on 127.0.0.1, and on standard
 * input what Discord users do (lier, chat, console, groups, unlink).
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.obverio.link.Json;

public final class Robert {

    private static final long CODE_MILLIS = 10 * 60 * 1000;

    private final HttpServer http;
    private final String token;
    private final PrintStream out;
    private final Random random = new Random();
    private final List<Object> actions = new ArrayList<>();
    /** code -> { discord, expires } */
    private final Map<String, Map<String, Object>> codes = new HashMap<>();
    /** player name -> { uuid, discord } */
    private final Map<String, Map<String, Object>> linked = new HashMap<>();
    private long nextId;

    public Robert(int port, String token, PrintStream out) throws IOException {
        this.token = token;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // A held poll takes a thread of its own.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Usage: java standin.Robert &lt;port&gt; &lt;token&gt; */
    public static void main(String[] args) throws IOException {
        Robert r = new Robert(Integer.parseInt(args[0]), args[1], System.out);
        System.out.println("Robert listens on http://127.0.0.1:" + r.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) System.out.println(r.input(l));
        r.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** One line as if from Discord; returns what Robert says of it. */
    public synchronized String input(String line) {
        String[] w = line.trim().split(" ", 3);
        String rest = line.trim().substring(w[0].length()).trim();
        switch (w.length < 2 ? "" : w[0]) {
            case "lier" -> {
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(code, Json.obj("discord", rest, "expires", System.currentTimeMillis() + CODE_MILLIS));
                return "code for " + rest + ": " + code;
            }
            case "chat" -> {
                return act(Json.obj("type", "chat", "name", w[1], "message", w.length > 2 ? w[2] : ""));
            }
            case "console" -> {
                return act(Json.obj("type", "console", "id", ++nextId, "command", rest));
            }
            case "groups", "unlink" -> {
                Map<String, Object> p = w[0].equals("unlink") ? linked.remove(w[1]) : linked.get(w[1]);
                if (p == null) return w[1] + " is not linked";
                List<String> groups = w.length > 2 ? Arrays.asList(w[2].split(",")) : List.of();
                return act(Json.obj("type", "groups", "uuid", p.get("uuid"), "name", w[1], "groups", groups,
                        "unlinked", w[0].equals("unlink")));
            }
            default -> {
                return "lines: lier <discord name>, chat <discord name> <text>, console <command>,"
                        + " groups <player> g1,g2, unlink <player>";
            }
        }
    }

    private String act(Map<String, Object> action) {
        action.put("ts", System.currentTimeMillis() / 1000L);
        actions.add(action);
        notifyAll();
        return "action " + Json.stringify(action);
    }

    private void handle(HttpExchange x) throws IOException {
        Map<String, Object> body = null;
        try {
            body = Json.parseObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Corps illisible : traité comme absent.
        }
        String path = x.getRequestURI().getPath();
        Object answer;
        int status = 200;
        if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = Json.obj("error", "bad token");
        } else if (path.endsWith("/poll")) {
            String q = String.valueOf(x.getRequestURI().getQuery());
            answer = Json.obj("actions", poll(q.startsWith("wait=") ? Integer.parseInt(q.substring(5)) : 25));
        } else if (body == null) {
            status = 400;
            answer = Json.obj("error", "body is not a JSON object");
        } else {
            synchronized (this) {
                answer = path.endsWith("/events") ? events(body)
                        : path.endsWith("/link") ? link(body)
                        : path.endsWith("/heartbeat") ? heartbeat(body) : null;
            }
            if (answer == null) status = 404;
            else if (answer instanceof Map<?, ?> m && m.get("error") != null)
                status = path.endsWith("/link") ? 404 : 400;
        }
        if (status != 200) out.println(x.getRequestMethod() + " " + path + " -> " + status + " " + Json.stringify(answer));
        byte[] bytes = Json.stringify(answer).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /** Holds the request up to waitSeconds while there is no action. */
    private synchronized List<Object> poll(int waitSeconds) {
        long end = System.currentTimeMillis() + waitSeconds * 1000L;
        try {
            for (long left; actions.isEmpty() && (left = end - System.currentTimeMillis()) > 0; ) wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<Object> taken = new ArrayList<>(actions);
        actions.clear();
        return taken;
    }

    private Object events(Map<String, Object> body) {
        List<Object> events = Json.asList(body.get("events"));
        if (events == null) return Json.obj("error", "no events");
        List<Object> rejected = new ArrayList<>();
        for (Object e : events) {
            Map<String, Object> event = Json.asObject(e);
            if (event == null || Json.str(event.get("type"), null) == null) rejected.add(e);
            else out.println("event " + Json.stringify(event));
        }
        if (!rejected.isEmpty()) out.println("rejected " + Json.stringify(rejected));
        return Json.obj("rejected", rejected);
    }

    private Object link(Map<String, Object> body) {
        Map<String, Object> code = codes.remove(Json.str(body.get("code"), ""));
        if (code == null || (long) code.get("expires") < System.currentTimeMillis())
            return Json.obj("error", "unknown or expired code");
        String name = Json.str(body.get("name"), "?");
        linked.put(name, Json.obj("uuid", body.get("uuid"), "discord", code.get("discord")));
        out.println("link " + name + " (" + body.get("uuid") + ") = " + code.get("discord"));
        return Json.obj("discord", code.get("discord"));
    }

    private Object heartbeat(Map<String, Object> body) {
        out.println("heartbeat " + Json.stringify(body.get("players")));
        return Json.obj();
    }
}
