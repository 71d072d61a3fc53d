/*
 * Holds every plugin message as a French and English pair under a string key. The static block
 * fills the table once, when the class loads, and get then picks the language and fills %s
 * placeholders with String.format. has tells whether a key exists. Texts keep their &-prefixed
 * colour codes exactly as written here.
 */
package fr.obverio.link;

import java.util.HashMap;
import java.util.Map;

/**
 * Textes du plugin en français et en anglais.
 */
public final class Lang {

    /**
     * Each value is a two-slot array with French at index 0 and English at index 1. Only the
     * static block writes to it, through put, so after class loading it is only read.
     */
    private static final Map<String, String[]> TEXTS = new HashMap<>();

    private Lang() {
    }

    static {
        // The prefix is the same text in both languages, so the language setting has no effect on
        // it.
        put("prefix", "&9[&fRobert&c&lLink&9] &r", "&9[&fRobert&c&lLink&9] &r");

        put("no_permission", "&cTu n'as pas la permission.", "&cYou do not have permission.");
        put("usage", "&7Usage : &f/discord link <code>&7, &f/discord status&7, &f/discord reload",
                "&7Usage: &f/discord link <code>&7, &f/discord status&7, &f/discord reload");

        put("link.usage",
                "&7Tape &f/discord link <code>&7 avec le code à 6 chiffres donné par la commande &f/lier&7 sur Discord.",
                "&7Type &f/discord link <code>&7 with the 6-digit code given by the &f/lier&7 command on Discord.");
        put("link.only_players", "&cSeul un joueur peut lier son compte.", "&cOnly a player can link an account.");
        put("link.disabled", "&cLa liaison des comptes est désactivée sur ce serveur.",
                "&cAccount linking is disabled on this server.");
        put("link.bad_code", "&cLe code doit comporter 6 chiffres.", "&cThe code must have 6 digits.");
        put("link.sent", "&7Vérification du code auprès de Robert…",
                "&7Checking the code with Robert…");
        // Each %s needs one argument in get; for example get("en", "link.ok", "abc") gives
        // "&aAccount linked to Discord: &fabc".
        put("link.ok", "&aCompte lié à Discord : &f%s", "&aAccount linked to Discord: &f%s");
        put("link.refused", "&cCode invalide ou expiré. Redemande un code avec /lier sur Discord.",
                "&cInvalid or expired code. Ask for a new one with /lier on Discord.");
        put("link.error", "&cLiaison impossible : %s", "&cLinking failed: %s");
        put("link.cooldown", "&cPatiente quelques secondes avant de réessayer.",
                "&cWait a few seconds before trying again.");

        put("reload.ok", "&aConfiguration rechargée.", "&aConfiguration reloaded.");
        put("reload.problem", "&cConfiguration rechargée, mais : %s", "&cConfiguration reloaded, but: %s");

        put("status.title", "&9Pont Robert &7(%s)", "&9Robert bridge &7(%s)");
        put("status.connection", "&7Connexion : %s", "&7Connection: %s");
        put("status.online", "&aen ligne", "&aonline");
        put("status.offline", "&cinterrompue", "&cinterrupted");
        put("status.queue", "&7Événements en attente : &f%s", "&7Queued events: &f%s");
        put("status.sent", "&7Envoyés : &f%s &7· refusés ou perdus : &f%s",
                "&7Sent: &f%s &7· refused or lost: &f%s");
        put("status.error", "&7Dernière erreur : &c%s", "&7Last error: &c%s");
        put("status.console", "&7Commandes de console : &f%s &7(liste blanche locale : %s)",
                "&7Console commands: &f%s &7(local whitelist: %s)");
        put("on", "activées", "enabled");
        put("off", "désactivées", "disabled");

        put("console.disabled",
                "Les commandes de console sont désactivées dans la configuration du plugin (console.enabled).",
                "Console commands are disabled in the plugin configuration (console.enabled).");
        put("console.refused", "Commande refusée par la liste blanche locale du serveur.",
                "Command refused by the server's local whitelist.");
        put("console.invalid", "Commande invalide.", "Invalid command.");
        put("console.none", "(aucune sortie)", "(no output)");
        put("console.failed", "(commande inconnue ou en échec)", "(unknown or failed command)");

        put("config.invalid",
                "Configuration incomplète : %s. Le plugin reste inactif tant que ce n'est pas corrigé (/discord reload).",
                "Incomplete configuration: %s. The plugin stays idle until this is fixed (/discord reload).");
        put("config.http", "api-url utilise http:// : le jeton circule en clair, utilise https://.",
                "api-url uses http://: the token travels in clear text, use https://.");

        put("death.default", "%s est mort", "%s died");
    }

    /**
     * A later put with the same key replaces the earlier pair, so each key keeps only its last
     * registration.
     */
    private static void put(String key, String fr, String en) {
        TEXTS.put(key, new String[]{fr, en});
    }

    /** @return le texte formaté (%s) dans la langue demandée, ou la clé si elle est inconnue. */
    public static String get(String language, String key, Object... args) {
        String[] entry = TEXTS.get(key);
        // An unknown key comes back unchanged, so a missing text shows its key instead of failing.
        if (entry == null) return key;
        // Only "en", in any letter case, selects English; any other value, null included, falls
        // back to French.
        String t = "en".equalsIgnoreCase(language) ? entry[1] : entry[0];
        // Without arguments the text is returned untouched, so a %s stays literal: get("fr",
        // "death.default") returns "%s est mort".
        return args.length == 0 ? t : String.format(t, args);
    }

    public static boolean has(String key) {
        return TEXTS.containsKey(key);
    }
}
