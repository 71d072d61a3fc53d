package fr.obverio.link;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Envoi des événements vers Robert, avec reprise après déconnexion.
 *
 * <p>Les événements sont posés dans une {@link PersistentQueue} sur disque, puis
 * un thread d'envoi les transmet par lots. Si Robert ne répond pas, les
 * événements attendent leur tour, avec un délai qui grandit entre les essais.
 *
 * <p>Les erreurs d'envoi sont capturées et consignées dans les logs.
 */
public final class Outbox {

    /** Taille d'un lot envoyé à la fois. */
    public static final int BATCH = 50;

    /** Courte attente avant un envoi, pour regrouper les événements d'une même rafale. */
    private static final long COALESCE_MILLIS = 250L;

    private final Supplier<BridgeClient> clients;
    private final PersistentQueue queue;
    private final Logger log;
    private final Backoff backoff;
    private final Object lock = new Object();

    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong refused = new AtomicLong();
    private volatile boolean running;
    private volatile boolean draining;
    private volatile boolean connected = true;
    private volatile String lastError = "";
    /**
     * Defaults to a no-op so it can be run without a null check.
     */
    private volatile Runnable onAuthProblem = () -> { };
    private Thread thread;
    private long lastErrorLog;

    public Outbox(Supplier<BridgeClient> clients, PersistentQueue queue,
                  Logger log, Backoff backoff) {
        this.clients = clients;
        this.queue = queue;
        this.log = log;
        this.backoff = backoff;
    }

    /** Appelé quand Robert refuse le jeton ou le pont. */
    public void onAuthProblem(Runnable callback) {
        onAuthProblem = callback == null ? () -> { } : callback;
    }

