/*
 * Translates short text (at most 30 chars) between languages. Dictionaries are sorted
 * tab-separated assets, each loaded whole into memory and binary-searched by byte order, with an
 * optional glossary that overrides them. translate detects candidate source languages from Unicode
 * scripts and checks an LRU result cache and the glossary. For each candidate it then tries a
 * direct dictionary, or pivots through English. For CJK sources, an exact miss falls back to the 不
 * potential form and then to a cost-based segmentation whose segment glosses are stitched into an
 * English phrase. All state is static and shared; translate, get, loadGlossary and wasComposed are
 * synchronized on the class.
 */
package io.github.fenvotix.gboardgloss;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class Dictionary {
    /**
     * When true, segmentCompose prints its chosen segments to standard error.
     */
    static boolean DEBUG = false;
    /**
     * Supplies asset streams by relative path, such as dicts/zh_en.tsv.gz or glossary.tsv; an
     * exception from open is treated as the asset being absent.
     */
    public interface Opener { InputStream open(String assetPath) throws IOException; }

    public static final String[] LANGS = {"en","zh","ja","de","fr","es","ru"};

    /**
     * Loaded dictionaries keyed by source_target, e.g. zh_en; nothing evicts them, so each file's
     * bytes stay in memory once loaded.
     */
    private static final HashMap<String, DictIndex> cache = new HashMap<>();
    /**
     * Pair keys whose assets could not be opened or parsed; nothing removes entries, so a failed
     * pair is not retried.
     */
    private static final Set<String> missing = new HashSet<>();

    private static final int MAX_TRANS_CACHE = 4096;
    /**
     * Access order (third constructor argument true) plus removeEldestEntry makes this an LRU
     * cache: each get refreshes an entry, and the insertion that passes 4096 drops the least
     * recently used one. Keys are text, tab, target; values are results or NONE.
     */
    private static final LinkedHashMap<String, String> transCache =
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                    return size() > MAX_TRANS_CACHE;
                }
            };

    /**
     * Loads pair a→b at most once, compressed asset first and plain .tsv second. Any failure in
     * the gzip path, including a corrupt stream after a successful open, falls back to the plain
     * asset. Failure of both records the key in missing and returns null.
     */
    static synchronized DictIndex get(Opener fopen, String a, String b) {
        String key = a + "_" + b;
        DictIndex idx = cache.get(key);
        if (idx != null) return idx;
        if (missing.contains(key)) return null;
        InputStream in = null;
        String src = null;
        try {
            in = fopen.open("dicts/" + key + ".tsv.gz");
            // Set only after open returns, so source names the variant that actually opened.
            src = key + ".tsv.gz";
            idx = parse(new GZIPInputStream(new BufferedInputStream(in, 65536)));
        } catch (Throwable gz) {
            // parse closes the stream itself, but if GZIPInputStream's constructor threw before
            // parse was reached, only this close releases it.
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try {
                in = fopen.open("dicts/" + key + ".tsv");
                src = key + ".tsv";
                idx = parse(new BufferedInputStream(in, 65536));
            } catch (Throwable e) {
                missing.add(key); return null;
            }
        }
        try {
            idx.source = src;
            cache.put(key, idx);
            return idx;
        } catch (Throwable e) { missing.add(key); return null; }
    }

    /**
     * Reads the whole stream into one array and records where each line starts: offsets[k] is the
     * byte after the k-th newline. So "a\tb\nc\td\n" gives 8 bytes, lineCount 2 and offsets
     * {0,4,8}. lineCount counts newline bytes, so findRaw searches only lines ending in '\n'.
     * try-with-resources closes the stream on return or failure.
     */
    static DictIndex parse(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4 * 1024 * 1024);
            byte[] buf = new byte[65536];
            int n;
            while ((n = input.read(buf)) > 0) bos.write(buf, 0, n);
            DictIndex d = new DictIndex();
            d.data = bos.toByteArray();
            int lines = 0;
            // The first pass sizes offsets exactly; the second fills it.
            for (byte x : d.data) if (x == '\n') lines++;
            d.offsets = new int[lines + 1];
            d.offsets[0] = 0;
            int li = 1;
            for (int i = 0; i < d.data.length; i++)
                if (d.data[i] == '\n' && li <= lines) d.offsets[li++] = i + 1;
            d.lineCount = lines;
            return d;
        }
    }

    /**
     * has, size and loadedVia each load through get, so calling any of them warms the cache.
     */
    public static boolean has(Opener f, String a, String b) { return get(f, a, b) != null; }
    public static int size(Opener f, String a, String b) {
        DictIndex d = get(f, a, b); return d == null ? 0 : d.lineCount;
    }
    public static String loadedVia(Opener f, String a, String b) {
        DictIndex d = get(f, a, b); return d == null ? null : d.source;
    }

    /**
     * Phrase overrides consulted before dictionaries, by glossaryLookup for English targets and
     * per segment by segmentCompose; user lines overwrite built-in ones with the same key.
     */
    private static final HashMap<String, String> glossary = new HashMap<>();
    private static boolean glossaryLoaded = false;
    /**
     * Counts of accepted lines per source, not distinct keys; a repeated key is counted each time
     * it is put.
     */
    private static int glossaryBuiltin = 0, glossaryUser = 0;

    public static int glossaryBuiltinCount() { return glossaryBuiltin; }
    public static int glossaryUserCount()    { return glossaryUser; }

    /**
     * Rebuilds the glossary from the asset glossary.tsv, then from userText in the same format, so
     * user entries win on equal keys. The asset is skipped when fopen is null or it fails.
     * glossaryLoaded is set before loading, so even a failed load stops translate from loading
     * again. transCache is not touched, so results cached earlier are returned until
     * clearTransCache runs.
     */
    public static synchronized void loadGlossary(Opener fopen, String userText) {
        glossary.clear();
        glossaryBuiltin = 0;
        glossaryUser = 0;
        glossaryLoaded = true;
        if (fopen != null) {
            try (InputStream in = fopen.open("glossary.tsv")) {
                glossaryBuiltin = mergeGlossaryStream(in, glossary);
            } catch (Throwable ignored) {}
        }
        if (userText != null && !userText.isEmpty()) {
            glossaryUser = mergeGlossaryStream(
                    new ByteArrayInputStream(userText.getBytes(StandardCharsets.UTF_8)),
                    glossary);
        }
    }

    /**
     * Each line is trimmed; blank lines and lines starting with # are skipped. The text before the
     * first tab is the key and the rest is the value, both trimmed, so "foo\tbar baz" adds foo→bar
     * baz. Lines with no tab or an empty side are ignored. A read error ends the merge but keeps
     * entries added so far. Returns the number of lines put, overwrites included.
     */
    static int mergeGlossaryStream(InputStream in, Map<String, String> out) {
        int added = 0;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = r.readLine()) != null) {
                ln = ln.trim();
                if (ln.isEmpty() || ln.startsWith("#")) continue;
                int t = ln.indexOf('\t');
                if (t <= 0) continue;
                String k = ln.substring(0, t).trim();
                String v = ln.substring(t + 1).trim();
                if (!k.isEmpty() && !v.isEmpty()) { out.put(k, v); added++; }
            }
        } catch (Throwable ignored) {}
        return added;
    }

    /**
     * Returns the entry without its last tab-separated field, the cost read by costOf: "eat;
     * dine\t12" gives "eat; dine". An entry with no tab is returned whole.
     */
    static String find(DictIndex d, String word) {
        String s = findRaw(d, word);
        if (s == null) return null;
        int t = s.lastIndexOf('\t');
        return t >= 0 ? s.substring(0, t) : s;
    }

    /**
     * Parses the field after the last tab as a segmentation cost, e.g. 12 for "eat\t12". Returns
     * -1 when there is no tab or the field is not an integer; segmentCompose turns -1 into 120.
     */
    static int costOf(String s) {
        int t = s.lastIndexOf('\t');
        if (t < 0) return -1;
        try { return Integer.parseInt(s.substring(t + 1).trim()); }
        catch (Exception e) { return -1; }
    }

    /**
     * Binary search over lines by first column, comparing the UTF-8 bytes of word as unsigned
     * values. The tab acts as a terminator below every byte, so the file must be sorted by key in
     * unsigned byte order, with a prefix before its extensions. Keys match exactly, with no case
     * folding or trimming. Returns everything after the key's tab up to the newline or end of
     * data.
     */
    static String findRaw(DictIndex d, String word) {
        byte[] key = word.getBytes(StandardCharsets.UTF_8);
        int lo = 0, hi = d.lineCount - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int off = d.offsets[mid];
            int fk = 0;
            int cmp = 0;
            while (true) {
                // Key end and field end both map to -1, so they sort before any byte. Comparing
                // "ab" with line "abc\t..." stops at the third byte with 99 - (-1) = 100, so the
                // search moves to earlier lines.
                int fc = d.data[off + fk] & 0xff; if (fc == '\t') fc = -1;
                int kc = fk < key.length ? (key[fk] & 0xff) : -1;
                if (fc == -1 && kc == -1) { cmp = 0; break; }
                if (fc != kc) { cmp = fc - kc; break; }
                fk++;
            }
            if (cmp == 0) {
                // On a match the field ended exactly at key.length, so the tab sits there and the
                // value starts one byte later.
                int s = off + key.length + 1;
                int e = s;
                while (e < d.data.length && d.data[e] != '\n') e++;
                return new String(d.data, s, e - s, StandardCharsets.UTF_8);
            }
            if (cmp < 0) lo = mid + 1; else hi = mid - 1;
        }
        return null;
    }

    /**
     * Reduces a gloss to one short phrase for pivot results. It keeps the text before the first
     * ';', then before the first '/', drops a leading "to " and parenthesised parts, and fits to
     * 24 chars. "to eat (a meal); to dine" becomes "eat".
     */
    static String cleanGloss(String g) {
        if (g == null) return null;
        int semi = g.indexOf(';');
        if (semi >= 0) g = g.substring(0, semi);
        int sl = g.indexOf('/');
        String head = (sl >= 0 ? g.substring(0, sl) : g).trim();
        if (head.regionMatches(true, 0, "to ", 0, 3))
            head = head.substring(3).trim();
        head = head.replaceAll("\\s*\\([^)]*\\)", "").trim();
        return fitGlossToken(head, 24);
    }

    /** Fits a gloss into max chars, cutting at a word/segment boundary where possible. */
    public static String fitGlossToken(String tok, int max) {
        if (tok == null) return null;
        // Whitespace runs collapse to one space before measuring, so length is counted on the
        // normalised text.
        tok = tok.trim().replaceAll("\\s+", " ");
        if (tok.isEmpty()) return null;
        if (tok.length() <= max) return tok;
        // Only separators at index max/3 (at least 4) or later count. With max 24 and "make a
        // mountain out of a molehill" (33 chars), the scan starts at index 24, finds a space and
        // returns "make a mountain out of a…", 25 chars including the ellipsis.
        int target = Math.max(4, max / 3);
        int cut = -1;
        for (int i = Math.min(max, tok.length() - 1); i >= target; i--) {
            char c = tok.charAt(i);
            if (c == ' ' || c == '·' || c == '/' || c == ',') { cut = i; break; }
        }
        // With no separator in range this is a hard cut at max with no ellipsis; cut is either -1
        // or at least target, so only the not-found case reaches here.
        if (cut <= 0) return tok.substring(0, max).trim();
        String out = tok.substring(0, cut).trim();
        // A trailing middle dot would otherwise sit right before the ellipsis.
        if (out.endsWith("·")) out = out.substring(0, out.length() - 1).trim();
        return out.isEmpty() ? null : out + "…";
    }

    /**
     * Cleans the gloss and prefixes "not " unless it already starts with it, case-insensitively:
     * "to like" gives "not like".
     */
    static String negateEn(String g) {
        g = cleanGloss(g);
        if (g == null) return null;
        if (g.regionMatches(true, 0, "not ", 0, 4)) return g;
        return "not " + g;
    }

    /**
     * Two-char pronouns come first, so stripLeadingPronoun removes 我们 whole rather than only 我.
     */
    private static final String[] PRONOUNS = {"我们","你们","他们","她们","它们","咱们","我","你","他","她","它","您","咱"};

    /**
     * Returns w minus its leading pronoun, or null when none matches or w is only the pronoun.
     */
    static String stripLeadingPronoun(String w) {
        for (String p : PRONOUNS) {
            if (w.startsWith(p) && w.length() > p.length())
                return w.substring(p.length());
        }
        return null;
    }

    /**
     * For words of two or more chars starting with 不 or 没, looks up the remainder and negates its
     * gloss; otherwise, or when the remainder has no entry, returns null.
     */
    static String findNegation(DictIndex d, String w) {
        if (w.length() < 2) return null;
        char p = w.charAt(0);
        if (p != '不' && p != '没') return null;
        String base = find(d, w.substring(1));
        if (base == null) return null;
        return negateEn(base);
    }

    /**
     * Null or empty counts as weak; otherwise only the first char of ch is tested.
     */
    static boolean isWeakHeadChar(String ch) {
        if (ch == null || ch.isEmpty()) return true;
        return WEAK_HEAD.indexOf(ch.charAt(0)) >= 0;
    }

    /**
     * Scores a raw gloss. Empty scores -1, and 100 when short4 is false. With short4, a gloss
     * without '·' scores 40. A head·tail gloss with both parts scores 30, but -1 when a part is
     * empty, or when w has 3+ chars and a weak first char.
     */
    static int scoreGloss(String w, String raw, boolean short4) {
        if (raw == null || raw.isEmpty()) return -1;
        if (!short4) return 100;
        int mid = raw.indexOf('·');
        if (mid < 0) return 40;
        String head = raw.substring(0, mid).trim();
        String tail = raw.substring(mid + 1).trim();
        if (head.isEmpty() || tail.isEmpty()) return -1;
        if (w.length() >= 3 && isWeakHeadChar(w) && head.length() <= 12) return -1;
        if (w.length() >= 3 && isWeakHeadChar(w)) return -1;
        return 30;
    }

    /** Display form of a dictionary entry; optionally appends a short second sense. */
    static String displayGloss(String raw, boolean chinese) {
        if (raw == null) return null;
        // Senses split on "; " exactly, so a bare ';' stays inside a sense. If the first sense
        // strips to nothing the result is null, even when later senses exist.
        String[] senses = raw.split("; ");
        String best = stripTo(senses[0]);
        if (best == null) return null;
        // Long idiom-like first sense: prefer a shorter later sense.
        if (best.length() > 20 && senses.length > 1 && isIdiomLike(senses)) {
            // Only senses 1 to 3 are tried; a replacement needs 4+ chars and must be shorter than
            // the current best, so the shortest such sense wins.
            for (int i = 1; i < senses.length && i < 4; i++) {
                String s = stripTo(senses[i]);
                if (s != null && s.length() >= 4 && s.length() < best.length()) best = s;
            }
        }
        // Chinese mode appends the second sense to a short first one. "to eat; to have a meal"
        // gives best "eat" (3) and second "have a meal" (11); 3 + 11 + 2 = 16 <= 22, so the result
        // is "eat; have a meal".
        if (chinese && senses.length > 1 && best.length() <= 10) {
            String second = stripTo(senses[1]);
            if (second != null && !second.equalsIgnoreCase(best)
                    && best.length() + second.length() + 2 <= 22)
                best = best + "; " + second;
        }
        return fitGlossToken(best, 24);
    }

    /**
     * True when the first raw sense is not a "to " verb or has more than five space-separated
     * words.
     */
    static boolean isIdiomLike(String[] senses) {
        return !senses[0].startsWith("to ") || senses[0].split(" ").length > 5;
    }

    /**
     * Unlike cleanGloss this does not cut at ';', since callers pass single senses. Parentheses go
     * before the "to " check, so "(lit.) to go" becomes "go". An empty result gives null.
     */
    static String stripTo(String gl) {
        if (gl == null) return null;
        int sl = gl.indexOf('/');
        String g = (sl >= 0 ? gl.substring(0, sl) : gl);
        g = g.replaceAll("\\s*\\([^)]*\\)", "").trim();
        if (g.regionMatches(true, 0, "to ", 0, 3)) g = g.substring(3).trim();
        return g.isEmpty() ? null : g;
    }

    static String segGloss(DictIndex d, String w) { return segGloss(d, w, false); }

    /**
     * A FUNC entry wins outright; it can be the empty string for words that add no English.
     * Otherwise the head sense is the first one, or with wantVerb the first "to " sense. The head
     * is tried at up to 16 chars, then every sense in order at 16, then the head again at up to
     * 22. Null means no entry or no sense short enough.
     */
    static String segGloss(DictIndex d, String w, boolean wantVerb) {
        String fw = FUNC.get(w);
        if (fw != null) return fw;
        String raw = find(d, w);
        if (raw == null) return null;
        String[] sf = raw.split("; ");
        String head = sf[0];
        if (wantVerb && !head.startsWith("to ")) {
            for (String s : sf) if (s.startsWith("to ")) { head = s; break; }
        }
        String g = shortSense(head);
        if (g != null && g.length() <= 16) return g;
        for (String s : sf) { g = shortSense(s); if (g != null && g.length() <= 16) return g; }
        g = shortSense(head);
        if (g != null && g.length() <= 22) return g;
        return null;
    }
    /**
     * stripTo, then keeps the text before the first ", ": "to run, to jog" gives "run".
     */
    static String shortSense(String s) {
        String g = stripTo(s);
        if (g == null) return null;
        int c = g.indexOf(", ");
        return c > 0 ? g.substring(0, c) : g;
    }

    static boolean isParticle(String w) {
        return w.length() == 1 && PARTICLES.indexOf(w.charAt(0)) >= 0;
    }

    /**
     * Negates an English gloss according to the negator neg. Glosses already starting with "not "
     * or "no " pass through unchanged, and 别 gives "don't X". Under 不, a "be X" gloss gives "not
     * X". Under 没, "have" gives "not have" and a few listed nouns take "no". Examples: negate("be
     * happy", '不') is "not happy"; negate("time", '没') is "no time".
     */
    static String negate(String g, char neg) {
        if (g == null || g.isEmpty()) return null;
        String lo = g.toLowerCase(Locale.ROOT);
        if (lo.startsWith("not ") || lo.startsWith("no ")) {
        } else if (neg == '别') g = "don't " + g;
        else if (lo.startsWith("be ") && neg != '没') g = "not " + g.substring(3);
        else if (neg == '没') {
            if (lo.equals("have")) g = "not have";
            else if (lo.equals("time") || lo.equals("money") || lo.equals("problem") ||
                     lo.equals("way") || lo.equals("matter") || lo.equals("meaning") ||
                     lo.equals("method")) g = "no " + g;
            else g = "not " + g;
        } else g = "not " + g;
        return g;
    }

    /**
     * An exact entry is shown in Chinese mode whatever the language. Failing that, with short4 and
     * a leading negator, a remainder that has an entry gets its verb-preferring segment gloss
     * negated. The result is null if that gloss is null or empty.
     */
    static String findWhole(DictIndex d, String w, boolean short4) {
        String wg = find(d, w);
        if (wg != null) return displayGloss(wg, true);
        if (short4 && w.length() >= 2) {
            char p = w.charAt(0);
            if (NEG.indexOf(p) >= 0) {
                String rest = w.substring(1);
                if (find(d, rest) != null)
                    return negate(segGloss(d, rest, true), p);
            }
        }
        return null;
    }

    /**
     * Handles three-char words with 不 in the middle. The compound of the first and third chars is
     * looked up, and its stripped first sense, if at most 18 chars, gets "can't". Without a
     * compound entry, a COMPL complement is used when the first char has an entry. So 看不懂, with 看
     * listed but not 看懂, gives "can't understand".
     */
    static String potential(DictIndex d, String w) {
        int bu = w.indexOf('不');
        if (w.length() != 3 || bu != 1) return null;
        String compoundKey = w.charAt(0) + "" + w.charAt(2);
        String compound = find(d, compoundKey);
        if (compound == null) {
            String g = COMPL.get(w.charAt(2));
            if (g != null && find(d, w.substring(0, 1)) != null) return "can't " + g;
            return null;
        }
        String vg = stripTo(compound.split("; ")[0]);
        if (vg != null && vg.length() <= 18) return "can't " + vg;
        return null;
    }

    /**
     * Composes an English phrase for 2 to 12 chars in two stages. First a cheapest-path
     * segmentation runs over prefix positions. Then a left-to-right pass rewrites segments into
     * words, applying rules for negation, pronouns, contractions and question words. Any
     * unglossable segment, or a result failing the shape checks, gives null. Success sets
     * composedFlag for translate.
     */
    static String segmentCompose(DictIndex c, String s) {
        int maxSeg = 8, n = s.length();
        if (n < 2 || n > 12) return null;
        // Unreached positions hold MAX_VALUE/4, so adding a segment cost to them cannot overflow.
        int[] best = new int[n + 1]; Arrays.fill(best, Integer.MAX_VALUE / 4);
        int[] prev = new int[n + 1];
        best[0] = 0;
        for (int i = 0; i < n; i++) {
            if (best[i] >= Integer.MAX_VALUE / 4) continue;
            for (int j = Math.min(n, i + maxSeg); j > i; j--) {
                // The whole string as one segment is skipped; findWhole has already tried it.
                if (i == 0 && j == n) continue;
                String seg = s.substring(i, j);
                int cost;
                if (isParticle(seg)) { cost = 15; }
                else {
                    String raw = findRaw(c, seg);
                    String glossHit = glossary.get(seg);
                    if (raw == null && glossHit == null && !FUNC.containsKey(seg)) continue;
                    // A segment costs its dictionary cost + 40, using 60 for glossary- or
                    // FUNC-only segments and 120 for unparseable costs. Single non-FUNC chars add
                    // 40 more. A two-char entry of cost 10 costs 50, while its two chars as
                    // separate cost-10 entries cost 90 each, 180 together, so longer words win.
                    int fc = (raw == null) ? 60 : costOf(raw);
                    if (fc < 0) fc = 120;
                    cost = fc + 40;
                    if (seg.length() == 1 && !FUNC.containsKey(seg)) cost += 40;
                }
                // Strict < keeps the first minimum found; i grows in the outer loop, so on ties
                // the longest segment ending at j is kept.
                if (best[i] + cost < best[j]) { best[j] = best[i] + cost; prev[j] = i; }
            }
        }
        if (best[n] >= Integer.MAX_VALUE / 4) return null;
        ArrayList<String> segs = new ArrayList<>();
        // Follows prev back from n and prepends, giving segments in reading order.
        for (int i = n; i > 0; i = prev[i]) segs.add(0, s.substring(prev[i], i));
        if (DEBUG) System.err.println("segs " + segs);
        ArrayList<String> words = new ArrayList<>();
        // neg holds a pending negator until the next glossed segment takes it. effective counts
        // non-FUNC segments and singles counts single-char ones; the shape checks use both.
        char neg = 0; int effective = 0, singles = 0;
        for (int i = 0; i < segs.size(); i++) {
            String seg = segs.get(i);
            if (isParticle(seg)) continue;
            if (seg.length() == 1 && NEG.indexOf(seg.charAt(0)) >= 0) { neg = seg.charAt(0); continue; }
            String prv = words.isEmpty() ? "" : words.get(words.size() - 1);
            String nxt = (i + 1 < segs.size()) ? segs.get(i + 1) : "";
            boolean nextIsVerb = false;
            // The next segment is a verb when its dictionary gloss starts with "to " or it is in
            // FUNC_VERBS; FUNC words skip the dictionary check.
            if (!nxt.isEmpty() && !isParticle(nxt) && !FUNC.containsKey(nxt)) {
                String ng = find(c, nxt);
                nextIsVerb = (ng != null && ng.startsWith("to "));
            }
            if (FUNC_VERBS.contains(nxt)) nextIsVerb = true;
            if (seg.equals("很") && (nxt.equals("想") || nextIsVerb)) { words.add("really"); continue; }
            // An A不A or A没A segment collapses to A before glossing.
            if (seg.length() == 3 && seg.charAt(0) == seg.charAt(2) &&
                    (seg.charAt(1) == '不' || seg.charAt(1) == '没')) {
                seg = seg.substring(0, 1);
            }
            // 在 before a verb is dropped rather than glossed.
            if (seg.equals("在") && nextIsVerb) continue;
            if (seg.equals("想") && neg == '没') { words.add("didn't think"); neg = 0; continue; }
            if (seg.equals("没有") && nextIsVerb) { neg = '没'; continue; }
            if (POSS.containsKey(seg) && nxt.equals("的")) { words.add(POSS.get(seg)); continue; }
            // A pending negator makes segGloss prefer a verb sense.
            boolean verbHint = (neg != 0);
            String g = glossary.get(seg);
            if (g == null) g = segGloss(c, seg, verbHint);
            // One unglossable segment fails the whole composition.
            if (g == null) return null;
            if (seg.length() == 1 && !FUNC.containsKey(seg)) singles++;
            if (!FUNC.containsKey(seg)) effective++;
            // Empty glosses add no word but were already counted above.
            if (g.isEmpty()) continue;
            if (g.endsWith("?")) g = g.substring(0, g.length() - 1).trim();
            // After the first word, subject pronouns take object form, and a "want" before an
            // object pronoun becomes "miss". Segmented as 我|想|你 this gives the words I, miss, you.
            if (!words.isEmpty()) {
                if (g.equals("I")) g = "me";
                else if (g.equals("he")) g = "him";
                else if (g.equals("she")) g = "her";
                else if (g.equals("we")) g = "us";
                else if (g.equals("they")) g = "them";
                if (prv.equals("want") && OBJ.contains(g)) words.set(words.size() - 1, "miss");
            }
            boolean wh = nxt.equals("谁") || nxt.equals("什么") || nxt.equals("哪") || nxt.equals("哪里") || nxt.equals("哪儿");
            if ((g.equals("is") || g.equals("very")) && neg == 0 && BE.containsKey(prv) && !wh) {
                words.set(words.size() - 1, BE.get(prv));
                if (g.equals("is")) continue;
            }
            // A "be X" gloss after a pronoun merges the same way into "he's X".
            if (g.startsWith("be ") && neg == 0 && BE.containsKey(prv)) {
                words.set(words.size() - 1, BE.get(prv)); g = g.substring(3);
            }
            // Drops the previous word when the new gloss begins with it, avoiding a doubled word.
            if (!words.isEmpty() && g.startsWith(prv + " ")) words.remove(words.size() - 1);
            if (neg != 0) {
                // 没 before a verb gives "didn't X"; every other negation goes through negate.
                boolean isVerb = FUNC_VERBS.contains(seg);
                if (!isVerb) {
                    String vg = find(c, seg);
                    if (vg != null && vg.startsWith("to ")) isVerb = true;
                }
                if (neg == '没' && isVerb && !g.startsWith("not ")) g = "didn't " + g;
                else g = negate(g, neg);
                neg = 0;
            }
            words.add(g);
        }
        // A negator with nothing after it becomes a bare "not".
        if (neg != 0) words.add("not");
        if (words.isEmpty()) return null;
        boolean hasFunc = false;
        // Rejects likely bad segmentations. These are three or more content segments with no FUNC
        // word or particle, or two chars that are both single segments. Also rejected: no content
        // segment but over four words, more than four content segments, more than two singles, or
        // two singles among four content segments.
        for (String s2 : segs) if (FUNC.containsKey(s2) || isParticle(s2)) hasFunc = true;
        if (!hasFunc && effective >= 3) return null;
        if (n == 2 && singles == 2) return null;
        if (effective == 0 && words.size() > 4) return null;
        if (effective > 4 || singles > 2 || (singles == 2 && effective > 3)) return null;
        // With a trailing 吧, a leading "we" becomes "let's".
        if (s.endsWith("吧") && !words.isEmpty() && words.get(0).equals("we")) words.set(0, "let's");
        String last = words.get(words.size() - 1);
        // A final where, what or who moves to the front, and a lone pronoun + "is" is inverted
        // first. 他|是|谁 gives he, is, who, then "is he", then "who is he".
        if (words.size() >= 2 && (last.equals("where") || last.equals("what") || last.equals("who"))) {
            words.remove(words.size() - 1);
            if (words.size() == 2 && words.get(1).equals("is") && INV.containsKey(words.get(0))) {
                String subj = words.get(0); words.clear(); words.add(INV.get(subj));
            }
            words.add(0, last);
        }
        String r = String.join(" ", words).replaceAll("\\s+", " ").trim()
                .replace("where at", "where").replace("where go", "where to go");
        r = Grammar.fix(r, s);
        // Results over 30 chars are rejected like failures.
        if (r == null || r.length() > 30) return null;
        composedFlag = true;
        return r;
    }

    /**
     * Set by a successful segmentCompose and reset by translate before each attempt; shared static
     * state, read only within translate.
     */
    static boolean composedFlag;
    /**
     * Keys (text, tab, target) of composed results and of multi-word non-CJK results; cleared
     * wholesale once past MAX_COMPOSED.
     */
    private static final Set<String> composed = new HashSet<>();
    /**
     * Builds the same key translate stores: src trimmed, target as given.
     */
    public static synchronized boolean wasComposed(String src, String target) {
        return src != null && composed.contains(src.trim() + "\t" + target);
    }
    private static final int MAX_COMPOSED = 4096;

    /**
     * Tries the whole-word entry first, with negator handling for CJK. For CJK keys of two or more
     * chars it then tries the 不 potential form, then segmentation. Non-CJK keys get only the exact
     * lookup.
     */
    static String findFlex(DictIndex d, String qk, boolean isCjk) {
        String hit = findWhole(d, qk, isCjk);
        if (hit != null) return hit;
        if (!isCjk) return null;
        if (qk.length() < 2) return null;
        hit = potential(d, qk);
        if (hit != null) return hit;
        return segmentCompose(d, qk);
    }

    /**
     * Ranks candidate languages by the first rule that matches. Any kana means ja even alongside
     * Han, and Hangul means ko. Han alone gives zh then ja, then Cyrillic gives ru, then Latin
     * gives en, de, fr, es. Text with no such script, like digits only, gets an empty list.
     */
    public static List<String> detect(String s) {
        boolean han = false, kana = false, hg = false, cyr = false, lat = false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i); i += Character.charCount(cp);
            Character.UnicodeScript sc;
            // Code points UnicodeScript.of rejects are skipped.
            try { sc = Character.UnicodeScript.of(cp); } catch (Exception e) { continue; }
            switch (sc) {
                case HAN: han = true; break;
                case HIRAGANA: case KATAKANA: kana = true; break;
                case HANGUL: hg = true; break;
                case CYRILLIC: cyr = true; break;
                case LATIN: lat = true; break;
                default: break;
            }
        }
        if (kana) return Arrays.asList("ja");
        if (hg)   return Arrays.asList("ko");
        if (han)  return Arrays.asList("zh", "ja");
        if (cyr)  return Arrays.asList("ru");
        if (lat)  return Arrays.asList("en", "de", "fr", "es");
        return Collections.emptyList();
    }
    /**
     * First candidate, or null when no script was recognised.
     */
    public static String detectPrimary(String s) {
        List<String> c = detect(s);
        return c.isEmpty() ? null : c.get(0);
    }

    /**
     * Makes an en→target lookup key from an English gloss. It takes the part before the first ';'
     * or ',', lowercases it, and strips "to " and then "not ". "To run, to jog" gives "run", and a
     * negated gloss pivots on its positive form.
     */
    static String pivotKey(String g) {
        String v = g.split("[;,]")[0].trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("to ")) v = v.substring(3);
        if (v.startsWith("not ")) v = v.substring(4);
        return v;
    }

    static boolean isCjkKey(String lang) {
        return "zh".equals(lang) || "ja".equals(lang) || "ko".equals(lang);
    }

    /**
     * Exact key first, then a lowercase retry when the first char is below U+2E80; hits are fitted
     * to 28 chars. Null until a glossary load has run.
     */
    static String glossaryLookup(String key) {
        if (!glossaryLoaded || key == null) return null;
        String hit = glossary.get(key);
        if (hit != null) return fitGlossToken(hit, 28);
        if (!key.isEmpty() && key.charAt(0) < 0x2E80) {
            hit = glossary.get(key.toLowerCase(Locale.ROOT));
            if (hit != null) return fitGlossToken(hit, 28);
        }
        return null;
    }

    /**
     * Returns a short translation or null for trimmed input up to 30 chars. The search order is:
     * result cache, glossary (English target only), a ja→en exact hit for Han text that zh→en
     * lacks, then each detected language. Each language tries its direct dictionary, or pivots via
     * English. Hits and misses are both cached.
     */
    public static synchronized String translate(Opener f, String text, String target) {
        if (text == null) return null;
        String q = text.trim();
        if (q.isEmpty() || q.length() > 30) return null;
        // Lazy load without user text; user entries come only from an explicit loadGlossary.
        if (!glossaryLoaded) { loadGlossary(f, null); }
        String ck = q + "\t" + target;
        String cached = transCache.get(ck);
        // NONE is compared by reference, so only the stored sentinel means a cached miss.
        if (cached != null) return cached == NONE ? null : cached;
        String result = null;
        if ("en".equals(target)) {
            result = glossaryLookup(q);
            if (result != null) {
                transCache.put(ck, result);
                return result;
            }
        }
        composedFlag = false;
        List<String> src = detect(q);
        // For Han text to English, when zh→en has no exact entry but ja→en does, the Japanese
        // gloss is shown in non-Chinese mode. Otherwise the loop below runs, including zh
        // composition.
        if (src.size() == 2 && "zh".equals(src.get(0)) && "en".equals(target)) {
            DictIndex zhEn = get(f, "zh", "en");
            DictIndex jaEn = get(f, "ja", "en");
            String zhDirectHit = (zhEn != null) ? find(zhEn, q) : null;
            String headLang = null, headGloss = null;
            if (zhEn != null && zhDirectHit == null && jaEn != null) {
                String jaDirect = find(jaEn, q);
                if (jaDirect != null) { headLang = "ja"; headGloss = jaDirect; }
            }
            if (headGloss != null) {
                result = displayGloss(headGloss, "zh".equals(headLang));
                transCache.put(ck, result);
                return result;
            }
        }
        for (String lang : src) {
            // Each candidate starts unmarked, so a composition whose pivot missed marks no later hit.
            composedFlag = false;
            // A candidate equal to the target ends the search with a cached miss, even if later
            // candidates remain: Latin text to de stops at de once en gives nothing.
            if (lang.equals(target)) { transCache.put(ck, NONE); return null; }
            // Non-CJK text is lowercased to match lowercase keys; CJK text is used as is.
            String probe = isCjkKey(lang) ? q : q.toLowerCase(Locale.ROOT);
            DictIndex direct = get(f, lang, target);
            // A direct dictionary that misses does not fall back to the English pivot; the next
            // candidate is tried.
            if (direct != null) {
                String hit = findFlex(direct, probe, isCjkKey(lang));
                if (hit != null) {
                    result = hit;
                    break;
                }
            } else {
                DictIndex toEn = get(f, lang, "en");
                DictIndex fromEn = get(f, "en", target);
                if (toEn != null) {
                    String mid = findFlex(toEn, probe, isCjkKey(lang));
                    if (mid == null) continue;
                    if (target.equals("en")) { result = mid; break; }
                    if (fromEn != null) {
                        // The second hop looks up the pivot key of the English gloss; a miss here
                        // also moves on to the next candidate.
                        String g = find(fromEn, pivotKey(mid));
                        if (g != null) { result = cleanGloss(g); break; }
                    }
                }
            }
        }
        String srcLang = src.isEmpty() ? "" : src.get(0);
        // The result-null guard matters: composedFlag can still be true after a pivot that missed
        // on the last candidate.
        if (composedFlag && result != null) composed.add(ck);
        if (result != null && !composedFlag && !isCjkKey(srcLang) && q.indexOf(' ') > 0) composed.add(ck);
        if (composed.size() > MAX_COMPOSED) composed.clear();
        transCache.put(ck, result == null ? NONE : result);
        return result;
    }

    /**
     * Clears only cached results; dictionaries, glossary and the composed set stay.
     */
    public static synchronized void clearTransCache() { transCache.clear(); }

    /**
     * Negators recognised by findWhole and segmentCompose; negate treats 别 and 没 specially.
     */
    private static final String NEG = "不没别";
    /**
     * Cached value for a lookup that found nothing.
     */
    private static final String NONE = "\0";
    /**
     * Single characters segmentCompose treats as particles: cost 15 each and no English word.
     */
    private static final String PARTICLES = "\u7684\u4e86\u5417\u5462\u5427\u554a\u5440\u54e6\u561b\u5566\u4e48\u7740\u8fc7\u54c8\u5457\u5662\u5594\u54c7\u55ef";
    /**
     * First characters for which scoreGloss rejects a dotted gloss on words of three or more
     * chars.
     */
    private static final String WEAK_HEAD = "\u7684\u4e86\u5417\u5462\u5427\u554a\u54e6\u55ef\u7740\u8fc7\u548c\u4e0e\u6216\u53ca\u5728\u6709\u662f\u4e0d\u6ca1\u5f88\u8fd8\u5c31\u90fd\u4e5f\u53c8\u518d\u628a\u88ab\u8ba9\u7ed9\u5bf9\u4ece\u4e0a\u5230\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u4e07\u4ebf\u6a2a\u7eb5\u6b63\u53cd\u5927\u5c0f\u9ad8\u4f4e\u957f\u77ed";
    /**
     * Fixed glosses for function words, checked before the dictionary; an empty value means the
     * segment is counted but adds no word.
     */
    private static final HashMap<String,String> FUNC = new HashMap<>();
    static {
        String[] f = {"我","I","你","you","您","you","他","he","她","she","它","it","我们","we","咱们","we","你们","you","他们","they","她们","they","大家","everyone","自己","oneself","很","very","太","too","也","also","都","all","还","still","就","just","又","again","再","again","真","really","最","most","更","more","非常","very","已经","already","在","at","是","is","有","have","要","want","想","want","会","can","能","can","可以","can","这","this","那","that","这个","this","那个","that","一下","","一点","a bit","和","and","跟","with","给","for","把","","被","by","对","right","好","good","去","go","来","come","到","arrive","点","o'clock","见","see","走","go","哪","where","哪里","where","哪儿","where","什么","what","谁","who","怎么","how","为什么","why","多少","how many","几","how many","不错","not bad","不会","can't","不能","can't","不要","don't","不用","no need to","不想","don't want","没有","have no","不是","isn't","叫","be called","个","","本","","张","","件","","条","","位","","种","","杯","","瓶","","辆","","双","","台",""};
        // The array holds source and gloss in alternating slots.
        for (int i = 0; i < f.length; i += 2) FUNC.put(f[i], f[i + 1]);
    }
    /**
     * Object pronouns after which a preceding "want" becomes "miss".
     */
    private static final Set<String> OBJ = new HashSet<>(Arrays.asList("me","you","him","her","us","them"));
    /**
     * Subject pronoun to its contraction with be.
     */
    private static final HashMap<String,String> BE = new HashMap<>(); static {
        BE.put("I","I'm"); BE.put("you","you're"); BE.put("he","he's"); BE.put("she","she's");
        BE.put("it","it's"); BE.put("we","we're"); BE.put("they","they're"); }
    /**
     * Pronoun to possessive, used when the next segment is 的.
     */
    private static final HashMap<String,String> POSS = new HashMap<>(); static {
        String[][] p = {{"我","my"},{"你","your"},{"您","your"},{"他","his"},{"她","her"},{"它","its"},
            {"我们","our"},{"咱们","our"},{"你们","your"},{"他们","their"},{"她们","their"}};
        for (String[] e : p) POSS.put(e[0], e[1]);
    }
    /**
     * Segments treated as verbs for lookahead and 没 negation without a dictionary check.
     */
    private static final Set<String> FUNC_VERBS = new HashSet<>(Arrays.asList(
            "去","来","走","到","见","想","要","会","能","叫","有","是","在"));
    /**
     * Pronoun to its inverted be-question form, used when a wh-word moves to the front.
     */
    private static final HashMap<String,String> INV = new HashMap<>(); static {
        String[][] p = {{"I","am I"},{"you","are you"},{"he","is he"},{"she","is she"},
            {"it","is it"},{"we","are we"},{"they","are they"}};
        for (String[] e : p) INV.put(e[0], e[1]);
    }
    private static final Set<String> SUBJ = new HashSet<>(Arrays.asList("I","you","he","she","it","we","they",
            "everyone","can","want","also","already","still","just"));
    /**
     * Complement char to English verb for the 不 potential form when the compound has no entry.
     */
    private static final HashMap<Character,String> COMPL = new HashMap<>(); static {
        COMPL.put('懂',"understand"); COMPL.put('见',"see"); COMPL.put('完',"finish");
        COMPL.put('清',"make out"); COMPL.put('起',"afford"); COMPL.put('动',"move");
    }

}
