/*
 * Robolectric tests of Dictionary against the assets shipped with the app. They cover word and
 * composed-phrase glosses, the route through English, cases with no gloss, and a sweep over every
 * shipped dictionary file.
 */
package io.github.fenvotix.gboardgloss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    final Dictionary.Opener assets = RuntimeEnvironment.getApplication().getAssets()::open;

    @Test public void glossesChineseWordsAndComposedPhrasesIntoEnglish() {
        assertEquals("cat", Dictionary.translate(assets, "猫", "en"));
        assertEquals("eat; have a meal", Dictionary.translate(assets, "吃饭", "en"));
        // A dictionary entry is not composed. The check follows the matching translate, the same
        // order that Hook.bind uses.
        assertFalse(Dictionary.wasComposed("吃饭", "en"));
        assertEquals("I don't know", Dictionary.translate(assets, "我不知道", "en"));
        assertEquals("I'm very tired", Dictionary.translate(assets, "我很累", "en"));
        assertEquals("Do you like music?", Dictionary.translate(assets, "你喜欢音乐吗", "en"));
        assertEquals("Does he have car?", Dictionary.translate(assets, "他有车吗", "en"));
        assertEquals("she went home", Dictionary.translate(assets, "她回家了", "en"));
        assertTrue(Dictionary.wasComposed("我不知道", "en"));
    }

    @Test public void germanReachesChineseThroughEnglish() {
        // No direct de→zh file exists, so "Hund" reaches "狗" through English.
        assertFalse(Dictionary.has(assets, "de", "zh"));
        assertEquals("狗", Dictionary.translate(assets, "Hund", "zh"));
        assertEquals("Hund", Dictionary.translate(assets, "собака", "de"));
    }

    @Test public void textAlreadyInTheTargetOrUnknownGetsNoGloss() {
        // Text already in the target, an unknown word, and 猫 into Korean all give null.
        assertNull(Dictionary.translate(assets, "猫", "zh"));
        assertNull(Dictionary.translate(assets, "dog", "en"));
        assertNull(Dictionary.translate(assets, "xyzzy", "zh"));
        assertNull(Dictionary.translate(assets, "猫", "ko"));
    }

    /** Every line of every shipped dictionary is found by its key, so the files are sorted as findRaw needs. */
    @Test public void everyShippedKeyIsFound() throws Exception {
        // Tries each ordered pair and skips those without a file.
        for (String a : Dictionary.LANGS) for (String b : Dictionary.LANGS) {
            if (a.equals(b) || !Dictionary.has(assets, a, b)) continue;
            // Every shipped file has English on one side, so other pairs only ever pivot through
            // it.
            assertTrue(a + b, a.equals("en") || b.equals("en"));
            DictIndex d = Dictionary.get(assets, a, b);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    assets.open("dicts/" + a + "_" + b + ".tsv"), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    // Each line holds exactly three tab-separated fields, and find on the first
                    // must return the second.
                    assertEquals(a + b + " " + line, 3, f.length);
                    assertEquals(a + b + " " + line, f[1], Dictionary.find(d, f[0]));
                }
            }
        }
    }
}
