/*
 * Drives Hook through the Xposed bridge as the framework would, with real TextViews under
 * Robolectric. The entry class named in xposed_init is loaded once, and each test calls the hooked
 * setText and onDraw through invokeHooked. Tests write preferences into the app's private file and
 * expect the hook's prefs to see them. The recording canvas returned by draw is searched for the
 * gloss text to check its position, size and color, and whether a banner rectangle was drawn.
 */
package io.github.fenvotix.gboardgloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;

import mymemory.MyMemoryStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class HookTest {
    /**
     * Static, so that the entry's handleLoadPackage runs only once for the class.
     */
    static boolean loaded;
    static Method setText, onDraw;
    Application app;

    /** Plays the framework: loads the module's entry named in xposed_init into Gboard, once. */
    @Before public void load() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // Reset before every test, so a backoff left by an earlier MT request does not suppress
        // requests here.
        MtClient.backoffUntil = 0;
        if (loaded) return;
        String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine();
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        // Matches the package check in handleLoadPackage; any other name would install nothing.
        lp.packageName = MtProvider.GBOARD;
        ((IXposedHookLoadPackage) Class.forName(entry.trim()).getDeclaredConstructor().newInstance()).handleLoadPackage(lp);
        setText = TextView.class.getDeclaredMethod("setText", CharSequence.class, TextView.BufferType.class);
        onDraw = TextView.class.getDeclaredMethod("onDraw", Canvas.class);
        loaded = true;
    }

    SharedPreferences prefs() { return app.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE); }

    TextView view() {
        TextView v = new TextView(app);
        v.setLayoutParams(new ViewGroup.LayoutParams(240, 120));
        return v;
    }

    TextView show(TextView v, String text) throws Throwable {
        XposedBridge.invokeHooked(setText, v, text, TextView.BufferType.NORMAL);
        return v;
    }

    ShadowLegacyCanvas draw(TextView v) throws Throwable {
        // Laid out here so that getWidth and getHeight give the 240 by 120 that draw places the
        // gloss against.
        v.layout(0, 0, 240, 120);
        Canvas c = new Canvas(Bitmap.createBitmap(240, 120, Bitmap.Config.ARGB_8888));
        XposedBridge.invokeHooked(onDraw, v, c);
        return Shadow.extract(c);
    }

    /** The gloss drawn along the view's bottom, or null. */
    static ShadowLegacyCanvas.TextHistoryEvent gloss(ShadowLegacyCanvas c, String text) {
        for (int i = 0; i < c.getTextHistoryCount(); i++)
            if (c.getDrawnTextEvent(i).text.equals(text)) return c.getDrawnTextEvent(i);
        return null;
    }

    @Test public void dictionaryGlossIsDrawnUnderACandidate() throws Throwable {
        prefs().edit().putInt(Prefs.SIZE, 12).putBoolean(Prefs.DEBUG, true).commit();
        TextView v = show(view(), " 吃饭 ");
        assertTrue(Dictionary.DEBUG);
        assertEquals(Boolean.TRUE, v.getTag(R.id.gloss_is_candidate));
        assertEquals("吃饭", v.getTag(R.id.gloss_word));
        assertEquals("eat; have a meal", v.getTag(R.id.gloss_text));
        ShadowLegacyCanvas.TextHistoryEvent e = gloss(draw(v), "eat; have a meal");
        // With a height of 120, the baseline lands in the bottom band, one paint descent above the
        // edge.
        assertTrue(e.y > 100 && e.y <= 120);
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, app.getResources().getDisplayMetrics()),
                e.paint.getTextSize(), 0.01);
        assertEquals(v.getCurrentTextColor(), e.paint.getColor());
        // Without the banner preference, no rectangle is drawn.
        assertEquals(0, draw(v).getRectPaintHistoryCount());
        // DEBUG is read again on the next candidate bind.
        prefs().edit().putBoolean(Prefs.DEBUG, false).commit();
        show(v, "吃饭");
        assertFalse(Dictionary.DEBUG);
    }

    @Test public void bannerFillsABandBehindTheGloss() throws Throwable {
        prefs().edit().putBoolean(Prefs.BANNER, true).commit();
        ShadowLegacyCanvas c = draw(show(view(), "猫"));
        assertEquals(1, c.getRectPaintHistoryCount());
        // The band ends at the view's 120-pixel bottom, and the text on it is white.
        assertEquals(120, c.getDrawnRect(0).bottom, 0.01);
        assertEquals(Color.WHITE, gloss(c, "cat").paint.getColor());
    }

    @Test public void otherTextIsLeftAloneAndClearsAReusedView() throws Throwable {
        TextView v = show(view(), "吃饭");
        // After the view has shown 吃饭, each string must clear all three tags and draw no gloss.
        // "q" and "" already fail isCandidate.
        for (String other : new String[] {"q", "hello", "12", ""}) {
            show(v, "吃饭");
            show(v, other);
            assertNull(other, v.getTag(R.id.gloss_is_candidate));
            assertNull(other, v.getTag(R.id.gloss_word));
            assertNull(other, v.getTag(R.id.gloss_text));
            assertNull(other, gloss(draw(v), "eat; have a meal"));
        }
    }

    @Test public void disabledTagsAndDrawsNothing() throws Throwable {
        TextView tagged = show(view(), "吃饭");
        prefs().edit().putBoolean(Prefs.ENABLED, false).commit();
        // Tags set while the module was enabled stay on the view, but draw checks ENABLED and
        // skips them, and a new bind tags nothing.
        assertNull(gloss(draw(tagged), "eat; have a meal"));
        assertNull(show(view(), "吃饭").getTag(R.id.gloss_is_candidate));
    }

    @Test public void mtGlossReplacesAComposedOne() throws Throwable {
        MtProvider.autoDownload(prefs(), "zh");
        MtProvider.BG.submit(() -> {}).get();
        // The dictionary's composed gloss is tagged at once. Once MtClient's quiet period passes
        // and both loopers are idle, the MT answer replaces it, and a fresh view then gets that
        // answer from peek.
        TextView v = show(view(), "我不知道");
        assertEquals("I don't know", v.getTag(R.id.gloss_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MtClient.QUIET_MS + 50));
        shadowOf(MtClient.bg.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("I have no idea", v.getTag(R.id.gloss_text));
        assertEquals("I have no idea", show(view(), "我不知道").getTag(R.id.gloss_text));
    }

    @Test public void onlineGlossForAWordTheDictionariesLack() throws Throwable {
        HttpServer server = MyMemoryStandIn.start(0);
        OnlineTranslate.endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/get";
        // MT is off, so only the online path runs for words without a dictionary gloss.
        prefs().edit().putBoolean(Prefs.ONLINE, true).putBoolean(Prefs.MT, false).commit();
        try {
            TextView v = show(view(), "火锅"), rebound = show(view(), "熊猫");
            assertNull(v.getTag(R.id.gloss_text));
            // The view is rebound to 猫 before its 熊猫 answer arrives, so the callback must find
            // gloss_word changed and leave the dictionary's "cat".
            show(rebound, "猫");
            shadowOf(v).clearWasInvalidated();
            // Polls up to 100 times at 50 ms for both answers, idling the main looper between
            // tries.
            for (int i = 0; i < 100 && (v.getTag(R.id.gloss_text) == null || OnlineTranslate.peek("熊猫", "en") == null); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("hot pot", v.getTag(R.id.gloss_text));
            assertTrue(shadowOf(v).wasInvalidated());
            assertEquals("cat", rebound.getTag(R.id.gloss_text));
            // A second view for the same word gets the cached answer without a request.
            assertEquals("hot pot", show(view(), "火锅").getTag(R.id.gloss_text));
        } finally {
            server.stop(0);
        }
    }
}
