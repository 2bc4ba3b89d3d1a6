/*
 * Drives the settings screen under Robolectric and checks what it shows, saves and loads again:
 * switches, text size, language, module status, dictionary list, the try box, glossary import and
 * machine-translation model status. The static helpers open a fresh screen, read a view's text,
 * reach the preferences file the screen writes, and set the try input or the language. The screen
 * handles some changes through posted callbacks, so those changes show only after the main looper
 * is idled. For that reason the helpers idle it after opening and after a spinner selection.
 */
package io.github.fenvotix.gboardgloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible. Idling then runs what
     * the screen posted while starting, so callers see its settled state.
     */
    static SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE);
    }

    static void type(Activity a, String s) {
        ((EditText) a.findViewById(R.id.try_input)).setText(s);
    }

    /**
     * The spinner position is the code's index in Dictionary.LANGS. Its selection callback arrives
     * only once the looper is idled.
     */
    static void pickLanguage(Activity a, String code) {
        ((Spinner) a.findViewById(R.id.langs)).setSelection(java.util.Arrays.asList(Dictionary.LANGS).indexOf(code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void showsSavesAndShowsAgainEachSetting() {
        SettingsActivity a = open();
        int[] ids = {R.id.enable, R.id.banner, R.id.debug, R.id.mt, R.id.wifi_only, R.id.online};
        String[] keys = {Prefs.ENABLED, Prefs.BANNER, Prefs.DEBUG, Prefs.MT, Prefs.WIFI_ONLY, Prefs.ONLINE};
        // These line up with ids and keys by index. For example, the fourth switch, R.id.mt,
        // starts on, so one click must store false under Prefs.MT.
        boolean[] defaults = {true, false, false, true, true, false};
        for (int i = 0; i < ids.length; i++) {
            Switch s = a.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], s.isChecked());
            s.performClick();
            assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
        }
        assertEquals(10, ((SeekBar) a.findViewById(R.id.size)).getProgress());
        ((SeekBar) a.findViewById(R.id.size)).setProgress(16);
        pickLanguage(a, "de");
        assertEquals(16, prefs().getInt(Prefs.SIZE, 0));
        assertEquals("de", prefs().getString(Prefs.LANG, null));

        // A second screen must load each flipped switch, the size and the language from
        // preferences. "de" is at index 3 of Dictionary.LANGS, and the spinner shows the
        // language's name rather than its code.
        SettingsActivity again = open();
        for (int i = 0; i < ids.length; i++)
            assertEquals(keys[i], !defaults[i], ((Switch) again.findViewById(ids[i])).isChecked());
        assertEquals(16, ((SeekBar) again.findViewById(R.id.size)).getProgress());
        assertEquals(3, ((Spinner) again.findViewById(R.id.langs)).getSelectedItemPosition());
        assertEquals("German", ((Spinner) again.findViewById(R.id.langs)).getSelectedItem());
    }

    @Test public void statusTellsWhetherTheModuleIsActive() {
        // Android refuses MODE_WORLD_READABLE unless LSPosed allows it, as it does for old targets; it
        // checks the mode only when the process first opens the file, so later screens keep the answer.
        SettingsActivity.active = null;
        // At the application's default target level the mode is refused. So the first screen, its
        // recreated copy and a later screen all report not active.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertTrue(text(c.get(), R.id.status).contains("not active"));
        assertTrue(text(c.recreate().get(), R.id.status).contains("not active"));
        assertTrue(text(open(), R.id.status).contains("not active"));

        // A new process, in which the framework allows the mode.
        SettingsActivity.active = null;
        // Resetting ShadowContextImpl and clearing active stand for the new process. Target level
        // 23 is below 24, the level from which Android throws SecurityException for
        // MODE_WORLD_READABLE.
        ShadowContextImpl.reset();
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 23;
        assertEquals("Module active", text(open(), R.id.status));
    }

    /**
     * Direct dictionaries show as source → target with file name and entry count. A language with
     * no direct file to the chosen target is reached via en, and the target itself gets no line.
     */
    @Test public void dictionariesLineListsDirectAndPivotDictionaries() {
        SettingsActivity a = open();
        String en = text(a, R.id.dict);
        assertTrue(en, en.contains("zh → en: zh_en.tsv (162 entries)"));
        assertTrue(en, en.contains("ru → en: ru_en.tsv (46 entries)"));
        pickLanguage(a, "de");
        String de = text(a, R.id.dict);
        assertTrue(de, de.contains("en → de: en_de.tsv (46 entries)"));
        assertTrue(de, de.contains("zh → de via en"));
        assertFalse(de, de.contains("de → de"));
    }

    @Test public void tryBoxGlossesIntoTheChosenLanguage() {
        SettingsActivity a = open();
        type(a, "我想吃饭");
        assertEquals("I want to eat", text(a, R.id.try_out));
        pickLanguage(a, "de");
        type(a, "猫");
        assertEquals("Katze", text(a, R.id.try_out));
        type(a, "xyzzy");
        assertEquals("—", text(a, R.id.try_out));
        type(a, "  ");
        assertEquals("", text(a, R.id.try_out));
    }

    static void importGlossary(SettingsActivity a, String content) throws Exception {
        File f = File.createTempFile("glossary", ".tsv");
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        a.findViewById(R.id.import_glossary).performClick();
        ShadowActivity sa = shadowOf(a);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("text/*", pick.getType());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test public void importedGlossaryWinsUntilCleared() throws Exception {
        SettingsActivity a = open();
        assertEquals("Glossary: 4 built-in, 0 imported entries", text(a, R.id.glossary_status));
        type(a, "猫");
        assertEquals("cat", text(a, R.id.try_out));
        // The # line is not counted, so 2 entries import, and 猫 overrides the built-in cat. The
        // try output changes without retyping, and the text is saved verbatim, so a later screen
        // finds 2 entries again.
        importGlossary(a, "# mine\n猫\tkitty\n微信\tWeixin\n");
        assertEquals("Glossary: 4 built-in, 2 imported entries", text(a, R.id.glossary_status));
        assertEquals("kitty", text(a, R.id.try_out));
        assertEquals("# mine\n猫\tkitty\n微信\tWeixin\n", prefs().getString(Prefs.USER_GLOSSARY, null));
        type(a, "微信");
        assertEquals("Weixin", text(a, R.id.try_out));
        assertTrue(text(open(), R.id.glossary_status).endsWith("2 imported entries"));

        // Clearing removes the saved key and the imported entries, so 微信 falls back to the
        // built-in WeChat.
        a.findViewById(R.id.clear_glossary).performClick();
        assertEquals("Glossary: 4 built-in, 0 imported entries", text(a, R.id.glossary_status));
        assertEquals("WeChat", text(a, R.id.try_out));
        assertFalse(prefs().contains(Prefs.USER_GLOSSARY));
    }

    @Test public void emptyOrMalformedGlossaryImportsNothing() throws Exception {
        SettingsActivity a = open();
        importGlossary(a, "");
        assertEquals("Glossary: 4 built-in, 0 imported entries", text(a, R.id.glossary_status));
        // A line with no tab, an empty key or an empty value gives no entry, and an empty file
        // gives none at all.
        importGlossary(a, "no tab here\n\tempty key\nempty value\t\n");
        assertEquals("Glossary: 4 built-in, 0 imported entries", text(a, R.id.glossary_status));
        a.findViewById(R.id.clear_glossary).performClick();
    }

    @Test public void downloadButtonFetchesModelsAndStatusLineShowsThem() throws Exception {
        SettingsActivity a = open();
        MtProvider.BG.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        String s = text(a, R.id.mt_status);
        assertTrue(s, s.startsWith("MT: no status yet\nModels on the device: [") && s.contains("en"));
        pickLanguage(a, "ja");
        a.findViewById(R.id.mt_download).performClick();
        MtProvider.BG.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        s = text(a, R.id.mt_status);
        assertTrue(s, s.contains("ja") && s.contains("zh"));

        // A status saved in preferences is shown by a new screen after "MT: ", followed by an
        // opening parenthesis.
        MtProvider.status(prefs(), "nomodel zh>ko");
        s = text(open(), R.id.mt_status);
        assertTrue(s, s.startsWith("MT: nomodel zh>ko ("));
    }
}
