package fr.obverio.link;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File d'attente des événements à envoyer, conservée sur disque.
 *
 * <p>Chaque événement est écrit dans un fichier texte (un par ligne,
 * préfixé par l'horodatage de prise en charge) dès sa capture. Si le serveur
 * s'arrête entre deux envois, la file est relue à son prochain démarrage.
 *
 * <p>Invariants :
 * <ul>
 *   <li>FIFO strict ; les événements partent dans leur ordre de production.</li>
 *   <li>Taille bornée : au-delà, le plus ancien est jeté.</li>
 *   <li>Âge borné : un événement plus vieux que la limite est jeté.</li>
 * </ul>
 */
public final class PersistentQueue {

    private static final class Entry {
        final long at;
        final String json;

        Entry(long at, String json) {
            this.at = at;
            this.json = json;
        }
    }

    private final Path file;
    private final int capacity;
    private final long maxAgeMillis;
    private final LongSupplier clock;
    private final Logger log;
    private final Deque<Entry> items = new ArrayDeque<>();
    /**
     * Counts entries lost to age, overflow or loading, not those removed by drop() after delivery.
     * It lives only in memory.
     */
    private long dropped;

    public PersistentQueue(Path file, int capacity, long maxAgeMillis, Logger log) {
        this(file, capacity, maxAgeMillis, log, System::currentTimeMillis);
    }

    /** Variante avec une horloge injectable. */
    public PersistentQueue(Path file, int capacity, long maxAgeMillis, Logger log, LongSupplier clock) {
        this.file = file;
        // Capacity is at least 1. A maxAgeMillis of 0 or less turns off expiry.
        this.capacity = Math.max(1, capacity);
        this.maxAgeMillis = maxAgeMillis;
        this.log = log;
        this.clock = clock;
        load();
    }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            long now = clock.getAsLong();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                // Only the first tab splits the line. Lines with no tab, or an empty timestamp,
                // are skipped.
                if (tab <= 0) continue;
                try {
                    long at = Long.parseLong(line.substring(0, tab));
                    if (maxAgeMillis > 0 && now - at > maxAgeMillis) {
                        dropped++;
                        continue;
                    }
                    items.addLast(new Entry(at, line.substring(tab + 1)));
                } catch (NumberFormatException ignored) {
                    // Ligne illisible : on la saute, les suivantes comptent.
                }
            }
            // The capacity may be smaller than when the file was written, so the oldest entries
            // beyond it are dropped.
            while (items.size() > capacity) {
                items.removeFirst();
                dropped++;
            }
            // Rewriting right away removes expired, unreadable and excess lines from the file; a
            // failed rewrite is only logged and keeps the loaded entries.
            persistAfterChange();
        } catch (IOException | RuntimeException e) {
            // Une file illisible ne doit pas empêcher le plugin de démarrer.
            log.log(Level.WARNING,
                    "File d'attente illisible, elle repart vide : " + e.getMessage());
            // In-memory entries are discarded; the file itself is left as it was.
            items.clear();
        }
    }

    /** Ajoute un événement déjà sérialisé en JSON ; au-delà de la capacité, les plus anciens sont jetés. */
    public synchronized void offer(String json) {
        Entry entry = new Entry(clock.getAsLong(), json);
        items.addLast(entry);
        boolean overflow = false;
        while (items.size() > capacity) {
            items.removeFirst();
            dropped++;
            overflow = true;
        }
        if (file == null) return;
        try {
            // A normal offer appends one line. After an overflow, the oldest lines must also leave
            // the file, so the whole file is rewritten.
            if (overflow) {
                // La réécriture intégrale rattrape d'un coup ce que la file a jeté.
                rewrite();
            } else {
                ensureParent();
                // One line per event: "<millis>\t<json>\n".
                Files.write(file, (entry.at + "\t" + entry.json + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Écriture de la file d'attente impossible : " + e.getMessage());
        }
    }

    /** Les {@code max} plus anciens, sans les retirer. Retire d'abord les expirés. */
    public synchronized List<String> peek(int max) {
        // Expiry happens only here, so size() can still count expired entries until the next peek.
        expire();
        List<String> out = new ArrayList<>(Math.min(max, items.size()));
        for (Entry e : items) {
            if (out.size() >= max) break;
            out.add(e.json);
        }
        return out;
    }

    /** Retire les événements livrés de ce lot qui sont encore en tête. */
    public synchronized void drop(List<String> batch) {
        int removed = 0;
        // An overflow during the send may have thrown out the oldest ones already. Compared by
        // reference: peek hands out the stored strings, and two equal events stay apart.
        for (String json : batch)
            if (!items.isEmpty() && items.peekFirst().json == json) {
                items.removeFirst();
                removed++;
            }
        // Nothing is written if nothing was removed.
        if (removed > 0) persistAfterChange();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized long dropped() {
        return dropped;
    }

    public synchronized void clear() {
        items.clear();
        persistAfterChange();
    }

    private void expire() {
        if (maxAgeMillis <= 0 || items.isEmpty()) return;
        long now = clock.getAsLong();
        boolean changed = false;
        // Stops at the first entry that is young enough; this relies on entries being in arrival
        // order.
        while (!items.isEmpty() && now - items.peekFirst().at > maxAgeMillis) {
            items.removeFirst();
            dropped++;
            changed = true;
        }
        if (changed) persistAfterChange();
    }

    private void persistAfterChange() {
        if (file == null) return;
        try {
            rewrite();
        } catch (IOException e) {
            log.log(Level.WARNING, "Mise à jour de la file d'attente impossible : " + e.getMessage());
        }
    }

    private void ensureParent() throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
    }

    /** Réécrit tout le fichier depuis la mémoire (après expiration ou retrait par lot). */
    private void rewrite() throws IOException {
        if (file == null) return;
        ensureParent();
        if (items.isEmpty()) {
            // An empty queue deletes the file; a missing file loads as an empty queue.
            Files.deleteIfExists(file);
            return;
        }
        // Réécriture atomique : on écrit à côté puis on déplace. Si le serveur
        // coupe au milieu, le fichier d'origine reste intact.
        StringBuilder sb = new StringBuilder();
        for (Entry e : items) sb.append(e.at).append('\t').append(e.json).append('\n');
        // The temporary file sits next to the target, for example "queue.txt.tmp".
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            // Falls back to a plain replace when the file system cannot move atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
