package fr.obverio.link;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Synchronisation des groupes reçus de Robert avec les groupes du serveur Minecraft.
 *
 * <p>Pour chaque joueur, le plugin compare la liste des groupes voulus avec l'état
 * qu'il a déjà appliqué et produit les commandes de console nécessaires : ajouter
 * les groupes manquants, retirer ceux que le joueur ne doit plus avoir. L'état est
 * indexé par UUID et enregistré dans un fichier JSON.
 */
public final class GroupSync {

    /**
     * No pattern allows spaces or braces, so a name, UUID or group put into a command template
     * cannot add words or a new placeholder.
     */
    private static final Pattern UUID = Pattern.compile("[\\w\\-]{1,36}");
    private static final Pattern GROUP = Pattern.compile("[\\w.\\-]{1,40}");
    private static final Pattern PLAYER = Pattern.compile("[\\w.*\\-]{1,32}");

    private final Path file;
    private final Logger log;

    /** uuid -> { name, groups:[...] } : les groupes déjà appliqués à chaque joueur. */
    private final Map<String, Map<String, Object>> state = new LinkedHashMap<>();

    public GroupSync(Path file, Logger log) {
        this.file = file;
        this.log = log;
        load();
    }

    /**
     * A missing file leaves the state empty. Values that are not objects are skipped. A failure is
     * only logged and keeps whatever was already put.
     */
    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            Map<String, Object> root = Json.parseObject(Text.readFile(file));
            for (Map.Entry<String, Object> e : root.entrySet()) {
                Map<String, Object> v = Json.asObject(e.getValue());
                if (v != null) state.put(e.getKey(), v);
            }
        } catch (IOException | RuntimeException e) {
            log.log(Level.WARNING, "groups.json illisible, il repart vide : " + e.getMessage());
        }
    }

    /**
     * A write failure is only logged; the in-memory state stays as it is.
     */
    private void save() {
        if (file == null) return;
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Text.writeFile(file, Json.stringify(state));
        } catch (IOException e) {
            log.log(Level.WARNING, "groups.json non enregistré : " + e.getMessage());
        }
    }

    /**
     * A missing entry gives an empty list; non-string items in "groups" are ignored.
     */
    private List<String> current(String uuid) {
        Map<String, Object> entry = state.get(uuid);
        List<String> out = new ArrayList<>();
        List<Object> raw = entry == null ? null : Json.asList(entry.get("groups"));
        if (raw != null) for (Object o : raw) if (o instanceof String s) out.add(s);
        return out;
    }

    /**
     * Calcule les commandes qui amènent le joueur aux groupes voulus, ET mémorise le résultat.
     *
     * <p>Le nom du joueur est celui reçu, ou à défaut celui déjà connu pour cet UUID.
     * Un joueur délié perd tous ses groupes. Les modèles de commande acceptent
     * {@code {player}}, {@code {uuid}} et {@code {group}}.
     */
    public synchronized List<String> plan(String uuid, String name, List<String> groups, boolean unlinked,
                                          String addCmd, String removeCmd) {
        List<String> commands = new ArrayList<>();
        // A null UUID, or one outside the 1 to 36 word-character or dash rule, returns no commands
        // and leaves the state untouched.
        if (uuid == null || !UUID.matcher(uuid).matches()) return commands;

        Map<String, Object> known = state.get(uuid);
        // An empty received name falls back to the stored one; with no stored entry there is no
        // name, and nothing is produced.
        String playerName = (name != null && !name.isEmpty())
                ? name : (known == null ? null : Json.str(known.get("name"), null));

        // Sans nom de joueur valide, aucune commande ne peut être produite.
        if (playerName == null || !PLAYER.matcher(playerName).matches()) return commands;

        // The set keeps request order and drops duplicates. Names outside the 1 to 40
        // word-character, dot or dash rule are skipped silently. When unlinked, nothing is wanted,
        // so every held group is removed.
        Set<String> wanted = new LinkedHashSet<>();
        if (!unlinked && groups != null)
            for (String g : groups)
                if (g != null && GROUP.matcher(g).matches()) wanted.add(g);

        // Removals come first, then additions. A blank template skips that kind of command, but
        // the state still records the wanted set.
        List<String> had = current(uuid);
        for (String g : had)
            if (!wanted.contains(g) && removeCmd != null && !Text.blank(removeCmd))
                commands.add(render(removeCmd, playerName, uuid, g));
        for (String g : wanted)
            if (!had.contains(g) && addCmd != null && !Text.blank(addCmd))
                commands.add(render(addCmd, playerName, uuid, g));

        // Only a linked player with at least one wanted group is kept; otherwise the entry is
        // removed, so a later call sees nothing held and issues no remove commands.
        if (!unlinked && !wanted.isEmpty())
            state.put(uuid, Json.obj("name", playerName, "groups", new ArrayList<>(wanted)));
        else state.remove(uuid);
        // The new state is recorded and saved as applied whether or not the caller runs the
        // returned commands.
        save();
        return commands;
    }

    /**
     * Example: "group add {player} {group}" with player "Alex" and group "vip" gives "group add
     * Alex vip".
     */
    private static String render(String template, String player, String uuid, String group) {
        return template.replace("{player}", player)
                .replace("{uuid}", uuid)
                .replace("{group}", group)
                .trim();
    }
}
