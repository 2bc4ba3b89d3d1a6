/*
 * Renders a row of keyboard candidates to target/keyboard.png and prints each word's gloss, rather
 * than asserting anything. It plays the user on SettingsActivity, the Xposed framework by loading
 * the entry named in xposed_init, and the keyboard by setting text through the hooked setText. It
 * then pumps the loopers so the MT and online answers can land, and draws every view through the
 * hooked onDraw into its own column. NATIVE graphics mode makes the bitmap hold real pixels.
 */
package io.github.fenvotix.gboardgloss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;

import mymemory.MyMemoryStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's start of the keyboard: plays the Xposed framework and Gboard. mvn test -Dtest=KeyboardStart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardStart {
    /**
     * "q" is a single Latin letter, so isCandidate rejects it and its view stays unglossed.
     */
    static final String[] WORDS = {"你好", "我想吃饭", "火锅", "微信", "q", "猫"};
    static final int W = 200, H = 110;

    @Test public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer myMemory = MyMemoryStandIn.start(0);
        OnlineTranslate.endpoint = "http://127.0.0.1:" + myMemory.getAddress().getPort() + "/get";
        // The user's part: ONLINE on and the MT models downloaded on the settings screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click flips the ONLINE switch from its default off to on, and bindSwitch's listener
        // saves it. The MT switch already defaults to on.
        settings.findViewById(R.id.online).performClick();
        settings.findViewById(R.id.mt_download).performClick();
        // Waits on an empty task on MtProvider.BG, as the tests do, before any request needs the
        // models.
        MtProvider.BG.submit(() -> {}).get();

        // The framework's part: load the entry named in xposed_init into Gboard.
        String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine().trim();
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = MtProvider.GBOARD;
        ((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance()).handleLoadPackage(lp);

        // Gboard's part: a row of candidate views, their text set through the hooked setText.
        Method setText = TextView.class.getDeclaredMethod("setText", CharSequence.class, TextView.BufferType.class);
        Method onDraw = TextView.class.getDeclaredMethod("onDraw", Canvas.class);
        TextView[] row = new TextView[WORDS.length];
        for (int i = 0; i < WORDS.length; i++) {
            row[i] = new TextView(app);
            row[i].setLayoutParams(new ViewGroup.LayoutParams(W, H));
            // Top gravity keeps the word at the top and leaves the bottom band for the gloss.
            row[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            row[i].setTextSize(22);
            row[i].setTextColor(Color.BLACK);
            row[i].measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
            row[i].layout(0, 0, W, H);
            XposedBridge.invokeHooked(setText, row[i], WORDS[i], TextView.BufferType.NORMAL);
        }
        // Each of the forty rounds advances the main looper by 100 ms and sleeps 50 ms of real
        // time for the HTTP server's thread. MtClient.bg is checked for null before it is idled.
        for (int i = 0; i < 40; i++) {   // the MT and online glosses arrive
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (MtClient.bg != null) shadowOf(MtClient.bg.getLooper()).idle();
            Thread.sleep(50);
        }
        myMemory.stop(0);

        Bitmap b = Bitmap.createBitmap(W * WORDS.length, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFFE8EAED);
        for (int i = 0; i < WORDS.length; i++) {
            System.out.println(WORDS[i] + " → " + row[i].getTag(R.id.gloss_text));
            // Each view draws at x = i * W, and restore undoes the shift before the next view.
            c.save();
            c.translate(i * W, 0);
            XposedBridge.invokeHooked(onDraw, row[i], c);
            c.restore();
        }
        // The path is relative to the working directory, which for a Maven run is the project
        // root.
        try (FileOutputStream out = new FileOutputStream("target/keyboard.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/keyboard.png");
    }
}
