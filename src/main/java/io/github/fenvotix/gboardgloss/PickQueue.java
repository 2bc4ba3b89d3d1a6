package io.github.fenvotix.gboardgloss;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Coalesces bursty events into batches. Adds accumulate until
 * {@code quietMs} passes with no new add. All methods synchronized.
 */
public final class PickQueue<T> {
    private final int limit;
    private final long quietMs;
    private final LinkedHashMap<String, T> burst = new LinkedHashMap<>();
    /**
     * Only compared while the batch is non-empty, so the MIN_VALUE start never reaches the
     * subtraction.
     */
    private long lastAdd = Long.MIN_VALUE;

    public PickQueue(int limit, long quietMs) {
        this.limit = limit;
        this.quietMs = quietMs;
    }

    public synchronized void add(String id, T payload, long nowMs) {
        // When full, new ids are dropped, but any add, kept or dropped, still pushes back the
        // quiet deadline.
        if (burst.containsKey(id) || burst.size() < limit) burst.put(id, payload);
        lastAdd = nowMs;
    }

    public synchronized boolean ready(long nowMs) {
        return !burst.isEmpty() && nowMs - lastAdd >= quietMs;
    }

    /** Returns the settled batch (empty if not {@link #ready}) and clears it. */
    public synchronized List<T> drain(long nowMs) {
        if (!ready(nowMs)) return new ArrayList<>();
        List<T> snap = new ArrayList<>(burst.values());
        burst.clear();
        return snap;
    }

    public synchronized int pending() {
        return burst.size();
    }
}
