package io.github.fenvotix.gboardgloss;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Phrase-level MT service for the Gboard process. Cache hits are answered
 * directly; on a miss the translation is awaited for at most 1.5 s, otherwise
 * "pending" is returned while the async translate fills the cache.
 * Only translates when BOTH language models are already on-device; otherwise
 * it starts downloading the missing models and returns "nomodel" or
 * "downloading".
 */
public class MtProvider extends ContentProvider {

    public static final String AUTH = "io.github.fenvotix.gboardgloss.mt";
    public static final String M_TRANSLATE = "mt";

    // ML Kit is heavy — one instance per language pair, reused forever.
    static final HashMap<String, Translator> translators = new HashMap<>();
    // Cached model-availability check (a Tasks.await on the hot path).
    static Set<String> downloaded = new HashSet<>();
    static long downloadedAt;

    // Only the app itself and Gboard may call the provider.
    static final String GBOARD = "com.google.android.inputmethod.latin";

    /**
     * Only this app's own uid or a uid whose packages include Gboard is accepted; an unknown uid
     * (null package list) is denied.
     */
    boolean callerAllowed() {
        int uid = Binder.getCallingUid();
        if (uid == android.os.Process.myUid()) return true;
        PackageManager pm = getContext().getPackageManager();
        String[] pkgs = pm.getPackagesForUid(uid);
        if (pkgs == null) return false;
        for (String pkg : pkgs) if (GBOARD.equals(pkg)) return true;
        return false;
    }

    // -------- status surfaced in the settings UI ---------------------------
    // Throttled: repeated "ok" updates are written at most every 5 s.
    static long lastStatusAt;
    /**
     * Non-"ok" statuses are always written and restart the 5 s window, so an "ok" within 5 s of
     * any write is dropped: a fail at 0 s, then ok at 3 s is skipped, ok at 6 s is written.
     */
    static void status(SharedPreferences p, String s) {
        long now = System.currentTimeMillis();
        if (now - lastStatusAt < 5000 && s.equals("ok")) return;
        lastStatusAt = now;
        p.edit().putString(Prefs.MT_STATUS, s)
                .putLong(Prefs.MT_STATUS_AT, now).apply();
    }

