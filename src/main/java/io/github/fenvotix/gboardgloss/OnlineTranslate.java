/*
 * Looks up single-word glosses from the MyMemory web service on one background worker thread and
 * hands results back on the main thread. request first checks an in-memory cache keyed by the
 * trimmed word and the target language. On a miss it posts a job that spaces request starts at
 * least MIN_GAP_MS apart, calls fetchMyMemory, shortens the text through Dictionary.fitGlossToken,
 * and stores either the answer or a no-result marker. peek reads the same cache synchronously, so
 * a caller can show a known gloss without waiting for a callback.
 */
package io.github.fenvotix.gboardgloss;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Word lookup via MyMemory. One request per word, results cached, capped at
 * two in flight, failures silent.
 */
public final class OnlineTranslate {
    public interface Callback { void onResult(String word, String gloss); }

    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Access-ordered map: each read moves an entry to the end, so once the size passes MAX_CACHE
     * the least recently used word is dropped.
     */
    private static final LinkedHashMap<String, String> cache = new LinkedHashMap<String, String>(128, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > MAX_CACHE; }
    };
    private static final int MAX_CACHE = 512;
    private static final int MAX_INFLIGHT = 2;
    private static final long MIN_GAP_MS = 350;   // at most ~3 requests/s
    /**
     * Stored for words already asked that got no usable answer; it is compared by reference, so
     * only this marker object means no result.
     */
    private static final String NONE = "\0";      // cached "no translation"
    private static final AtomicInteger inflight = new AtomicInteger(0);
    private static long lastStart;
    private static HandlerThread thread;
    private static Handler bg;
    /** MyMemory's lookup address; runs and tests point it at a stand-in. */
    static String endpoint = "https://api.mymemory.translated.net/get";

    private static synchronized void ensure() {
        // Starts the worker only once; later calls return here, and the lock stops two callers
        // from each creating a thread.
        if (thread != null) return;
        // Low-priority worker thread for the lookups.
        thread = new HandlerThread("gloss-online", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        bg = new Handler(thread.getLooper());
    }

    /** @return cached gloss: null = unknown (not yet asked), "" = asked, no result */
    public static synchronized String peek(String word, String target) {
        if (word == null) return null;
        String key = word.trim() + "\t" + target;
        String v = cache.get(key);
        if (v == null) return null;
        // Turns the no-result marker into an empty string, whereas request's callback receives
        // null for the same entry.
        return v == NONE ? "" : v;
    }

    /** Best-effort async request; callback runs on the main thread. */
    public static void request(final String word, final String source, final String target, final Callback cb) {
        if (word == null || target == null || cb == null) return;
        final String w = word.trim();
        // Words over 40 characters, a missing source, or a source equal to the target are dropped
        // with no callback.
        if (w.isEmpty() || w.length() > 40 || source == null || source.isEmpty() || source.equals(target)) return;
        synchronized (OnlineTranslate.class) {
            String v = cache.get(w + "\t" + target);
            if (v != null) {
                final String r = v == NONE ? null : v;
                main.post(() -> cb.onResult(w, r));
                return;
            }
        }
        // When the in-flight cap is reached the request is dropped without a callback; the worker
        // checks the cap again after its pause.
        if (inflight.get() >= MAX_INFLIGHT) return;
        ensure();
        bg.post(() -> {
            // Example: if the last request started 100 ms ago, gap is 250 and the worker sleeps
            // 250 ms before starting.
            long gap = MIN_GAP_MS - (System.currentTimeMillis() - lastStart);
            if (gap > 0) try { Thread.sleep(gap); } catch (InterruptedException ignored) {}
            if (inflight.get() >= MAX_INFLIGHT) return;
            inflight.incrementAndGet(); lastStart = System.currentTimeMillis();
            String r = null;
            try {
                r = fetchMyMemory(w, source, target);
                r = Dictionary.fitGlossToken(r, 22);
            } catch (Throwable ignored) {}
            inflight.decrementAndGet();
            synchronized (OnlineTranslate.class) { cache.put(w + "\t" + target, r == null ? NONE : r); }
            final String fr = r;
            main.post(() -> cb.onResult(w, fr));
        });
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    static String fetchMyMemory(String word, String source, String target) throws Exception {
        String q = URLEncoder.encode(word, "UTF-8");
        String pair = URLEncoder.encode(source + "|" + target, "UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(
                endpoint + "?q=" + q + "&langpair=" + pair).openConnection();
        conn.setConnectTimeout(2500);
        conn.setReadTimeout(3500);
        conn.setRequestProperty("User-Agent", "GboardGloss/0.3");
        conn.setUseCaches(true);
        try {
            // A non-200 HTTP code, a JSON responseStatus other than 200, missing responseData, or
            // a blank or unchanged translation all return null.
            if (conn.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 2048)) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject obj = new JSONObject(sb.toString());
            if (obj.optInt("responseStatus", 0) != 200) return null;
            JSONObject data = obj.optJSONObject("responseData");
            if (data == null) return null;
            String t = data.optString("translatedText", "").trim();
            if (t.isEmpty() || t.equalsIgnoreCase(word)) return null;
            return t;
        } finally {
            conn.disconnect();
        }
    }
}
