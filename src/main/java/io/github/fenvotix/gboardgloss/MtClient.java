package io.github.fenvotix.gboardgloss;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * View-scoped on-device machine-translation client. Requests are queued and
 * sent to the translation content provider from a background thread; the
 * result is memoised and set as the view's {@code gloss_text} tag on the UI
 * thread, after which the view is invalidated.
 */
public final class MtClient {

	/** In-memory MT results, looked up by phrase and target language. */
	static final PhraseCache mem = new PhraseCache(256, null);

	/** Backlog keyed {@code "tgt\tzh"}, drained after a short quiet window. */
	static final PickQueue<Req> queue = new PickQueue<>(3, MtClient.QUIET_MS);

	/**
	 * The view is held weakly so a queued or retried request does not keep a detached view alive.
	 * tries counts the retries done so far.
	 */
	static final class Req {
		final WeakReference<View> v;
		final String zh, src, tgt;
		int tries;
		Req(View v, String zh, String src, String tgt) { this.v = new WeakReference<>(v); this.zh = zh; this.src = src; this.tgt = tgt; }
	}

	/**
	 * Debounce delay after the most recent request before the queue is flushed.
	 */
	static final long QUIET_MS = 150;
	/** Application context taken from the first caller of {@link #request}. */
	static Context ctx;
	/** IPC work runs here, off the caller's main thread. */
	static Handler bg;
	/** Uptime until which new requests are dropped, set when the provider is
	 *  missing, the call throws, or the model isn't available yet. */
	static long backoffUntil;
	/**
	 * At most this many notes are logged, then logging stops.
	 */
	static int logs = 20;

	static final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Runs on the bg thread, so provider calls never happen on the main thread.
	 */
	static final Runnable FLUSH = () -> { for (Req r : queue.drain(SystemClock.uptimeMillis())) run(r); };

	/** Memo probe. */
	public static String peek(String zh, String tgt) { return mem.get(zh, tgt); }

	/**
	 * Synchronized so that concurrent first callers create only one thread.
	 */
	static synchronized void ensure() {
		if (bg != null) return;
		HandlerThread t = new HandlerThread("gloss-mt", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		t.start(); bg = new Handler(t.getLooper());
	}

	/**
	 * Request a translation of {@code zh}; on completion the view gets the
	 * translated gloss as its {@code gloss_text} tag and is invalidated.
	 * Never blocks. No-op if no context is known yet or during backoff.
	 */
	public static void request(Context caller, View v, String zh, String src, String tgt) {
		// Only the application context is kept, so the caller is not retained.
		if (ctx == null && caller != null) ctx = caller.getApplicationContext();
		if (ctx == null || SystemClock.uptimeMillis() < backoffUntil) return;
		ensure();
		queue.add(tgt + "\t" + zh, new Req(v, zh, src, tgt), SystemClock.uptimeMillis());
		// Removing before posting makes each new request push the flush 150 ms further out.
		bg.removeCallbacks(FLUSH); bg.postDelayed(FLUSH, QUIET_MS);
	}

	static void run(Req r) {
		View v = r.v.get();
		// Skips the request when the view has been recycled to show a different word.
		if (v == null || !r.zh.equals(v.getTag(R.id.gloss_word))) return;   // view gone / re-bound
		String en = mem.get(r.zh, r.tgt);
		if (en == null) {
			Bundle out;
			try (ContentProviderClient p = ctx.getContentResolver()
					.acquireUnstableContentProviderClient(Uri.parse("content://" + MtProvider.AUTH))) {
				if (p == null) { note("provider not visible (open GboardGloss once / enable System Framework scope)"); backoffUntil = SystemClock.uptimeMillis() + 60_000; return; }
				Bundle in = new Bundle(); in.putString("src", r.src); in.putString("tgt", r.tgt);
				out = p.call(MtProvider.M_TRANSLATE, r.zh, in);
			} catch (Throwable t) { note("call " + t); backoffUntil = SystemClock.uptimeMillis() + 10_000; return; }
			String s = out == null ? "null" : out.getString("s");
			if (!"ok".equals(s)) {
				note("mt '" + r.zh + "' status=" + s);
				// "pending" and "fail" are retried up to twice with growing delay.
				if (("pending".equals(s) || "fail".equals(s)) && r.tries++ < 2) {
					// tries is incremented first, so the delays are 800 ms and then 1600 ms. After
					// that, "fail" is dropped without backoff.
					bg.postDelayed(() -> run(r), 800L * r.tries);
					return;
				}
				if ("downloading".equals(s)) backoffUntil = SystemClock.uptimeMillis() + 15_000;
				else if ("nomodel".equals(s) || "off".equals(s) || "denied".equals(s)) backoffUntil = SystemClock.uptimeMillis() + 30_000;
				return;
			}
			en = out.getString("r");
			// Only "ok" results are memoised, so failures are asked for again later.
			mem.put(r.zh, r.tgt, en);
			note("mt '" + r.zh + "' → " + en + " (" + out.getLong("ms") + "ms)");
		}
		final String fen = en;
		main.post(() -> {
			View vv = r.v.get();
			// Checked again on the UI thread because the view may have been rebound while the
			// message was queued.
			if (vv == null || !r.zh.equals(vv.getTag(R.id.gloss_word))) return;
			vv.setTag(R.id.gloss_text, Dictionary.fitGlossToken(fen, 40));
			vv.invalidate();
		});
	}

	static void note(String m) { if (logs > 0) { logs--; Hook.log(m); } }
}
