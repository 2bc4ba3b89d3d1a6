/*
 * Renders the settings screen in a 400 by 820 dp window with native graphics. Before rendering, it
 * types a sample phrase and waits on MtProvider.BG. It prints each leaf view's id and shown value,
 * and saves a picture of the whole window to target/settings.png.
 */
package io.github.fenvotix.gboardgloss;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start of the settings screen: mvn test -Dtest=SettingsStart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
public class SettingsStart {
    @Test public void start() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.try_input)).setText("我想吃饭");
        MtProvider.BG.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        print((ViewGroup) a.findViewById(android.R.id.content));
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window
        // and not just the content area.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/settings.png");
    }

    /**
     * Walks the view tree depth first. A Spinner is a ViewGroup but prints as one line with its
     * selected item. Any other leaf must be a TextView with an id, or the cast or
     * getResourceEntryName throws.
     */
    static void print(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ViewGroup && !(v instanceof Spinner)) { print((ViewGroup) v); continue; }
            String shown = v instanceof CompoundButton ? ((CompoundButton) v).getText() + ": " + (((CompoundButton) v).isChecked() ? "on" : "off")
                    : v instanceof Spinner ? String.valueOf(((Spinner) v).getSelectedItem())
                    : v instanceof SeekBar ? ((SeekBar) v).getProgress() + " sp"
                    : String.valueOf(((TextView) v).getText());
            System.out.println(v.getResources().getResourceEntryName(v.getId()) + " = " + shown);
        }
    }
}
