package fr.obverio.link;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MinecraftServer;
import standin.Robert;

/** The plugin as the server stand-in runs it, talking to the Robert stand-in. */
class PluginTest {

    private static final String PREFIX = "§9[§fRobert§c§lLink§9] §r";

    @TempDir
    Path dir;

    final ByteArrayOutputStream robertOut = new ByteArrayOutputStream();
    final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    Robert robert;
    MinecraftServer server;

    Path config() {
        return dir.resolve("plugins/RobertLink/config.yml");
    }

    void start(String yaml) throws Exception {
        robert = new Robert(0, "secret", new PrintStream(robertOut, true, UTF_8));
        Files.createDirectories(config().getParent());
        Files.writeString(config(), "api-url: http://127.0.0.1:" + robert.port()
                + "\ntoken: secret\nlanguage: en\npoll-wait-seconds: 1\n" + yaml);
        server = new MinecraftServer(dir, new PrintStream(serverOut, true, UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        if (!serverOut.toString(UTF_8).contains("Server stopped")) server.input("stop");
        await(serverOut, "Server stopped");
        robert.stop();
    }

    static void await(ByteArrayOutputStream out, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !out.toString(UTF_8).contains(text); i++) Thread.sleep(50);
        assertTrue(out.toString(UTF_8).contains(text), () -> "no «" + text + "» in:\n" + out.toString(UTF_8));
    }

    @Test
    void serverEventsAndHeartbeatReachRobert() throws Exception {
        start("events:\n  leave: false\n");
        server.input("join Alex");
        await(robertOut, "heartbeat [\"Alex\"]");
        server.input("death Alex");
        server.input("death Alex Alex fell");
        server.input("advancement Alex recipes/misc/stick");
        server.input("advancement Alex story/mine_stone");
        server.input("quit Alex");
        server.input("stop");
        await(robertOut, "server_stop");
        String got = robertOut.toString(UTF_8);
        for (String s : new String[]{"server_start", "\"type\":\"join\"", "\"message\":\"Alex died\"",
                "\"message\":\"Alex fell\"", "\"advancement\":\"story/mine_stone\""})
            assertTrue(got.contains(s), s);
        assertFalse(got.contains("recipes") || got.contains("leave"), got);
    }

    @Test
    void chatIsCutAndIgnoredPrefixesStay() throws Exception {
        start("chat:\n  ignore-prefixes: ['!']\n  max-length: 20\n");
        server.input("join Alex");
        server.input("chat Alex !secret");
        server.input("chat Alex " + "x".repeat(30));
        await(robertOut, "\"message\":\"" + "x".repeat(20) + "\"");
        assertFalse(robertOut.toString(UTF_8).contains("secret"));
    }

    @Test
    void eventsWaitWhileRobertIsDown() throws Exception {
        start("");
        await(robertOut, "server_start");
        robert.stop();
        server.input("join Alex");
        server.input("discord status");
        await(serverOut, "Queued events: §f1");
        robert = new Robert(robert.port(), "secret", new PrintStream(robertOut, true, UTF_8));
        await(robertOut, "\"type\":\"join\"");
    }

    @Test
    void rejectedBatchIsDroppedAndCountedInStatus() throws Exception {
        Path queue = dir.resolve("plugins/RobertLink/queue.txt");
        Files.createDirectories(queue.getParent());
        Files.writeString(queue, System.currentTimeMillis() + "\tnot json\n");
        start("events:\n  server-start: false\nbridge-name: survie\nconsole:\n  enabled: true\n  whitelist: [list]\n");
        await(robertOut, "-> 400");
        server.input("join Alex");
        await(robertOut, "\"type\":\"join\"");
        server.input("discord status");
        await(serverOut, "Console commands: §fenabled §7(local whitelist: list)");
        for (String s : new String[]{"Robert bridge §7(survie)", "Connection: §aonline", "Queued events: §f0",
                "Sent: §f1 §7· refused or lost: §f1"})
            assertTrue(serverOut.toString(UTF_8).contains(s), s);
    }

    @Test
    void idleUntilReloadedWithAToken() throws Exception {
        start("token: ''\n");
        await(serverOut, "Incomplete configuration: token is empty");
        server.input("join Alex");
        server.input("discord reload");
        await(serverOut, PREFIX + "§cConfiguration reloaded, but: token is empty");
        Thread.sleep(1500);
        assertFalse(robertOut.toString(UTF_8).contains("event"));
        Files.writeString(config(), Files.readString(config()).replace("token: ''", ""));
        server.input("discord reload");
        await(serverOut, "Configuration reloaded.");
        await(robertOut, "\"type\":\"join\"");
    }

    @Test
    void discordChatReachesPlayers() throws Exception {
        start("");
        robert.input("chat Zed hello from discord");
        await(serverOut, "[broadcast] §9[Discord] §fZed§7: §fhello from discord");
    }

    @Test
    void consoleCommandsComeBackWithTheirOutput() throws Exception {
        start("console:\n  enabled: true\n  whitelist: [list, nope]\n");
        server.input("join Alex");
        robert.input("console list");
        await(robertOut, "\"id\":1,\"ok\":true,\"output\":\"There are 1 of a max of 20 players online: Alex\"");
        robert.input("console op Alex");
        await(robertOut, "\"id\":2,\"ok\":false,\"output\":\"Command refused by the server's local whitelist.\"");
        robert.input("console nope");
        await(robertOut, "\"id\":3,\"ok\":false,\"output\":\"(unknown or failed command)\"");
    }

    @Test
    void linkedPlayerFollowsDiscordGroups() throws Exception {
        start("group-sync:\n  enabled: true\n  add-command: 'addgroup {player} {group}'\n"
                + "  remove-command: 'delgroup {player} {group}'\n");
        server.input("join Alex");
        String code = robert.input("lier Zed#1").replaceAll(".*: ", "");
        server.input("as Alex /discord link " + code);
        await(serverOut, "[to Alex] " + PREFIX + "§aAccount linked to Discord: §fZed#1");
        robert.input("groups Alex vip,builder");
        await(serverOut, "[command] CONSOLE: addgroup Alex builder");
        assertTrue(serverOut.toString(UTF_8).contains("[command] CONSOLE: addgroup Alex vip"));
        robert.input("groups Alex");
        await(serverOut, "[command] CONSOLE: delgroup Alex builder");
    }

    @Test
    void linkRefusals() throws Exception {
        start("");
        server.input("join Bob");
        server.input("as Bob discord link 12ab");
        await(serverOut, "The code must have 6 digits.");
        server.input("as Bob discord link 000000");
        await(serverOut, "Invalid or expired code.");
        server.input("as Bob discord link 000001");
        await(serverOut, "Wait a few seconds before trying again.");
        server.input("as Bob discord status");
        await(serverOut, "You do not have permission.");
        server.input("discord link 123456");
        await(serverOut, "Only a player can link an account.");
        server.input("discord what");
        await(serverOut, "Usage: §f/discord link <code>");
    }
}