    /**
     * A start after stop() creates a new thread and clears draining.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        draining = false;
        thread = new Thread(this::loop, "RobertLink-Outbox");
        // Daemon, so the send thread never keeps the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** Laisse le thread vider la file pendant au plus {@code waitMillis}, puis l'arrête. */
    public void stop(long waitMillis) {
        Thread t;
        synchronized (this) {
            if (!running) return;
            // draining is set before wake() so the woken loop sees it and quits as soon as the
            // queue is empty.
            draining = true;
            t = thread;
        }
        wake();
        try {
            // At least 1 ms, because join(0) would wait forever.
            if (t != null) t.join(Math.max(1, waitMillis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            running = false;
        }
        wake();
        // Interrupt only after running is false, so a thread still stuck in a send is told to
        // stop.
        if (t != null && t.isAlive()) t.interrupt();
    }

    /** Point d'entrée unique, appelable depuis n'importe quel thread. */
    public void enqueue(Map<String, Object> event) {
        // "ts" is in seconds since the epoch and is only set if absent. The caller's map is
        // modified in place.
        if (!event.containsKey("ts")) event.put("ts", System.currentTimeMillis() / 1000L);
        queue.offer(Json.stringify(event));
        wake();
    }

    private void wake() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public int pending() {
        return queue.size();
    }

    public boolean connected() {
        return connected;
    }

    public String lastError() {
        return lastError;
    }

    public long sentCount() {
        return sent.get();
    }

    public long refusedCount() {
        return refused.get();
    }

    private boolean sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        synchronized (lock) {
            // Ends only at the deadline, on stop(), or on interrupt. A notify from enqueue wakes
            // it, and it then waits for the rest of the time. Returns false once stopping has
            // begun.
            while (running && !draining) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return true;
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return running && !draining;
    }

    private void loop() {
        try {
            while (running) {
                if (queue.size() == 0) {
                    // En période d'arrêt, la queue vide termine le thread : c'est
                    // l'autre porte de sortie, en plus de l'interruption de stop().
                    if (draining) return;
                    synchronized (lock) {
                        try {
                            lock.wait(1000); // réveillé par enqueue ; le délai rattrape tout oubli
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    continue;
                }

                // Micro-fenêtre : les événements d'une même rafale partent ensemble.
                if (!draining) sleep(COALESCE_MILLIS);

                if (!sendOnce()) {
                    // Échec : on attend avant de réessayer, mais comme un réveil anticipé
                    // (nouvel événement) est autorisé, ce n'est pas pour autant une boucle serrée.
                    if (draining) return;
                    if (!sleep(failureDelay)) continue;
                }
            }
        } catch (RuntimeException e) {
            // Un thread mort rend la suite muette : on le dit.
            log.log(Level.SEVERE, "Thread d'envoi arrêté par une erreur inattendue", e);
        }
    }

    /** Délai avant la prochaine tentative après un échec, fixé par sendOnce. */
    private volatile long failureDelay = 1000;

    /** @return true si la tête de queue a été traitée. */
    private boolean sendOnce() {
        List<String> batch = queue.peek(BATCH);
        if (batch.isEmpty()) return true;
        // The client is fetched for every batch, so a replaced client is used on the next attempt.
        BridgeClient client = clients.get();
        if (client == null) {
            // Pas de client disponible : on réessaie plus tard.
            failureDelay = 5000;
            return false;
        }
        try {
            Map<String, Object> answer = client.sendEvents(batch);
            // The whole batch counts as sent, even the events Robert reports as dropped or
            // rejected. Those are also added to refused, so the two counters overlap.
            queue.drop(batch);
            sent.addAndGet(batch.size());
            // Les événements écartés ou rejetés par Robert sont comptés comme refusés.
            refused.addAndGet(countOf(answer.get("dropped")) + countOf(answer.get("rejected")));
            backoff.reset();
            if (!connected) log.info("Connexion à Robert rétablie, " + queue.size() + " événement(s) en attente.");
            connected = true;
            lastError = "";
            return true;
        } catch (BridgeClient.ApiException e) {
            // Robert answered, so other 4xx codes still count as connected. 5xx, 429 and auth
            // problems mark the bridge as offline.
            connected = e.status() < 500 && e.status() != 429 && !e.isAuthProblem();
            lastError = e.getMessage();
            // A rejected batch returns true, so the loop goes on to the next batch with no delay.
            if (e.isRejection()) {
                // Un lot rejeté ne passera pas mieux plus tard : on le jette.
                queue.drop(batch);
                refused.addAndGet(batch.size());
                logOnce(Level.WARNING, "Lot refusé par Robert et abandonné ("
                        + batch.size() + " événement(s)) : " + e.getMessage());
                return true;
            }
            if (e.status() == 429) {
                // Retry-After is turned into milliseconds and held between 1 and 120 s: 0 gives
                // 1000 ms, 300 gives 120000 ms.
                failureDelay = Math.max(1000, Math.min(120000, e.retryAfterSeconds() * 1000L));
            } else if (e.isAuthProblem()) {
                // Pas la peine de marteler : l'admin doit agir.
                failureDelay = Math.max(30000, backoff.nextDelay());
                logOnce(Level.SEVERE, "Robert refuse le jeton ou le pont : " + e.getMessage());
                onAuthProblem.run();
            } else {
                failureDelay = backoff.nextDelay();
                logOnce(Level.WARNING, "Robert indisponible : " + e.getMessage());
            }
            return false;
        } catch (IOException e) {
            connected = false;
            lastError = String.valueOf(e.getMessage());
            failureDelay = backoff.nextDelay();
            logOnce(Level.WARNING, "Connexion à Robert impossible : " + e.getMessage());
            return false;
        }
    }

    /**
     * Anything that is not a JSON list counts as 0.
     */
    private static int countOf(Object list) {
        List<Object> l = Json.asList(list);
        return l == null ? 0 : l.size();
    }

    /** Au plus un avis à la minute ; les suivants passent au niveau FINE. */
    private void logOnce(Level level, String message) {
        long now = System.currentTimeMillis();
        // lastErrorLog is only touched from the send thread, so it needs no lock.
        if (now - lastErrorLog > 60000) {
            lastErrorLog = now;
            log.log(level, message);
        } else {
            log.log(Level.FINE, message);
        }
    }
}
