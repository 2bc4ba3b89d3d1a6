/*
 * Inside the keyboard process named by MtProvider.GBOARD, hooks TextView so that candidate words
 * get a gloss drawn beneath them. The setText hook calls bind, which decides whether the text is a
 * candidate and looks it up through Dictionary. bind may fill the gloss in later from MtClient or
 * OnlineTranslate. The onDraw hook calls draw, which paints what bind left. The two sides share
 * only the view's three gloss tags and the static prefs, which is set before either hook is
 * installed.
 */
package io.github.fenvotix.gboardgloss;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Xposed entry, loaded into Gboard: a candidate word's TextView is tagged with its gloss when its
 * text is set, and the gloss is drawn along the view's bottom.
 */
public class Hook implements IXposedHookLoadPackage {
    static final String MODULE = "io.github.fenvotix.gboardgloss";
    static XSharedPreferences prefs;
    /** The module's own assets, opened from the first view's context. */
    static Dictionary.Opener opener;
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void log(String m) { XposedBridge.log("GboardGloss: " + m); }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lp) {
        if (!MtProvider.GBOARD.equals(lp.packageName)) return;
        prefs = new XSharedPreferences(MODULE, Prefs.NAME);
        XposedHelpers.findAndHookMethod(TextView.class, "setText", CharSequence.class, TextView.BufferType.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam p) throws Throwable {
                        bind((TextView) p.thisObject, (CharSequence) p.args[0]);
                    }
                });
        XposedHelpers.findAndHookMethod(TextView.class, "onDraw", Canvas.class, new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                draw((TextView) p.thisObject, (Canvas) p.args[0]);
            }
        });
        log("hooked " + lp.packageName);
    }

    /**
     * Built once, under the class lock. The module's assets come from its own package context,
     * because the view's context belongs to the keyboard app. The user glossary is read only here,
     * when the opener is first built.
     */
    static synchronized Dictionary.Opener opener(Context c) throws Exception {
        if (opener == null) {
            opener = c.createPackageContext(MODULE, 0).getAssets()::open;
            Dictionary.loadGlossary(opener, prefs.getString(Prefs.USER_GLOSSARY, null));
        }
        return opener;
    }

    /** Trimmed, 2 to 30 chars, or a single Han, kana or Hangul char. */
    static boolean isCandidate(String w) {
        // "hello" passes the length test, "q" is one Latin char and fails, "猫" is one Han char and
        // passes, and "" fails both tests.
        if (w.length() >= 2 && w.length() <= 30) return true;
        if (w.length() != 1) return false;
        Character.UnicodeScript s = Character.UnicodeScript.of(w.charAt(0));
        return s == Character.UnicodeScript.HAN || s == Character.UnicodeScript.HIRAGANA
                || s == Character.UnicodeScript.KATAKANA || s == Character.UnicodeScript.HANGUL;
    }

    static void bind(TextView v, CharSequence text) throws Exception {
        String w = text == null ? "" : text.toString().trim();
        String lang = prefs.getString(Prefs.LANG, "en");
        String src = isCandidate(w) ? Dictionary.detectPrimary(w) : null;
        if (!prefs.getBoolean(Prefs.ENABLED, true) || src == null || src.equals(lang)) {
            // Views are reused: a key label or any other text must not keep an old gloss.
            v.setTag(R.id.gloss_is_candidate, null);
            v.setTag(R.id.gloss_word, null);
            v.setTag(R.id.gloss_text, null);
            return;
        }
        Dictionary.DEBUG = prefs.getBoolean(Prefs.DEBUG, false);
        String gloss = Dictionary.translate(opener(v.getContext()), w, lang);
        v.setTag(R.id.gloss_is_candidate, Boolean.TRUE);
        // Set before any request goes out, because answers are applied only while this tag still
        // holds the same word, so a view reused for other text keeps its own gloss.
        v.setTag(R.id.gloss_word, w);
        v.setTag(R.id.gloss_text, gloss);
        // MT is tried when the setting is on and the dictionary gave nothing or only a composed
        // gloss. A cached result replaces the tag at once, and the reassigned gloss is what the
        // online step below checks.
        if (prefs.getBoolean(Prefs.MT, true) && (gloss == null || Dictionary.wasComposed(w, lang))) {
            String mt = MtClient.peek(w, lang);
            if (mt != null) v.setTag(R.id.gloss_text, gloss = Dictionary.fitGlossToken(mt, 40));
            else MtClient.request(v.getContext(), v, w, src, lang);
        }
        // A null from peek means there is no answer yet, so a request goes out; an empty cached
        // answer leaves the tag null.
        if (prefs.getBoolean(Prefs.ONLINE, false) && gloss == null) {
            String online = OnlineTranslate.peek(w, lang);
            if (online == null) OnlineTranslate.request(w, src, lang, (word, g) -> {
                if (g != null && word.equals(v.getTag(R.id.gloss_word))) {
                    v.setTag(R.id.gloss_text, g);
                    v.invalidate();
                }
            });
            else if (!online.isEmpty()) v.setTag(R.id.gloss_text, online);
        }
    }

    static void draw(TextView v, Canvas c) {
        Object gloss = v.getTag(R.id.gloss_text);
        // The flag is compared by identity with the Boolean.TRUE that bind stores. Checking
        // ENABLED here keeps tags set before disabling from being drawn.
        if (gloss == null || v.getTag(R.id.gloss_is_candidate) != Boolean.TRUE
                || !prefs.getBoolean(Prefs.ENABLED, true)) return;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, prefs.getInt(Prefs.SIZE, 10),
                v.getResources().getDisplayMetrics()));
        // Uses scrolled coordinates, because onDraw's canvas is shifted by the view's scroll.
        float left = v.getScrollX(), right = left + v.getWidth(), bottom = v.getScrollY() + v.getHeight();
        if (prefs.getBoolean(Prefs.BANNER, false)) {
            paint.setColor(0xE0263238);
            c.drawRect(left, bottom - paint.getFontSpacing(), right, bottom, paint);
            paint.setColor(Color.WHITE);
        } else {
            paint.setColor(v.getCurrentTextColor());
        }
        // The baseline sits one descent above the bottom edge, so descenders stay inside the view.
        c.drawText(gloss.toString(), (left + right) / 2, bottom - paint.descent(), paint);
    }
}