    // -------- auto-download of missing models ------------------------------
    static final ExecutorService BG = Executors.newSingleThreadExecutor();
    static final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());
    static void autoDownload(SharedPreferences p, String... langs) {
        DownloadConditions.Builder b = new DownloadConditions.Builder();
        if (p.getBoolean(Prefs.WIFI_ONLY, true)) b.requireWifi();
        DownloadConditions cond = b.build();
        for (final String lang : langs) {
            if ("en".equals(lang)) continue;             // English needs no download
            // A language stays in the set after a successful download, so it is requested at most
            // once per process; only a failed download lets it be retried.
            if (!downloading.add(lang)) continue;
            RemoteModelManager.getInstance()
                    .download(new TranslateRemoteModel.Builder(lang).build(), cond)
                    .addOnCompleteListener(BG, t -> {
                        // Forces the next availability check to query ML Kit instead of using the
                        // 30 s cached set.
                        downloadedAt = 0;                // re-check availability
                        if (!t.isSuccessful()) downloading.remove(lang);
                    });
        }
    }

    // -------- on-device phrase cache (shared with the app process) ---------
    static PhraseCache cache;
    /**
     * Created once per process and shared by every call, with a cap of 3000 entries.
     */
    synchronized PhraseCache cache() {
        if (cache == null) cache = new PhraseCache(3000,
                new File(getContext().getFilesDir(), "mt_cache.tsv"));
        return cache;
    }

    // -------- model availability, throttled + bounded ----------------------
    /** Availability check, cached for 30 s unless refreshed; waits at most 3 s for ML Kit. */
    static synchronized Set<String> downloadedModels(boolean refresh) {
        // Starts empty with downloadedAt 0, so the first call always queries. On a failure or 3 s
        // timeout the old set is returned and the timestamp is kept, so the next call tries again.
        if (!refresh && System.currentTimeMillis() - downloadedAt < 30_000) return downloaded;
        try {
            Set<TranslateRemoteModel> models = Tasks.await(
                    RemoteModelManager.getInstance()
                            .getDownloadedModels(TranslateRemoteModel.class),
                    3, TimeUnit.SECONDS);
            HashSet<String> out = new HashSet<>();
            for (TranslateRemoteModel m : models) out.add(m.getLanguage());
            // Added by hand because autoDownload never fetches an English model.
            out.add("en"); // English is always available
            downloaded = out;
            downloadedAt = System.currentTimeMillis();
        } catch (Exception ignored) {}
        return downloaded;
    }

    // synchronized so two concurrent first callers don't both create a
    // Translator for the same pair
    synchronized static Translator translator(String src, String tgt) {
        // One translator per direction, for example "de>en" and "en>de" are separate.
        String key = src + ">" + tgt;
        Translator t = translators.get(key);
        if (t == null) {
            t = Translation.getClient(new TranslatorOptions.Builder()
                    .setSourceLanguage(src).setTargetLanguage(tgt).build());
            translators.put(key, t);
        }
        return t;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // Checked before the caller check, so a denied caller with bad arguments gets "bad".
        if (!M_TRANSLATE.equals(method) || arg == null || extras == null) {
            out.putString("s", "bad"); return out;
        }
        if (!callerAllowed()) { out.putString("s", "denied"); return out; }
        SharedPreferences p = getContext().getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
        if (!p.getBoolean(Prefs.MT, true)) { out.putString("s", "off"); return out; }

        // An unsupported or missing tag gives null, which is answered with "bad" below.
        String src = TranslateLanguage.fromLanguageTag(extras.getString("src", ""));
        String tgt = TranslateLanguage.fromLanguageTag(extras.getString("tgt", ""));
        String phrase = arg.trim();
        if (src == null || tgt == null || src.equals(tgt)
                || phrase.isEmpty() || phrase.length() > 60) {
            out.putString("s", "bad"); return out;
        }

        PhraseCache cache = cache();
        // The key is phrase and target only, so a hit is served whatever the source language, and
        // without any model check.
        String cached = cache.get(phrase, tgt);
        if (cached != null) {
            out.putString("s", "ok"); out.putString("r", cached);
            return out;                                        // no model check on hits
        }

        // Both models present? Otherwise start downloading the missing ones.
        Set<String> have = downloadedModels(false);
        if (!have.contains(src) || !have.contains(tgt)) {
            autoDownload(p, src, tgt);
            // "nomodel" only when no download is being tracked at all.
            out.putString("s", downloading.isEmpty() ? "nomodel" : "downloading");
            status(p, "nomodel " + src + ">" + tgt);
            return out;
        }

        long t0 = System.nanoTime();
        // Same key layout as the listener's cache write; concurrent calls for one key share one
        // task.
        String k = tgt + "\t" + phrase;
        Task<String> task;
        // The listener's removal also takes this lock, so it cannot run before the task is
        // registered.
        synchronized (inflight) {
            task = inflight.get(k);
            if (task == null) {
                task = translator(src, tgt).translate(phrase);
                inflight.put(k, task);
                // Runs even after this call times out; this is what fills the cache for a later
                // call after "pending".
                task.addOnCompleteListener(BG, t -> {
                    synchronized (inflight) { inflight.remove(k); }
                    if (t.isSuccessful() && t.getResult() != null) {
                        String r = t.getResult().trim();
                        if (!r.isEmpty() && !r.equalsIgnoreCase(phrase)
                                && cache.put(phrase, tgt, r)) cache.flush();
                    }
                });
            }
        }
        try {
            // A timeout leaves the task running, so it is not cancelled.
            String r = Tasks.await(task, 1500, TimeUnit.MILLISECONDS);
            if (r != null) r = r.trim();
            // A result equal to the input, ignoring case, counts as no translation and is not
            // cached.
            if (r == null || r.isEmpty() || r.equalsIgnoreCase(phrase)) {
                out.putString("s", "empty");
                return out;
            }
            // Flushing is handed to BG so the binder thread does not write the file.
            if (cache.put(phrase, tgt, r)) BG.execute(cache::flush);
            out.putString("s", "ok");
            out.putString("r", r);
            out.putLong("ms", (System.nanoTime() - t0) / 1_000_000);
            status(p, "ok");
        } catch (TimeoutException e) {
            out.putString("s", "pending"); // cold start: translate async, defer
            status(p, "pending (model warming up)");
        } catch (Exception e) {
            out.putString("s", "fail");
            status(p, "fail " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return out;
    }

    /** in-flight dedupe: one Task per (target, phrase) key. */
    static final HashMap<String, Task<String>> inflight = new HashMap<>();

    /**
     * Only call() is served; these stubs do nothing.
     */
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
}
