package fr.obverio.link;

/** Délai entre deux essais : il double à chaque échec jusqu'au plafond. */
public final class Backoff {

    private final long first;
    private final long max;
    private long next;

    public Backoff(long firstMillis, long maxMillis) {
        first = firstMillis;
        max = maxMillis;
        next = firstMillis;
    }

    /** Example with (1000, 60000): 1000, 2000, 4000, ... then 60000 each time. */
    public synchronized long nextDelay() {
        long d = next;
        next = Math.min(max, next * 2);
        return d;
    }

    public synchronized void reset() {
        next = first;
    }
}
