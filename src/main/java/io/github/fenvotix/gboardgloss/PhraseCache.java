package io.github.fenvotix.gboardgloss;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistent phrase → translation cache keyed by (phrase, targetLang).
 * Thread-safe (single monitor), write-buffered flush, hard LRU cap. Keys are
 * \u0001-delimited; entries are cleaned of tab/newlines so the on-disk
 * format can't corrupt.
 */
public final class PhraseCache {
    private final LinkedHashMap<String, String> map;
    private final File file;
    private final int max;
    private int dirty;

    public PhraseCache(int maxEntries, File file) {
        this.max = maxEntries;
        this.file = file;
        this.map = new LinkedHashMap<String, String>(64, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > max; }
        };
        if (file != null) load();
    }

    static String key(String phrase, String tgt) { return tgt + '\u0001' + phrase; }
    static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ').trim();
    }

    public synchronized String get(String phrase, String tgt) {
        return map.get(key(clean(phrase), tgt));
    }

    public synchronized int size() { return map.size(); }

    public synchronized boolean put(String phrase, String tgt, String translation) {
        if (phrase == null || tgt == null || translation == null) return false;
        map.put(key(clean(phrase), tgt), clean(translation));
        return file != null && ++dirty >= 16;   // caller flushes off the hot path
    }

    public synchronized void clear() { map.clear(); dirty = 1; }

    // off-lock serialization copy, one buffered write to a temp then rename
    @SuppressWarnings("CharsetObjectCanBeUsed")
    public void flush() {
        if (file == null) return;
        ArrayList<Map.Entry<String, String>> snap;
        synchronized (this) {
            if (dirty == 0) return;
            dirty = 0;
            snap = new ArrayList<>(map.entrySet());
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(tmp), java.nio.charset.StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> e : snap) {
                int sep = e.getKey().indexOf('\u0001');
                w.write(e.getKey().substring(0, sep)); w.write('\t');
                w.write(e.getKey().substring(sep + 1)); w.write('\t');
                w.write(e.getValue()); w.write('\n');
            }
        } catch (IOException e) { tmp.delete(); return; }
        if (!tmp.renameTo(file)) tmp.delete();
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private void load() {
        if (!file.isFile()) return;
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(file), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] parts = line.split("\t", 3);
                if (parts.length == 3 && !parts[1].isEmpty()) map.put(key(parts[1], parts[0]), parts[2]);
            }
        } catch (IOException ignored) {}
        dirty = 0;   // loads never self-flush
    }
}
