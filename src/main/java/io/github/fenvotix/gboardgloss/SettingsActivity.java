/*
 * Settings screen in the module's own app. Each control writes the preference it shows, and the
 * hook in the keyboard process reads the same file through XSharedPreferences. onCreate opens the
 * preferences, binds the controls, then fills the dictionary, glossary and MT panels. The language
 * spinner and the try box refresh the dictionary list and the sample translation. The loaded
 * glossary lives in Dictionary's static state in this process only, so the glossary handlers
 * reload it here, while the hook reads USER_GLOSSARY only when it builds its opener.
 */
package io.github.fenvotix.gboardgloss;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeSet;

/** The app's screen: the module's settings, its dictionaries, glossary and MT models. */
public class SettingsActivity extends Activity {
    /**
     * Request code for the document picker, checked again in onActivityResult.
     */
    static final int PICK_GLOSSARY = 1;
    /**
     * Whether the module is active, decided the first time that the screen opens the file in this process:
     * Android checks the mode only when it first opens a file, and LSPosed's grant changes only with a new process.
     */
    static Boolean active;
    SharedPreferences prefs;
    Dictionary.Opener opener;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.settings);
        opener = getAssets()::open;
        try {
            // LSPosed lets an active module's file be world-readable, so that the hook can read it.
            prefs = getSharedPreferences(Prefs.NAME, Boolean.FALSE.equals(active) ? MODE_PRIVATE : MODE_WORLD_READABLE);
            // Success is recorded only on the first open. Once active is false, the mode chosen
            // above stays MODE_PRIVATE for the rest of the process, so the exception is not raised
            // again.
            if (active == null) active = true;
        } catch (SecurityException e) {
            prefs = getSharedPreferences(Prefs.NAME, MODE_PRIVATE);
            active = false;
        }
        text(R.id.status, active ? "Module active"
                : "Module not active: enable it in LSPosed with Gboard in its scope");
        bindSwitch(R.id.enable, Prefs.ENABLED, true);
        bindSwitch(R.id.banner, Prefs.BANNER, false);
        bindSwitch(R.id.debug, Prefs.DEBUG, false);
        bindSwitch(R.id.mt, Prefs.MT, true);
        bindSwitch(R.id.wifi_only, Prefs.WIFI_ONLY, true);
        bindSwitch(R.id.online, Prefs.ONLINE, false);

        SeekBar size = findViewById(R.id.size);
        // The value is set before the listener is attached, so showing it writes nothing. The
        // default 10 matches the one draw uses.
        size.setProgress(prefs.getInt(Prefs.SIZE, 10));
        size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int sp, boolean user) {
                prefs.edit().putInt(Prefs.SIZE, sp).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        Spinner langs = findViewById(R.id.langs);
        // A stored language missing from LANGS gives index -1, which max turns into the first
        // entry.
        langs.setSelection(Math.max(0, Arrays.asList(Dictionary.LANGS).indexOf(lang())));
        langs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // pos indexes Dictionary.LANGS directly, so the spinner's entries are expected in
                // LANGS order.
                prefs.edit().putString(Prefs.LANG, Dictionary.LANGS[pos]).apply();
                showDicts();
                showTry();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        ((EditText) findViewById(R.id.try_input)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { showTry(); }
        });

        // Loads the saved glossary into this process's Dictionary, so the try box and the counts
        // reflect it.
        Dictionary.loadGlossary(opener, prefs.getString(Prefs.USER_GLOSSARY, null));
        showGlossary();
        findViewById(R.id.import_glossary).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*"),
                PICK_GLOSSARY));
        findViewById(R.id.clear_glossary).setOnClickListener(v -> setGlossary(null));
        findViewById(R.id.mt_download).setOnClickListener(v -> {
            // Asks for models for "zh" and the chosen target language, then refreshes the status
            // panel.
            MtProvider.autoDownload(prefs, "zh", lang());
            showMt();
        });
        showDicts();
        showMt();
    }

    String lang() { return prefs.getString(Prefs.LANG, "en"); }

    void text(int id, CharSequence s) { ((TextView) findViewById(id)).setText(s); }

    void bindSwitch(int id, String key, boolean def) {
        Switch s = findViewById(id);
        s.setChecked(prefs.getBoolean(key, def));
        s.setOnCheckedChangeListener((b, on) -> prefs.edit().putBoolean(key, on).apply());
    }

    /** Each other language's dictionary into the chosen one, direct or through English. */
    void showDicts() {
        // For each source language, a direct file is listed with loadedVia and its size. Otherwise
        // a route through en is listed when both halves exist. For example, with target "zh" and
        // source "de", which has no direct file, the second branch gives "de → zh via en". Sources
        // with neither are left out.
        String t = lang();
        StringBuilder sb = new StringBuilder();
        for (String l : Dictionary.LANGS) {
            if (l.equals(t)) continue;
            if (Dictionary.has(opener, l, t)) {
                sb.append(l).append(" → ").append(t).append(": ").append(Dictionary.loadedVia(opener, l, t))
                        .append(" (").append(Dictionary.size(opener, l, t)).append(" entries)\n");
            } else if (Dictionary.has(opener, l, "en") && Dictionary.has(opener, "en", t)) {
                sb.append(l).append(" → ").append(t).append(" via en\n");
            }
        }
        text(R.id.dict, sb.length() == 0 ? "no dictionaries" : sb.toString().trim());
    }

    void showTry() {
        String in = ((EditText) findViewById(R.id.try_input)).getText().toString();
        // Blank input skips the lookup and shows nothing, and a null translation shows a dash.
        // translate receives the untrimmed text.
        String out = in.trim().isEmpty() ? "" : Dictionary.translate(opener, in, lang());
        text(R.id.try_out, out == null ? "—" : out);
    }

    void showGlossary() {
        text(R.id.glossary_status, "Glossary: " + Dictionary.glossaryBuiltinCount() + " built-in, "
                + Dictionary.glossaryUserCount() + " imported entries");
    }

    /** Saves, loads and shows the imported glossary; null clears it. */
    void setGlossary(String userText) {
        SharedPreferences.Editor e = prefs.edit();
        (userText == null ? e.remove(Prefs.USER_GLOSSARY) : e.putString(Prefs.USER_GLOSSARY, userText)).apply();
        Dictionary.loadGlossary(opener, userText);
        // Cleared after the reload, so translations cached with the old glossary are not served
        // again.
        Dictionary.clearTransCache();
        showGlossary();
        showTry();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != PICK_GLOSSARY || result != RESULT_OK || data == null || data.getData() == null) return;
        // The parsed file's bytes are decoded as UTF-8 and stored as the glossary text. An
        // IOException shows its message in the glossary status.
        try {
            // parse reads the whole file and closes it.
            setGlossary(new String(Dictionary.parse(getContentResolver().openInputStream(data.getData())).data,
                    StandardCharsets.UTF_8));
        } catch (IOException e) {
            text(R.id.glossary_status, "Import failed: " + e.getMessage());
        }
    }

    /** The provider's last status, then the models on the device, asked off the main thread. */
    void showMt() {
        String status = prefs.getString(Prefs.MT_STATUS, null);
        // The timestamp defaults to 0 but is shown only when a status exists.
        String head = status == null ? "MT: no status yet" : "MT: " + status + " ("
                + DateFormat.getDateTimeInstance().format(new Date(prefs.getLong(Prefs.MT_STATUS_AT, 0))) + ")";
        text(R.id.mt_status, head);
        // The model list is gathered on MtProvider.BG and shown through runOnUiThread, since views
        // are touched only on the main thread. The TreeSet sorts the list and drops duplicates,
        // and head stays as the first line.
        MtProvider.BG.execute(() -> {
            TreeSet<String> models = new TreeSet<>(MtProvider.downloadedModels(true));
            runOnUiThread(() -> text(R.id.mt_status, head + "\nModels on the device: " + models));
        });
    }
}
