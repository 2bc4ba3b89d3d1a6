/*
 * Tests MtProvider through its content-provider call interface, and MtClient through its request,
 * peek and backoff. call reaches the provider from a background thread rather than the main
 * thread, and replies are read from the Bundle keys "s", "r" and "ms". The tests share static
 * state: MtClient.backoffUntil is reset before each one, MtProvider.cache is cleared around the
 * cache test, and downloads are awaited by queuing an empty task on MtProvider.BG.
 */
package io.github.fenvotix.gboardgloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class MtTest {
    /**
     * One static thread serves every call, so provider calls never run on the Robolectric main
     * thread.
     */
    static final ExecutorService binder = Executors.newSingleThreadExecutor();
    Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MtClient.backoffUntil = 0;
    }

    SharedPreferences prefs() { return app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE); }

    /** Calls the provider as MtClient does, off the main thread, as a binder thread would. */
    Bundle call(String method, String phrase, String src, String tgt) throws Exception {
        // The phrase travels as the call's arg, and the language pair travels in the extras.
        Bundle in = new Bundle();
        in.putString("src", src);
        in.putString("tgt", tgt);
        return binder.submit(() -> {
            try (ContentProviderClient p = app.getContentResolver()
                    .acquireUnstableContentProviderClient(Uri.parse("content://" + MtProvider.AUTH))) {
                return p.call(method, phrase, in);
            }
        }).get();
    }

    static void waitForDownloads() throws Exception { MtProvider.BG.submit(() -> {}).get(); }

    @Test public void providerDownloadsModelsThenTranslates() throws Exception {
        // With no de→en model yet, the first call answers "downloading" and records the status
        // "nomodel de>en" with a time. After the downloads finish, the padded phrase is
        // translated.
        Bundle first = call("mt", "Guten Morgen", "de", "en");
        assertEquals("downloading", first.getString("s"));
        assertEquals("nomodel de>en", prefs().getString(Prefs.MT_STATUS, null));
        assertTrue(prefs().getLong(Prefs.MT_STATUS_AT, 0) > 0);
        waitForDownloads();
        Bundle ok = call("mt", " Guten Morgen ", "de", "en");
        assertEquals("ok", ok.getString("s"));
        assertEquals("Good morning", ok.getString("r"));
        assertTrue(ok.containsKey("ms"));
    }

    @Test public void providerRefusesBadOffAndForeignCalls() throws Exception {
        // An unknown method, an unknown source, equal source and target, and a blank phrase are
        // each refused as "bad".
        assertEquals("bad", call("translate", "你好", "zh", "en").getString("s"));
        assertEquals("bad", call("mt", "你好", "xx", "en").getString("s"));
        assertEquals("bad", call("mt", "你好", "en", "en").getString("s"));
        assertEquals("bad", call("mt", "   ", "zh", "en").getString("s"));

        // A calling uid with no package is denied; once the uid maps to the keyboard package, the
        // call passes.
        ShadowBinder.setCallingUid(54321);
        assertEquals("denied", call("mt", "你好", "zh", "en").getString("s"));
        shadowOf(app.getPackageManager()).setPackagesForUid(54321, MtProvider.GBOARD);
        assertNotEquals("denied", call("mt", "你好", "zh", "en").getString("s"));

        prefs().edit().putBoolean(Prefs.MT, false).commit();
        assertEquals("off", call("mt", "你好", "zh", "en").getString("s"));
    }

    @Test public void providerAnswersEmptyForAnEchoAndServesItsCacheFile() throws Exception {
        MtProvider.autoDownload(prefs(), "zh");
        waitForDownloads();
        // As the test's name says, a model answer that echoes the input is reported as "empty".
        assertEquals("empty", call("mt", "随便什么", "zh", "en").getString("s"));

        // A cache written by an earlier process answers without any model (none for ko).
        PhraseCache old = new PhraseCache(3000, new File(app.getFilesDir(), "mt_cache.tsv"));
        old.put("안녕하세요", "en", "hello there");
        old.flush();
        // Dropping the provider's cache makes it load again from mt_cache.tsv. The second reset
        // keeps this cache out of later tests.
        MtProvider.cache = null;
        Bundle hit = call("mt", "안녕하세요", "ko", "en");
        assertEquals("ok", hit.getString("s"));
        assertEquals("hello there", hit.getString("r"));
        MtProvider.cache = null;
    }

    void settle() throws Exception {
        // Advances the main looper past MtClient.QUIET_MS, runs MtClient's background looper, then
        // idles the main looper once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MtClient.QUIET_MS + 50));
        shadowOf(MtClient.bg.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void clientSetsTheGlossOnTheViewThatStillShowsThePhrase() throws Exception {
        MtProvider.autoDownload(prefs(), "zh");
        waitForDownloads();
        TextView view = new TextView(app), rebound = new TextView(app);
        view.setTag(R.id.gloss_word, "今天天气很好");
        rebound.setTag(R.id.gloss_word, "明天见");
        MtClient.request(app, view, "今天天气很好", "zh", "en");
        MtClient.request(app, rebound, "明天见", "zh", "en");
        // The rebound view stops showing its phrase before the answer comes, so no gloss may land
        // on it and the phrase must not be cached.
        rebound.setTag(R.id.gloss_word, "别的");
        shadowOf(view).clearWasInvalidated();
        settle();
        assertEquals("The weather is lovely today", view.getTag(R.id.gloss_text));
        assertTrue(shadowOf(view).wasInvalidated());
        assertEquals("The weather is lovely today", MtClient.peek("今天天气很好", "en"));
        assertNull(rebound.getTag(R.id.gloss_text));
        assertNull(MtClient.peek("明天见", "en"));
    }

    @Test public void clientBacksOffWhileModelsDownload() throws Exception {
        TextView view = new TextView(app);
        view.setTag(R.id.gloss_word, "bonjour");
        MtClient.request(app, view, "bonjour", "fr", "en");
        settle();
        assertNull(view.getTag(R.id.gloss_text));
        // fr has no downloaded model, so the client sets a backoff time in the future, and the
        // next request queues nothing while that backoff lasts.
        assertTrue(MtClient.backoffUntil > android.os.SystemClock.uptimeMillis());
        MtClient.request(app, view, "bonjour", "fr", "en");
        assertEquals(0, MtClient.queue.pending());
    }
}
