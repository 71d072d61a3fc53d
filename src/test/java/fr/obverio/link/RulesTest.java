package fr.obverio.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path dir;

    final Logger log = Logger.getAnonymousLogger();

    @Test
    void groupPlanRemovesFirstSkipsBadNamesAndKeepsItsState() {
        Path file = dir.resolve("groups.json");
        String add = "add {player} {group}";
        String rm = "rm {player} {uuid} {group}";
        assertEquals(List.of("add Alex vip", "add Alex mod"),
                new GroupSync(file, log).plan("u1", "Alex", List.of("vip", "bad name", "{x}", "mod"), false, add, rm));
        // Reloaded from groups.json, with the name known for this uuid.
        GroupSync g = new GroupSync(file, log);
        assertEquals(List.of("rm Alex u1 vip", "add Alex dev"), g.plan("u1", "", List.of("mod", "dev"), false, add, rm));
        assertEquals(List.of("rm Alex u1 mod", "rm Alex u1 dev"), g.plan("u1", "Alex", List.of("mod"), true, add, rm));
        assertEquals(List.of(), g.plan("u1", "", List.of("vip"), false, add, rm));
        assertEquals(List.of(), g.plan("u2 x", "Alex", List.of("vip"), false, rm, rm));
    }

    @Test
    void queueKeepsOrderCapacityAndAgeAcrossReload() {
        long[] now = {1000};
        Path file = dir.resolve("queue.txt");
        PersistentQueue q = new PersistentQueue(file, 2, 500, log, () -> now[0]);
        q.offer("a");
        q.offer("b");
        q.offer("c");
        List<String> batch = q.peek(5);
        assertEquals(List.of("b", "c"), batch);
        // "x" pushes "b" out while the batch is sent: only "c" leaves with it.
        q.offer("x");
        q.drop(batch);
        assertEquals(List.of("x"), q.peek(5));
        now[0] = 1400;
        q.offer("d");
        now[0] = 1600;
        q = new PersistentQueue(file, 2, 500, log, () -> now[0]);
        assertEquals(List.of("d"), q.peek(5));
        assertEquals(1, q.dropped());
    }

    @Test
    void configIsClampedAndTrimmed() {
        FileConfiguration yaml = new FileConfiguration();
        yaml.loadFromString("api-url: ' https://robert.example/api '\ntoken: t\nlanguage: English\n"
                + "poll-wait-seconds: 60\nheartbeat-seconds: 0\nchat:\n  ignore-prefixes: ['!', ' ', ' /x ']\n"
                + "group-sync:\n  enabled: true\n");
        LinkConfig c = new LinkConfig(yaml);
        assertEquals("https://robert.example/api", c.apiUrl);
        assertEquals("en", c.language);
        assertEquals(25, c.pollWaitSeconds);
        assertEquals(10, c.heartbeatSeconds);
        assertEquals(List.of("!", "/x"), c.ignorePrefixes);
        assertTrue(c.groupSync);
        assertEquals("", c.groupAddCommand);
        assertNull(c.problem());
        yaml.loadFromString("language: de");
        assertEquals("fr", new LinkConfig(yaml).language);
    }

    @Test
    void validateNamesWhatIsWrong() {
        assertNull(BridgeClient.validate("http://127.0.0.1:1/api", "t"));
        assertNotNull(BridgeClient.validate(" ", "t"));
        assertNotNull(BridgeClient.validate("ftp://robert.example", "t"));
        assertNotNull(BridgeClient.validate("https://robert.example", ""));
    }
}
